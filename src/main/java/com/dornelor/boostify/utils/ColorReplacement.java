/*
 * Recolors a view tree in place, using a map from color strings made by IColors.toString to
 * replacement color strings. replaceColors picks a branch by view type, and backgrounds go to
 * DrawableColors. For image tints and text colors the full string is looked up first. If that
 * misses and the string starts with neither "#ff" nor "#0", the remainder after its first three
 * characters is looked up, and the match is re-prefixed with those three characters.
 */
package com.dornelor.boostify.utils;

import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornelor.boostify.xposed.utils.DesignUtils;

import de.robv.android.xposed.XposedHelpers;

import java.util.HashMap;

public class ColorReplacement {

    public static class Image {
        public static void replace(ImageView view, HashMap<String, String> colors) {
            DrawableColors.replaceColor(view.getBackground(), colors);

            // Only a PorterDuffColorFilter tint is remapped; no filter or any other filter type
            // leaves the tint as is.
            var colorFilter = view.getColorFilter();
            if (colorFilter == null) return;

            if (colorFilter instanceof PorterDuffColorFilter) {
                // getColor() is hidden API, so it is called reflectively
                int color = (Integer) XposedHelpers.callMethod(colorFilter, "getColor");
                var sColor = IColors.toString(color);
                var newColor = colors.get(sColor);
                if (newColor != null) {
                    view.setColorFilter(IColors.parseColor(newColor));
                } else if (!(sColor.startsWith("#ff") || sColor.startsWith("#0"))) {
                    var sColorSub = sColor.substring(0, 3);
                    newColor = colors.get(sColor.substring(3));
                    if (newColor != null) {
                        view.setColorFilter(IColors.parseColor(sColorSub + newColor));
                    }
                }
            }
        }
    }

    public static class Text {
        public static void replace(TextView view, HashMap<String, String> colors) {
            var color = view.getCurrentTextColor();
            var sColor = IColors.toString(color);
            // Opaque white text is left alone outside night mode, and its background is skipped
            // too because the return comes first.
            if (sColor.equals("#ffffffff") && !DesignUtils.isNightMode()) {
                return;
            }
            DrawableColors.replaceColor(view.getBackground(), colors);
            var newColor = colors.get(sColor);
            if (newColor != null) {
                view.setTextColor(IColors.parseColor(newColor));
            } else if (!(sColor.startsWith("#ff") || sColor.startsWith("#0"))) {
                var sColorSub = sColor.substring(0, 3);
                newColor = colors.get(sColor.substring(3));
                if (newColor != null) {
                    view.setTextColor(IColors.parseColor(sColorSub + newColor));
                }
            }
        }
    }

    public static class Group {
        public static void replace(ViewGroup view, HashMap<String, String> colors) {
            // Children are recolored before the group's own background; the background is read
            // beforehand.
            var bg = view.getBackground();
            for (int i = 0, count = view.getChildCount(); i < count; i++) {
                replaceColors(view.getChildAt(i), colors);
            }
            DrawableColors.replaceColor(bg, colors);
        }
    }

    public static void replaceColors(View view, HashMap<String, String> colors) {
        // Order matters: ImageView and TextView are tested before ViewGroup, and other plain views
        // are left unchanged.
        if (view == null) return;
        if (view instanceof ImageView) {
            Image.replace((ImageView) view, colors);
        } else if (view instanceof TextView) {
            Text.replace((TextView) view, colors);
        } else if (view instanceof ViewGroup) {
            Group.replace((ViewGroup) view, colors);
        } else if (view instanceof ViewStub) {
            DrawableColors.replaceColor(view.getBackground(), colors);
        }
    }


}
