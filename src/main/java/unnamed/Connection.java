/*
 * Declares a single close operation, which may throw IOException.
 */
package unnamed;

import java.io.IOException;

public interface Connection {

    void close() throws IOException;
}
