package com.oblevex.justinmobile.obscured;

/**
 * How many times a pattern part repeats: an exact count, or min to max (max -1 is open).
 */
public class OccurrenceRange {

    private final int min;
    private final int max;
    private final int exact;
    private final boolean isExact;

    /**
     * An exact count n gives min = max = n.
     */
    public OccurrenceRange(int exact) {
        this.min = exact;
        this.max = exact;
        this.exact = exact;
        this.isExact = true;
    }

    /**
     * min and max are stored as given, with no checks.
     */
    public OccurrenceRange(int min, int max) {
        this.min = min;
        this.max = max;
        // exact is -1 for a range, so check isExact before reading it.
        this.exact = -1;
        this.isExact = false;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public int getExact() {
        return exact;
    }

    public boolean isExact() {
        return isExact;
    }
}
