/*
 * Record store error raised when a requested record id is absent.
 */
package unnamed;

public final class RecordNotFoundException extends RecordStoreException {
    private static final long serialVersionUID = 1L;
}
