/*
 * Marker subtype of Connection that declares nothing beyond close.
 */
package unnamed;

public interface ReadConnection extends Connection {

}
