/*
 * Static helpers for storage access and a build check. hasExternalAccess and
 * promptForExternalAccess split on Android 11 (API R) in the same way: all-files access from API R
 * on, and the two legacy storage permissions below it. The check only reads state. The prompt
 * leaves the outcome to Settings or to the activity's permission callback.
 */
package com.dornelor.boostify;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class App extends Application {

    /** True only in the com.dornelor.boostify build; this flavour is w4b. */
    public static boolean isOriginalPackage() {
        return "com.dornelor.boostify".equals(BuildConfig.APPLICATION_ID);
    }

    public static boolean hasExternalAccess(Context ctx) {
        // From API R the legacy permissions no longer give broad file access, so only the
        // all-files special access counts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        } else {
            // Both read and write must be granted; either one alone returns false.
            return ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    public static void promptForExternalAccess(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // The per-app Settings page is tried first; the package URI points it at this app.
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
                activity.startActivity(intent);
            } catch (Exception e) {
                // If starting that page throws for any reason, the general all-files list opens
                // instead, and the user finds the app there.
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            }
        } else {
            // The result comes back to the activity's onRequestPermissionsResult with request code
            // 1002.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1002);
        }
    }
}
