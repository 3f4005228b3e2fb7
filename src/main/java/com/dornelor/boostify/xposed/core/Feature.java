/*
 * Base class for hook features. It holds the host's class loader and the module's preferences for
 * subclasses. doHook installs the hooks and getPluginName names the feature.
 */
package com.dornelor.boostify.xposed.core;

import de.robv.android.xposed.XSharedPreferences;

/** A module feature that hooks into WhatsApp with its class loader and the module's preferences. */
public abstract class Feature {

    /**
     * The host's loader, through which subclasses find the host's classes.
     */
    public final ClassLoader classLoader;
    public final XSharedPreferences prefs;

    public Feature(ClassLoader loader, XSharedPreferences preferences) {
        this.classLoader = loader;
        this.prefs = preferences;
    }

    public abstract void doHook();

    public abstract String getPluginName();
}
