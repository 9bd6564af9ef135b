package com.oblevex.justinmobile.obscured;

import java.util.List;

public class ListUtils {

    /**
     * True when both lists hold the same elements, in any order.
     */
    public static boolean contentEquals(List<?> first, List<?> second) {
        // Counts are not compared, so [a, a, b] equals [a, b, b].
        return first.size() == second.size() && first.containsAll(second) && second.containsAll(first);
    }
}
