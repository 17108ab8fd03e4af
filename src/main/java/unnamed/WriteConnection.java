package unnamed;

/**
 * Marker subtype of Connection that declares nothing beyond close.
 */
public interface WriteConnection extends Connection {

}
