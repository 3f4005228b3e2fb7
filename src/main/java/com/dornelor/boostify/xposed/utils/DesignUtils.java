/*
 * Reads night mode from the system Resources rather than an app context, so a per-app theme
 * override is not seen.
 */
package com.dornelor.boostify.xposed.utils;

import android.content.res.Configuration;
import android.content.res.Resources;

public final class DesignUtils {

    private DesignUtils() {
    }

    /** Whether the current configuration is in night mode. */
    public static boolean isNightMode() {
        // The mask keeps only the night bits; the value is then NIGHT_YES, NIGHT_NO or
        // NIGHT_UNDEFINED.
        int mode = Resources.getSystem().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }
}
