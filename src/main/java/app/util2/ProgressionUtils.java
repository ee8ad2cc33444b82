/*
 * Computes the last value of an arithmetic progression from start towards end by step, for int and
 * long. It uses floor-mod arithmetic so that negative operands give correct results.
 */
package app.util2;

public abstract class ProgressionUtils {
    /**
     * Gives the difference of a and b modulo c, kept in [0, c) even when the raw difference is
     * negative; c must be positive.
     */
    private static final int floorDiffInt(int a, int b, int c) {
        return floorModInt(floorModInt(a, c) - floorModInt(b, c), c);
    }

    private static final long floorDiffLong(long a, long b, long c) {
        return floorModLong(floorModLong(a, c) - floorModLong(b, c), c);
    }

    /**
     * Turns Java's truncated remainder into a floor mod for positive b, e.g. -7 % 3 = -1 becomes
     * 2.
     */
    private static final int floorModInt(int a, int b) {
        int mod = a % b;
        return mod < 0 ? mod + b : mod;
    }

    private static final long floorModLong(long a, long b) {
        long mod = a % b;
        return mod < 0 ? mod + b : mod;
    }

    // Last element reachable from start towards end with the given step
    public static final int getProgressionLastElement(int start, int end, int step) {
        // For start 1, end 10, step 4: floorDiff(10, 1, 4) = 1, giving 9. For step -3 from 10 to
        // 1: 1 + floorDiff(10, 1, 3) = 1 + 0 = 1.
        if (step <= 0) {
            if (step >= 0) {
                throw new IllegalArgumentException("Step is zero.");
            }
            // An empty downward range returns end unchanged, as an empty upward range does below.
            if (start <= end) {
                return end;
            }
            return end + floorDiffInt(start, end, -step);
        }
        if (start >= end) {
            return end;
        }
        return end - floorDiffInt(end, start, step);
    }

    /**
     * Follows the same rules as the int version, using long arithmetic.
     */
    public static final long getProgressionLastElement(long start, long end, long step) {
        if (step <= 0) {
            if (step >= 0) {
                throw new IllegalArgumentException("Step is zero.");
            }
            return start <= end ? end : end + floorDiffLong(start, end, -step);
        }
        return start >= end ? end : end - floorDiffLong(end, start, step);
    }
}
