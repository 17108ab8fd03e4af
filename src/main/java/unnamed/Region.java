package unnamed;

/**
 * An entry that MathUtils.sortActiveIndices and sortByOrder sort by: the index lists they sort
 * point into instances, which whoever sorts must fill first.
 */
public final class Region {
    /**
     * Sorted indices point into this array, so replacing it changes what every index means.
     */
    public static Region[] instances;
    public boolean active;
    public int order;
}
