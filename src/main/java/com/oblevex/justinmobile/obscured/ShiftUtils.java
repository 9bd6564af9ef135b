/*
 * Holds only the LEFT and RIGHT enum for shift directions.
 */
package com.oblevex.justinmobile.obscured;

public class ShiftUtils {

    public enum Direction {
        LEFT,
        RIGHT
    }
}
