/*
 * Walks a drawable tree and rewrites in place any colour found in a map of colour strings.
 * replaceColor dispatches on the drawable type and recurses into layers and container children.
 * lookup turns each colour into IColors' string form and tries the map twice. The first try uses
 * the whole "#aarrggbb" key. The second uses a six-digit "rrggbb" key and keeps the alpha.
 */
package com.dornelor.boostify.utils;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.content.res.ColorStateList;

import java.util.HashMap;

/** Recolours a drawable's own colours by a colour map. */
public final class DrawableColors {

    private DrawableColors() {
    }

    /**
     * Recolours a plain colour drawable, a shape's fill, and the layers of a layered or state
     * drawable; null and other drawables are left alone.
     */
    public static void replaceColor(Drawable drawable, HashMap<String, String> colors) {
        if (drawable == null) return;
        if (drawable instanceof ColorDrawable) {
            ColorDrawable cd = (ColorDrawable) drawable;
            // A hit replaces the colour; a miss (null) leaves it unchanged.
            Integer c = lookup(cd.getColor(), colors);
            if (c != null) cd.setColor(c);
        } else if (drawable instanceof GradientDrawable) {
            GradientDrawable gd = (GradientDrawable) drawable;
            ColorStateList fill = gd.getColor();
            // Only the fill's default colour is matched. A hit sets one plain colour for every
            // state of the fill.
            Integer c = (fill == null) ? null : lookup(fill.getDefaultColor(), colors);
            if (c != null) gd.setColor(c);
        } else if (drawable instanceof LayerDrawable) {
            LayerDrawable ld = (LayerDrawable) drawable;
            // Each layer goes back through the same dispatch, so layers nested at any depth are
            // followed.
            for (int i = 0; i < ld.getNumberOfLayers(); i++) replaceColor(ld.getDrawable(i), colors);
        } else if (drawable.getConstantState() instanceof DrawableContainer.DrawableContainerState) {
            DrawableContainer.DrawableContainerState st = (DrawableContainer.DrawableContainerState) drawable.getConstantState();
            Drawable[] children = st.getChildren();
            // getChildCount bounds the loop because the children array can be longer than the
            // number of children in use.
            for (int i = 0; i < st.getChildCount(); i++) replaceColor(children[i], colors);
        }
    }

    /** The whole "#aarrggbb" first, else (not opaque, not nearly clear) keep the alpha and look up the rest. */
    private static Integer lookup(int color, HashMap<String, String> colors) {
        String sColor = IColors.toString(color);
        String newColor = colors.get(sColor);
        if (newColor != null) return IColors.parseColor(newColor);
        // Opaque colours ("#ff") and alphas 0x00–0x0f ("#0") match only by the full key. Example:
        // 0x80123456 gives "#80123456". If that misses, key "123456" mapped to "abcdef" yields
        // "#80abcdef".
        if (!(sColor.startsWith("#ff") || sColor.startsWith("#0"))) {
            newColor = colors.get(sColor.substring(3));
            if (newColor != null) return IColors.parseColor(sColor.substring(0, 3) + newColor);
        }
        return null;
    }
}
