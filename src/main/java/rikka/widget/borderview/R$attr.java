package rikka.widget.borderview;

/**
 * Resource ID for a theme attribute; it must match the ID in the resource table.
 */
public abstract class R$attr
{
  public static final int borderViewStyle = 2130968710;
}
