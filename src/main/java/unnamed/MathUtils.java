/*
 * Static numeric helpers for unpacking bytes, sorting index arrays in place, clamping, and drawing
 * random integers from one shared Random. The two index sorts compare Region.instances entries by
 * their order field, swap within the caller's array and return that same array.
 */
package unnamed;

import java.util.Random;

public final class MathUtils {
    private static Random random = new Random();

    /**
     * Reads two bytes as one big-endian unsigned 16-bit value; for example, high 0x01 and low
     * (byte)0xFF give 256 + 255 = 511.
     */
    public static int combineBytes(byte high, byte low) {
        return toUnsignedShort(high) << 8 | toUnsignedShort(low);
    }

    /**
     * Only active entries are compared and swapped, so inactive entries keep their slots while
     * active ones end up ascending by order across the other slots. For example, orders [3,
     * inactive, 1] become [1, inactive, 3]. Equal orders are never swapped.
     */
    public static int[] sortActiveIndices(int[] indices) {
        int length = indices.length;

        for (int i = 0; i < length - 1; i++) {
            if (Region.instances[indices[i]].active) {
                for (int j = i + 1; j < length; j++) {
                    if (Region.instances[indices[j]].active &&
                            Region.instances[indices[j]].order <
                                    Region.instances[indices[i]].order) {
                        int temp = indices[j];
                        indices[j] = indices[i];
                        indices[i] = temp;
                    }
                }
            }
        }
        return indices;
    }

    /**
     * Same exchange sort over every entry, active or not; its cost is quadratic in the array
     * length.
     */
    public static int[] sortByOrder(int[] indices) {
        int length = indices.length;

        for (int i = 0; i < length - 1; i++) {
            for (int j = i + 1; j < length; j++) {
                if (Region.instances[indices[j]].order < Region.instances[indices[i]].order) {
                    int temp = indices[j];
                    indices[j] = indices[i];
                    indices[i] = temp;
                }
            }
        }
        return indices;
    }

    /**
     * Sorts only the first iterations values by value. A count of 0 or 1 leaves the array
     * unchanged, and a count above the length throws ArrayIndexOutOfBoundsException.
     */
    public static int[] sortAscending(int[] indices, int iterations) {
        for (int i = 0; i < iterations - 1; i++) {
            for (int j = i + 1; j < iterations; j++) {
                if (indices[j] < indices[i]) {
                    int temp = indices[j];
                    indices[j] = indices[i];
                    indices[i] = temp;
                }
            }
        }
        return indices;
    }

    public static short toUnsignedShort(byte b) {
        // Masking with 0xff undoes sign extension, so byte -1 becomes 255.
        return (short) (b & 0xff);
    }

    // Change the current pos if out of range
    public static int clamp(int pos, int lower, int upper) {
        // The upper bound is tested first, so when lower exceeds upper, any pos above upper
        // returns upper.
        return pos > upper ? upper : pos < lower ? lower : pos;
    }

    // Random value between the two bounds, inclusive, in either order
    public static int randomInRange(int minimum, int maximum) {
        if (maximum == minimum) {
            return minimum;
        }
        int smallNumber;
        int bigNumber;
        if (maximum < minimum) {
            bigNumber = minimum;
            smallNumber = maximum;
        } else {
            bigNumber = maximum;
            smallNumber = minimum;
        }

        // A negative value is taken modulo the range before negation, so even Integer.MIN_VALUE
        // gives a result within the bounds. A range spanning nearly the whole int range can
        // overflow the + 1.
        int nextInt = MathUtils.random.nextInt();
        if (nextInt < 0) {
            nextInt = -(nextInt % (bigNumber - smallNumber + 1));
        }
        // For example, bounds 3 and 1 give a range of 3; a draw of -7 becomes -(-7 % 3) = 1, and 1
        // % 3 + 1 = 2.
        return nextInt % (bigNumber - smallNumber + 1) + smallNumber;
    }

    private static final int[] SIN_TABLE = new int[]{0, 871, 1736, 2588, 3420, 4226, 5000, 5736, 6428, 7071, 7660, 8192, 8660, 9063, 9397, 9659, 9848, 9962, 10000};
    private static final int[] DEGREE_TABLE = new int[]{0, 17, 35, 53, 71, 89, 107, 124, 142, 160, 177, 195, 212, 230, 247, 265, 282, 299, 316, 333, 350, 366, 383, 400, 416, 432, 448, 464, 480, 496, 511, 527, 542, 557, 572, 587, 601, 616, 630, 644, 658, 671, 685, 698, 711, 724, 736, 748, 760, 772, 784, 795, 806, 817, 828, 838, 848, 858, 868, 877, 886, 895, 904, 912, 920, 928, 935, 942, 949, 955, 962, 968, 973, 979, 984, 989, 993, 997, 1001, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022, 1023, 1023, 1024};
}
