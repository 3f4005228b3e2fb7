package rikka.widget.borderview;

/**
 * Style resource ID; it must match the ID in the resource table.
 */
public abstract class R$style
{
  public static final int Widget_BorderView = 2131887004;
}
