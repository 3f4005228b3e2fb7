/*
 * Checks ColorReplacement.replaceColors, which walks a view tree and swaps colours found in a map
 * of hex strings. It covers text colours, ColorDrawable backgrounds, GradientDrawable fills, each
 * layer of a LayerDrawable and an ImageView's colour filter, down into nested groups. Unmapped
 * colours stay as they are, and white text counts as mapped only in night mode.
 */
package com.dornelor.boostify.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ColorReplacementTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Keys with eight hex digits carry their alpha; the six-digit abcdef entry has none.
     */
    private static HashMap<String, String> map() {
        HashMap<String, String> m = new HashMap<>();
        m.put("#ff112233", "#ff0000aa");
        m.put("#ff445566", "#ff00aa00");
        m.put("abcdef", "123456");
        m.put("#ffffffff", "#ff000000");
        m.put("#ff778899", "#ff010203");
        m.put("#ff223344", "#ffaa0000");
        return m;
    }

    private TextView text(int color) {
        TextView t = new TextView(ctx);
        t.setTextColor(color);
        return t;
    }

    @Test
    public void recoloursExactlyTheMappedColoursOfAViewTree() {
        LinearLayout root = new LinearLayout(ctx);
        root.setBackground(new ColorDrawable(0xff112233));
        TextView mapped = text(0xff445566);
        // Half-transparent 0x80abcdef matches the six-digit key by its RGB alone, and the expected
        // result 0x80123456 keeps the 0x80 alpha.
        TextView translucent = text(0x80abcdef);
        TextView other = text(0xff999999);
        // In day mode this view keeps its white text and also its mapped background 0xff112233,
        // though the same colour on root is replaced.
        TextView white = text(Color.WHITE);
        white.setBackground(new ColorDrawable(0xff112233));
        ImageView image = new ImageView(ctx);
        // Set with SRC_IN; the filter expected afterwards uses SRC_ATOP with the new colour.
        image.setColorFilter(new PorterDuffColorFilter(0xff778899, PorterDuff.Mode.SRC_IN));
        FrameLayout nested = new FrameLayout(ctx);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xff223344);
        nested.setBackground(new LayerDrawable(new Drawable[]{shape, new ColorDrawable(0xff445566)}));
        TextView deep = text(0xff445566);
        nested.addView(deep);
        root.addView(mapped);
        root.addView(translucent);
        root.addView(other);
        root.addView(white);
        root.addView(image);
        root.addView(nested);

        ColorReplacement.replaceColors(root, map());
        // A null root must be tolerated without throwing.
        ColorReplacement.replaceColors(null, map());

        assertEquals(0xff0000aa, ((ColorDrawable) root.getBackground()).getColor());
        assertEquals(0xff00aa00, mapped.getCurrentTextColor());
        assertEquals(0x80123456, translucent.getCurrentTextColor());
        assertEquals(0xff999999, other.getCurrentTextColor());
        assertEquals(Color.WHITE, white.getCurrentTextColor());
        assertEquals(0xff112233, ((ColorDrawable) white.getBackground()).getColor());
        assertEquals(new PorterDuffColorFilter(0xff010203, PorterDuff.Mode.SRC_ATOP), image.getColorFilter());
        // GradientDrawable reports its fill as a ColorStateList, so its default colour is what
        // gets compared.
        assertEquals(0xffaa0000, shape.getColor().getDefaultColor());
        assertEquals(0xff00aa00, ((ColorDrawable) ((LayerDrawable) nested.getBackground()).getDrawable(1)).getColor());
        assertEquals(0xff00aa00, deep.getCurrentTextColor());
    }

    @Test
    public void whiteTextIsRecolouredInNightMode() {
        // The night qualifier applies to the configuration seen by views created after it, this
        // one included.
        RuntimeEnvironment.setQualifiers("+night");
        TextView white = text(Color.WHITE);
        ColorReplacement.replaceColors(white, map());
        assertEquals(0xff000000, white.getCurrentTextColor());
    }
}
