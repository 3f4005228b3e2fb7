package de.robv.android.xposed.callbacks;

/** Stand-in for the Xposed framework's load-package callback holder. */
public abstract class XC_LoadPackage {

    /** The package being loaded and the class loader of its code. */
    public static class LoadPackageParam {
        /**
         * Lacks Xposed's processName, appInfo and isFirstApplication fields.
         */
        public String packageName;
        public ClassLoader classLoader;
    }
}
