/*
 * Builds backup file names that do not clash with existing files, and finds the backup folder
 * under the public Downloads directory. buildFileName combines a variant tag, this app's own
 * version name, a UTC timestamp and cleaned-up parts. It then checks the folder from getBackupsDir
 * and appends a number until the name is free. Only the name is returned, and no file is created.
 */
package com.dornelor.boostify.backup;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;

import androidx.annotation.NonNull;

import java.io.File;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public final class BackupNaming {

    private BackupNaming() { }

    /**
     * Only one exact package string maps to "business"; every other value, null included, yields
     * "regular".
     */
    public static String detectVariant(String pkg) {
        return "com.whatsapp.w4b".equals(pkg) ? "business" : "regular";
    }

    /**
     * نام فایل بکاپ:
     * Boostify-<variant>-<package>-<scope>-<yyyyMMdd-HHmmss>Z-v<app-version>[ -media ].tar.gz
     * بعد از ساخت، اگر فایل از قبل وجود داشت، `-2`, `-3` ... قبل از `.tar.gz` اضافه می‌شود تا اورویت نشه.
     */
    public static String buildFileName(@NonNull Context ctx,
                                       @NonNull String pkg,
                                       @NonNull String scope,
                                       boolean includeMedia) {
        String variant = detectVariant(pkg);
        String appVer = "0";
        try {
            // Reads this app's own version, not that of pkg; if the lookup throws, appVer stays
            // "0", and a null versionName becomes an empty field through safe.
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            appVer = pi.versionName;
        } catch (Exception ignored) {}

        String ts = ZonedDateTime.now(ZoneOffset.UTC)
                .format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss'Z'"));

        String base   = String.format("Boostify-%s-%s-%s-%s-v%s%s.tar.gz",
                variant, pkg, safe(scope), ts, safe(appVer), includeMedia ? "-media" : "");

        File dir = getBackupsDir(ctx);
        File f   = new File(dir, base);
        // Suffixes start at 2, so a clash on name.tar.gz tries name-2.tar.gz, then name-3.tar.gz,
        // until no file of that name exists in the folder.
        int i = 2;
        while (f.exists()) {
            // اگر بود، یکی بالا برو
            String alt = base.replace(".tar.gz", "-" + i + ".tar.gz");
            f = new File(dir, alt);
            i++;
        }
        return f.getName();
    }

    public static File getBackupsDir(@NonNull Context ctx) {
        // Downloads/Boostify/backups/
        File pub = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File boo = new File(pub, "Boostify");
        File bak = new File(boo, "backups");
        // Creates the nested Boostify/backups path when absent; the File is returned either way.
        if (!bak.exists()) bak.mkdirs();
        return bak;
    }

    private static String safe(String s) {
        // Collapses each run of characters other than letters, digits, dot, underscore and hyphen
        // into one hyphen, so "1.2 beta (x)" becomes "1.2-beta-x-"; null becomes an empty string.
        return s == null ? "" : s.replaceAll("[^A-Za-z0-9._-]+", "-");
    }
}
