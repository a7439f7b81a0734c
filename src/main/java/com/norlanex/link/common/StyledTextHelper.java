/*
 * Wraps text in a SpannableString with one TextAppearanceSpan covering the whole string, taking
 * the text from a string resource or directly. isBlank treats null and whitespace-only strings as
 * blank.
 */
package com.norlanex.link.common;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;

public class StyledTextHelper {
    public static SpannableString getStyledText(Context context, int stringResId, int textAppearanceResId) {
        String text = context.getString(stringResId);
        return createStyledString(context, text, textAppearanceResId);
    }

    public static SpannableString createStyledString(Context context, String text, int textAppearanceResId) {

        SpannableString styledString = new SpannableString(text);

        // The span runs from 0 to the text's length with no flags.
        styledString.setSpan(new TextAppearanceSpan(context, textAppearanceResId), 0, text.length(), 0);

        return styledString;
    }

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
