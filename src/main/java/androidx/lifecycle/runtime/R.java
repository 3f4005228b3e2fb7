package androidx.lifecycle.runtime;

public final class R {
    public abstract static class id {
        /**
         * Set in a static block, so it is never inlined as a compile-time constant.
         */
        public static final int view_tree_lifecycle_owner;

        static {
            view_tree_lifecycle_owner = 2131296866;
        }
    }
}
