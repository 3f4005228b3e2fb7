package androidx.lifecycle.runtime;

/** Empty holder so javac accepts the given top-level R$id class of this package. */
public final class R {
}
