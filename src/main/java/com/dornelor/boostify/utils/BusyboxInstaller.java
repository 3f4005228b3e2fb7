/*
 * Static wrapper around BusyBoxLocator.detect, where a null path means not found. install and
 * uninstall do no file work; they only report to the optional Listener.
 */
package com.dornelor.boostify.utils;

import android.content.Context;

import com.dornelor.boostify.shell.BusyBoxLocator;

public final class BusyboxInstaller {

    private BusyboxInstaller() {
    }

    public static String getInstalledPath() {
        return BusyBoxLocator.detect();
    }

    public static boolean isInstalled() {
        return getInstalledPath() != null;
    }

    /**
     * Reports the detected path with autoInstalled false, or onError when detect returns null; a
     * null cb drops the report.
     */
    public static void install(Context ctx, Listener cb) {
        String path = getInstalledPath();
        if (path != null) {
            if (cb != null) cb.onSuccess(path, false);
        } else {
            if (cb != null) cb.onError("BusyBox not found via KernelSU/Magisk PATH.");
        }
    }

    public static void uninstall(Context ctx, Listener cb) {
        // Always reports success with a null path.
        if (cb != null) cb.onSuccess(null, false);
    }

    public static String statusLine() {
        String path = getInstalledPath();
        return path == null ? "BusyBox: Not found" : ("BusyBox: " + path);
    }

    /**
     * Callback to notify caller of result.
     */
    public interface Listener {
        void onSuccess(String path, boolean autoInstalled);

        void onError(String msg);
    }
}
