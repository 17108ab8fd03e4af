/*
 * Checked IOException subtype that carries no extra state of its own.
 */
package unnamed;

import java.io.IOException;

public final class FileException extends IOException {

    private static final long serialVersionUID = 1L;
}
