/*
 * Record store error subtype that adds only a serial version id.
 */
package unnamed;

public final class RecordStoreFullException extends RecordStoreException {
    private static final long serialVersionUID = 1L;
}
