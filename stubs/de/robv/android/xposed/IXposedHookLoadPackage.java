/*
 * Lacks the framework interface's IXposedMod parent.
 */
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

/**
 * Stand-in for the Xposed framework's load-package entry point: the framework calls it for each
 * app whose code loads, naming the module's class in assets/xposed_init.
 */
public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
