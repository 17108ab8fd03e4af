/*
 * A connection that creates and sends addressable messages; newMessage takes one of the three type
 * strings below.
 */
package unnamed;

import java.io.InterruptedIOException;

public interface MessageConnection extends Connection {
    String BINARY_MESSAGE = "binary";
    String MULTIPART_MESSAGE = "multipart";
    String TEXT_MESSAGE = "text";

    void send(Addressable message) throws InterruptedIOException;

    Addressable newMessage(String type);
}
