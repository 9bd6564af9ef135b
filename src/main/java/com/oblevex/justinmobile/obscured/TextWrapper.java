package com.oblevex.justinmobile.obscured;

import android.graphics.Paint;

/**
 * Wraps a line of text at whole words for justified drawing.
 */
public class TextWrapper {

    /**
     * @return {String head, Float leftover}: the longest run of whole words from the start of line
     * that fits in width, and the width left over to spread between its words, or
     * Float.MIN_VALUE when the whole line fits (it is not stretched). When words remain, the head
     * keeps the one space after its last word, so that the caller cuts the rest from the next word.
     */
    public static Object[] wrap(String line, Paint paint, float spaceWidth, float width) {
        // split drops trailing empty strings; a double space gives an empty word, which is joined
        // in with spaces on both sides.
        String[] words = line.split(" ");
        // The first word is always taken, even when it is wider than width.
        StringBuilder head = new StringBuilder(words[0]);
        float used = paint.measureText(words[0]);
        int count = 1;
        while (count < words.length) {
            float wordWidth = paint.measureText(words[count]);
            if (used + spaceWidth + wordWidth > width) {
                break;
            }
            head.append(' ').append(words[count]);
            used += spaceWidth + wordWidth;
            count++;
        }
        // Example: three words 30 wide each, a space of 5, width 70: the head is "a b " (30 + 5 +
        // 30 = 65), and the leftover is 5.
        float leftover = count == words.length ? Float.MIN_VALUE : width - used;
        if (count < words.length) {
            head.append(' ');
        }
        return new Object[]{head.toString(), leftover};
    }
}
