package com.netease.mpay.oversea.widget;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.widget.TextView;

/** Text helpers. */
public class TextStyles {
    /** Sets the largest text size from maxSp down that fits the text in width pixels (stepping by stepSp). */
    public static void fitText(String text, TextView view, int width, int maxSp, float stepSp) {
        float sp = maxSp;
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        // Shrinking stops at four steps, so stepSp 2 never goes below 8 sp even if the text still
        // overflows.
        while (sp > stepSp * 4 && view.getPaint().measureText(text) > width) {
            sp -= stepSp;
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        }
    }

    /** The text with each part coloured (colors[i], or the last colour); links, when given, are ignored. */
    public static CharSequence highlight(String text, int[] colors, String[] parts, Object links) {
        SpannableString s = new SpannableString(text);
        for (int i = 0; i < parts.length; i++) {
            // Only the first occurrence of each part is coloured, and parts not found are skipped.
            int at = text.indexOf(parts[i]);
            if (at >= 0) {
                // colors must not be empty. Extra parts reuse the last colour: with 3 parts and 2
                // colours, parts 1 and 2 both get colors[1].
                s.setSpan(new ForegroundColorSpan(colors[Math.min(i, colors.length - 1)]), at, at + parts[i].length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return s;
    }
}
