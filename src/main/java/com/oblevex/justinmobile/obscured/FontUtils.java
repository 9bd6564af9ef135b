/*
 * Replaces the typeface of every TextView in a view tree with one of two font files from the app's
 * assets. Views whose old typeface style is BOLD get the bold face, and all others get the light
 * face. Loaded typefaces are cached by weight in a static map, so an asset file is read only the
 * first time its weight is needed.
 */
package com.oblevex.justinmobile.obscured;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class FontUtils {
    public interface FontStyle {
        public String LIGHT = "Light";
        public String BOLD = "Bold";
    }

    private static Map<String, String> fontFiles = new HashMap<String, String>();
    private static Map<String, Typeface> typefaceCache = new HashMap<String, Typeface>();

    static {
        fontFiles.put(FontStyle.LIGHT, "fonts/Roboto-Light.ttf");
        fontFiles.put(FontStyle.BOLD, "fonts/Roboto-Bold.ttf");
    }

    private static Typeface loadTypeface(Context context, String weight) {
        String fontFile = fontFiles.get(weight);

        if (!typefaceCache.containsKey(weight)) {
            typefaceCache.put(weight,
                    Typeface.createFromAsset(context.getAssets(), fontFile));
        }
        return typefaceCache.get(weight);
    }

    private static Typeface getTypefaceFor(Context context, Typeface oldTypeface) {
        // A null typeface and every style other than BOLD, including ITALIC and BOLD_ITALIC, map
        // to the light face.
        String weight = FontStyle.LIGHT;
        if (oldTypeface != null) {
            switch (oldTypeface.getStyle()) {
                case Typeface.BOLD:
                    weight = FontStyle.BOLD;
                    break;
            }
        }
        return loadTypeface(context, weight);
    }

    public static void applyFont(Context context, final View view) {
        // Walks the tree recursively through ViewGroups and changes only the TextViews it reaches,
        // including subclasses such as Button.
        if (view instanceof ViewGroup) {
                    for (int idx = 0; idx < ((ViewGroup) view).getChildCount(); idx++) {
                        applyFont(context, ((ViewGroup) view).getChildAt(idx));
                    }

        } else if (view instanceof TextView) {
            Typeface oldTypeface = ((TextView) view).getTypeface();
            ((TextView) view).setTypeface(getTypefaceFor(context, oldTypeface));
        }
    }
}
