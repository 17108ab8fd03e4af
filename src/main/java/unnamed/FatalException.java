/*
 * A checked exception with no members besides its serial version id.
 */
package unnamed;

public final class FatalException extends Exception {
    private static final long serialVersionUID = 1L;
}
