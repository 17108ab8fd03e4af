/*
 * Marker interface that adds no members to Storage and only narrows its type.
 */
package unnamed;

public interface BlockStorage extends Storage {

}
