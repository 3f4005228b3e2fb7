/*
 * Converts between colour ints and the strings that colour maps hold. toString always gives eight
 * lower-case hex digits, so map keys compare exactly.
 */
package com.dornelor.boostify.utils;

import android.graphics.Color;

import java.util.Locale;

/** Colour strings as the colour maps hold them. */
public final class IColors {

    private IColors() {
    }

    /** "#aarrggbb" in lower case. */
    public static String toString(int color) {
        // %x prints an int as unsigned hex, so 0xff000000 becomes "#ff000000" and never gets a
        // minus sign.
        return String.format(Locale.ROOT, "#%08x", color);
    }

    /** Reads "#aarrggbb" or "#rrggbb" (the '#' optional) into a colour int. */
    public static int parseColor(String color) {
        // Color.parseColor throws IllegalArgumentException for any other form.
        return Color.parseColor(color.startsWith("#") ? color : "#" + color);
    }
}
