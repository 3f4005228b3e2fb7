package rikka.widget.borderview;

/** Empty holder so javac accepts the given top-level R$x classes of this package. */
public final class R {
}
