package rikka.widget.borderview;

public final class R {
    /**
     * Resource ID for a theme attribute; it must match the ID in the resource table.
     */
    public abstract static class attr
    {
      public static final int borderViewStyle = 2130968710;
    }

    /**
     * Style resource ID; it must match the ID in the resource table.
     */
    public abstract static class style
    {
      public static final int Widget_BorderView = 2131887004;
    }

    public abstract static class styleable
    {
      /**
       * IDs are in ascending order, and each index constant below is a position in this array.
       * Reordering either one breaks attribute lookup.
       */
      public static final int[] BorderView = { 2130968702, 2130968703, 2130968704, 2130968707, 2130968708, 2130968709 };
      /**
       * Index into the TypedArray obtained with the BorderView array, not a resource ID.
       */
      public static final int BorderView_borderBottomDrawable = 0;
      public static final int BorderView_borderBottomStyle = 1;
      public static final int BorderView_borderBottomVisibility = 2;
      public static final int BorderView_borderTopDrawable = 3;
      public static final int BorderView_borderTopStyle = 4;
      public static final int BorderView_borderTopVisibility = 5;
      public static final int[] ColorStateListItem = { 16843173, 16843551, 16844359, 2130968629, 2130969280 };
      public static final int[] FontFamily = { 2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 2130969164, 2130969165 };
      public static final int[] FontFamilyFont = { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969157, 2130969166, 2130969167, 2130969168, 2130970037 };
      public static final int[] GradientColor = { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };
      public static final int[] GradientColorItem = { 16843173, 16844052 };
      public static final int[] RecyclerView = { 16842948, 16842987, 16842993, 2130969114, 2130969115, 2130969116, 2130969117, 2130969118, 2130969291, 2130969716, 2130969783, 2130969798 };
    }
}
