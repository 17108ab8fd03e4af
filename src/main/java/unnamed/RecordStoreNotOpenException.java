/*
 * Raised by RecordStore when a method runs on a store that is not open.
 */
package unnamed;

public final class RecordStoreNotOpenException extends RecordStoreException {
    private static final long serialVersionUID = 1L;
}
