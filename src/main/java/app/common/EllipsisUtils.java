/*
 * Cuts text to a set number of characters and appends an ellipsis.
 */
package app.common;

import android.text.TextUtils;

public class EllipsisUtils {
    public static String ellipsize(int count, String text) {
        if (TextUtils.isEmpty(text)) return text;

        // Text exactly count long is cut too: count 3 and "abc" give "abc…".
        if (text.length() >= count) {
            return text.substring(0, count) + "\u2026";
        } else {
            return text;
        }
    }
}
