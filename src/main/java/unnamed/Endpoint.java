/*
 * A type extending Connection that adds no members of its own.
 */
package unnamed;

public interface Endpoint extends Connection {
    // empty
}
