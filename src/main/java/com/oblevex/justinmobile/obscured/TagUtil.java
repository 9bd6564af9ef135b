/*
 * The log tag for a class is its simple name, without the package.
 */
package com.oblevex.justinmobile.obscured;

public class TagUtil {

    public static String getTag(Class<?> cls) {
        return cls.getSimpleName();
    }
}
