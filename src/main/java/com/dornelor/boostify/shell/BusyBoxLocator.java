/*
 * Finds a busybox binary through the root shell. It first asks the shell to resolve busybox on a
 * PATH extended with root-manager directories, then tests each fixed candidate path for execute
 * permission. version runs a given binary with no arguments and keeps its first output line.
 */
package com.dornelor.boostify.shell;

import android.text.TextUtils;

public final class BusyBoxLocator {
    private static final String[] CANDIDATES = {
            "/data/adb/ksu/bin/busybox",
            "/data/adb/bin/busybox",
            "/data/adb/magisk/busybox",
            "/magisk/.core/bin/busybox",
            "/system/xbin/busybox",
            "/system/bin/busybox",
            "/vendor/bin/busybox"
    };

    private BusyBoxLocator() { }

    public static String detect() {
        // 1) Try PATH
        String shell =
                "PATH=\"$PATH:/data/adb/ksu/bin:/data/adb/bin:/data/adb/magisk:/magisk/.core/bin\"; " +
                        "(command -v busybox || which busybox) 2>/dev/null || echo";
        RootShell.Result r = RootShell.run(shell);
        if (r.code == 0 && !TextUtils.isEmpty(r.stdout().trim())) {
            // If several lines come back, only the first whitespace-separated token is kept as the
            // path.
            return r.stdout().trim().split("\\s+")[0];
        }

        // 2) Try known candidates
        for (String p : CANDIDATES) {
            RootShell.Result t = RootShell.run("test -x '" + p + "' && echo OK || true");
            if (t.code == 0 && t.stdout().contains("OK")) return p;
        }
        // null means neither the PATH lookup nor any candidate produced a usable path.
        return null;
    }

    public static String version(String bb) {
        RootShell.Result v = RootShell.run("'" + bb + "' | head -1");
        return v.code == 0 ? v.stdout().trim() : "";
    }
}
