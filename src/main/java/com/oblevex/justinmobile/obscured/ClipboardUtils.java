/*
 * Wraps the system clipboard service to write and read plain text. setClipboardText and
 * clearClipboard use the older text-only android.text.ClipboardManager. The @TargetApi(11) methods
 * use android.content.ClipboardManager and ClipData, which can hold several items. The reading
 * methods return 0 or null when there is no clip or too few items, and turn the chosen item into
 * text with coerceToText.
 */
package com.oblevex.justinmobile.obscured;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;

public class ClipboardUtils {

    @SuppressWarnings("deprecation")
    public static void setClipboardText(Context context, String text) {
        android.text.ClipboardManager clipboard = (android.text.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(text);
    }

    // Replaces the current text with an empty one.
    @SuppressWarnings("deprecation")
    public static void clearClipboard(Context context) {
        android.text.ClipboardManager clipboard = (android.text.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText("");
    }

    @TargetApi(11)
    public static void copyTextToClipboard(Context context, String text) {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The null label leaves the clip unlabeled; the text becomes the only item of a new
        // primary clip, which replaces the previous one.
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText(null, text));
    }

    @TargetApi(11)
    public static int getClipItemCount(Context context) {
        android.content.ClipboardManager clipMngr = (android.content.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        // getPrimaryClip returns null when the clipboard is empty, which counts as no items.
        ClipData clip = clipMngr.getPrimaryClip();
        return clip == null ? 0 : clip.getItemCount();
    }

    @TargetApi(11)
    public static String getClipTextAt(Context context, int index) {
        android.content.ClipboardManager clipMngr = (android.content.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipMngr.getPrimaryClip();
        // An index at or past the item count gives null instead of an exception.
        if (clip == null || clip.getItemCount() <= index) {
            return null;
        } else {
            // coerceToText also gives text for an item that holds a URI or an intent rather than
            // plain text.
            CharSequence charS = clip.getItemAt(index).coerceToText(context);
            return String.valueOf(charS);
        }
    }

    @TargetApi(11)
    public static String getClipText(Context context) {
        android.content.ClipboardManager clipMngr = (android.content.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipMngr.getPrimaryClip();
        // Behaves like getClipTextAt(context, 0).
        if (clip == null || clip.getItemCount() <= 0) {
            return null;
        } else {
            CharSequence charS = clip.getItemAt(0).coerceToText(context);
            return String.valueOf(charS);
        }
    }
}
