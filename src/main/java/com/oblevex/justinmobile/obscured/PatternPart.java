/*
 * Builds one piece of a regular expression: the literal text, followed by a hex-digit class whose
 * quantifier comes from an OccurrenceRange shifted by offset. The constructors pick an exact count
 * or a min/max range. toString joins the text with the quantifier that formatRange derives, and
 * leaves out the hex class entirely when formatRange returns null.
 */
package com.oblevex.justinmobile.obscured;

public class PatternPart {

    private static String HEX_CLASS = "[0-9A-Fa-f]";

    private OccurrenceRange range;
    private String          text;
    private int             offset  = 0;

    public PatternPart() {
        super();
    }

    /**
     * Exact count 0 with offset 0 makes toString return the text alone.
     */
    public PatternPart(String text) {
        this.text = text;
        range = new OccurrenceRange(0);
    }

    /**
     * An exact value of -1 means the min/max pair is used instead.
     */
    public PatternPart(String text, int min, int max, int exact, int offset) {
        this.text = text;
        this.offset = offset;
        if (exact != -1) {
            range = new OccurrenceRange(exact);
        } else {
            range = new OccurrenceRange(min, max);
        }
    }

    public PatternPart(String text, int exact) {
        this(text);
        range = new OccurrenceRange(exact);
    }

    public PatternPart(String text, int min, int max) {
        this(text);
        range = new OccurrenceRange(min, max);
    }

    public PatternPart(String text, OccurrenceRange range) {
        this(text);
        this.range = range;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    /**
     * Replaces any range with an exact count, and the offset still applies.
     */
    public void setRepeat(int times) {
        range = new OccurrenceRange(times);
    }

    public OccurrenceRange getRange() {
        return range;
    }

    protected String getText() {
        return text;
    }

    protected void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        StringBuilder ptBuilder = new StringBuilder();
        ptBuilder.append(text);
        final String range = formatRange();
        if (range != null) {
            ptBuilder.append(HEX_CLASS).append(range);
        }
        return ptBuilder.toString();
    }

    private String formatRange() {
        final StringBuilder builder = new StringBuilder("");
        final int min = range.getMin();
        final int max = range.getMax();
        if (range.isExact()) {
            // exact
            final int exact = range.getExact();
            // Returns null, so no hex class is added at all. Exact 2 with offset -2 gives just the
            // text, while offset 1 gives text[0-9A-Fa-f]{3}.
            if ((exact + offset) <= 0) {
                return null;
            }
            builder.append("{").append(exact + offset).append("}");
        } else if (max != -1 && ((offset + min) == offset + max)) {
            if ((min + offset) <= 0) {
                return builder.toString();
            }
            builder.append("{").append(min + offset).append("}");
        } else {
            // For a real range, min 2, max 4 and offset 1 give {3,5}. A max of -1 leaves the upper
            // bound open, so min 1 gives {1,}.
            if (min + offset < 0) {
                return builder.toString();
            }
            builder.append("{").append(min + offset).append(",");
            if (max != -1) {
                builder.append(offset + max);
            }
            builder.append("}");
        }
        return builder.toString();
    }

}
