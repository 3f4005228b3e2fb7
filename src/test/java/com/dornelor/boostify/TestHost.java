/*
 * Static helpers that play the user and the device in Robolectric tests. grantAccess prepares a
 * fresh shared-storage folder and grants all-files access and notifications. launch builds
 * MainActivity. tap, back, press, choose, enter, rename and longPress drive screens and dialogs,
 * and each drains the main looper so posted work has run before the test looks. waitFor polls with
 * real sleeps for work on other threads. restarts counts restart broadcasts sent so far.
 */
package com.dornelor.boostify;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.os.Process;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dornelor.boostify.activities.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** What a user does with the app under Robolectric: grants, starts it, taps rows, goes back. */
public final class TestHost {
    /**
     * Created on first use and kept; later calls only empty it.
     */
    private static java.nio.file.Path sdcard;

    private TestHost() {
    }

    /** The device's shared storage, and all-files access and notifications as a user grants them in Settings. */
    public static void grantAccess() {
        Application app = RuntimeEnvironment.getApplication();
        // One fixed folder, as a device's storage root never moves (FileProvider keeps its roots); emptied per test.
        try {
            if (sdcard == null) sdcard = java.nio.file.Files.createTempDirectory("sdcard");
            // The path goes in as $0 of the shell script, so it needs no quoting in the command
            // text. The glob removes the folder's contents but keeps the folder.
            new ProcessBuilder("sh", "-c", "rm -rf \"$0\"/*", sdcard.toString()).start().waitFor();
        } catch (Exception e) {
            // Any I/O failure or interrupt ends the test as a failed assertion.
            throw new AssertionError(e);
        }
        // The storage root and the public directories all point at the same folder.
        ShadowEnvironment.setExternalStorageDirectory(sdcard);
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard);
        ShadowEnvironment.addExternalDir("sdcard");
        // Maps this process's uid to the package, so lookups by uid find this app.
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        // Sets the all-files app op, which Environment.isExternalStorageManager reflects from API
        // R on.
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** The "All files access" switch in Settings. */
    public static void allFilesAccess(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        // mode is an AppOpsManager.MODE_* value: MODE_ALLOWED is the switch on, and e.g.
        // MODE_ERRORED is it off.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    public static MainActivity launch() {
        // setup runs create, start, post-create, resume and visible, so MainActivity.onPostCreate
        // has run by the time this returns.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }

    public static void idle() {
        // Runs only the tasks due now on the main looper; delayed tasks stay queued.
        ShadowLooper.idleMainLooper();
    }

    public static PreferenceFragmentCompat page(MainActivity a) {
        // Null until the pager has made its first page. The cast expects a preference screen.
        return (PreferenceFragmentCompat) a.getSupportFragmentManager().findFragmentByTag("f0");
    }

    /** Taps a row of the screen in main_container (else of the General page); returns what main_container then shows. */
    public static Fragment tap(MainActivity a, String key) {
        // A pushed screen is the fragment in main_container. When that is not a preference screen,
        // the General page is tapped instead.
        Fragment shown = a.getSupportFragmentManager().findFragmentById(R.id.main_container);
        PreferenceFragmentCompat screen = shown instanceof PreferenceFragmentCompat
                ? (PreferenceFragmentCompat) shown : page(a);
        // A missing key returns null here and throws NullPointerException.
        screen.findPreference(key).performClick();
        idle();
        // Looked up again after idle, because the click may have pushed a new screen.
        return a.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    public static void back(MainActivity a) {
        // Goes through the dispatcher, so registered callbacks and the fragment back stack react
        // as they would to a real Back.
        a.getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    /** Lets the main looper and background work run until the condition holds (10 s at most). */
    public static void waitFor(java.util.function.BooleanSupplier condition) {
        // The deadline is wall-clock time, 10 000 ms from now.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Draining first lets main-thread posts from background work, such as broadcasts and
            // results, land before the check.
            idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // A real 20 ms sleep gives background threads time to run, so there are about 500
            // rounds before the timeout.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static Button button(int which) {
        Dialog d = dialog();
        // Handles both the AndroidX and the platform AlertDialog; any other dialog type fails the
        // cast.
        return d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which);
    }

    /** Presses a button (DialogInterface.BUTTON_*) of the latest dialog. */
    public static void press(int which) {
        // which is BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL.
        button(which).performClick();
        idle();
    }

    /** Presses a dialog button, then Back at once: the screen is gone before what the press started reports back. */
    public static void pressThenBack(MainActivity a, int which) {
        button(which).performClick();
        // Back is posted rather than run at once, so it queues behind whatever the click posted.
        // idle then runs both before any background result arrives.
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> a.getOnBackPressedDispatcher().onBackPressed());
        idle();
    }

    /** Taps item i of the latest dialog's list. */
    public static void choose(int i) {
        Dialog d = dialog();
        ListView lv = d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getListView()
                : ((android.app.AlertDialog) d).getListView();
        // getView builds a fresh row for position i. The click goes through the list's item
        // listener with position and id both i.
        lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
        idle();
    }

    /** Types into the latest dialog's text field and presses its positive button. */
    public static void enter(String text) {
        ((EditText) find(dialog().getWindow().getDecorView(), EditText.class, null)).setText(text);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Long-presses the row with the given title, picks Rename (the first action) and enters the new name. */
    public static void rename(PreferenceFragmentCompat screen, String title, String newName) {
        // Expects Rename to be the first entry of the long-press list and the rename dialog to
        // hold one EditText.
        longPress(screen, title);
        choose(0);
        enter(newName);
    }

    /** Long-presses the row of a preference screen whose title is the given text. */
    public static void longPress(PreferenceFragmentCompat screen, String title) {
        // The list applies changes on the next frame.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        RecyclerView rv = screen.getListView();
        // Laid out 1080 px wide and 20000 px tall, so every row of a normal screen is bound as a
        // child; rows below that height are not searched.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 20000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            // A row matches if any TextView in it has exactly this text, not only its title.
            if (find(rv.getChildAt(i), TextView.class, title) != null) {
                rv.getChildAt(i).performLongClick();
                idle();
                return;
            }
        }
        // When nothing matches, the failure lists each row's title, with "?" where a row has none,
        // to show what was there.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View t = rv.getChildAt(i).findViewById(android.R.id.title);
            rows.append(t instanceof TextView ? ((TextView) t).getText() : "?").append(", ");
        }
        throw new AssertionError("no row " + title + " in " + rows);
    }

    /** The first view of that type (with that text, when given) in the tree. */
    public static View find(View v, Class<? extends View> type, String text) {
        // When text is given, a matching view of a type other than TextView fails the cast.
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return v;
        if (v instanceof ViewGroup) {
            // Searches depth-first with children in order, and the first hit wins.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), type, text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    public static long restarts() {
        // Counts every restart broadcast sent since the test began. This action string equals
        // ACTION_MANUAL_RESTART only in the w4b build.
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.dornelor.boostify.w4b.MANUAL_RESTART".equals(i.getAction())).count();
    }
}
