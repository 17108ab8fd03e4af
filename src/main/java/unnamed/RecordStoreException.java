/*
 * Base checked exception for record store failures, created with or without a message.
 */
package unnamed;

public class RecordStoreException extends Exception {
    private static final long serialVersionUID = 1L;

    public RecordStoreException() {
        super();
    }

    public RecordStoreException(final String s) {
        super(s);
    }
}
