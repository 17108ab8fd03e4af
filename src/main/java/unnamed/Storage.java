/*
 * Marker interface extending Channel that declares no members of its own.
 */
package unnamed;

public interface Storage extends Channel {

}
