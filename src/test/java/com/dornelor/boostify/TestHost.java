package com.dornelor.boostify;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Process;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import com.dornelor.boostify.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** What a user does with the app under Robolectric: grants, starts it, taps rows, goes back. */
public final class TestHost {
    private TestHost() {
    }

    /** The device's shared storage, and all-files access and notifications as a user grants them in Settings. */
    public static void grantAccess() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("sdcard");
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    public static MainActivity launch() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    public static PreferenceFragmentCompat page(MainActivity a) {
        return (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentByTag("f0");
    }

    /** Taps a row of the screen in main_container (else of the General page); returns what main_container then shows. */
    public static Fragment tap(MainActivity a, String key) {
        Fragment shown = a.getSupportFragmentManager().findFragmentById(R.id.main_container);
        PreferenceFragmentCompat screen = shown instanceof PreferenceFragmentCompat
                ? (PreferenceFragmentCompat) shown : page(a);
        screen.findPreference(key).performClick();
        idle();
        return a.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    public static void back(MainActivity a) {
        a.getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    public static long restarts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.dornelor.boostify.w4b.MANUAL_RESTART".equals(i.getAction())).count();
    }
}
