/*
 * End-to-end tests of the backup and restore screen and its service, run through this machine's
 * real shell. They expect root from su and BusyBox at /usr/bin/busybox. Before each test, data
 * files are written under /data/data/com.whatsapp.w4b and storage is prepared; afterwards both are
 * removed. Each test opens the screen from MainActivity and drives it through TestHost. It runs
 * any started BackupRestoreService by hand, then checks state broadcasts, archive names and
 * contents, toasts, notifications and files on disk.
 */
package com.dornelor.boostify.backup;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.dornelor.boostify.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.dornelor.boostify.activities.MainActivity;
import com.dornelor.boostify.activities.TargetPackageChooserActivity;
import com.dornelor.boostify.services.BackupRestoreService;
import com.dornelor.boostify.shell.BusyBoxLocator;
import com.dornelor.boostify.ui.fragments.BackupRestoreFragment;
import com.dornelor.boostify.utils.BusyboxInstaller;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Runs on this machine as the rooted device: its su, Debian's BusyBox, WhatsApp Business's data dir. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    /**
     * Real absolute paths on this machine, which the tests write and delete directly.
     */
    private static final File DATA = new File("/data/data/com.whatsapp.w4b");
    private static final File MEDIA = new File("/sdcard/WhatsApp Business/Media");
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private PreferenceFragmentCompat screen;

    static void sh(String cmd) throws Exception {
        // inheritIO sends the command's output to the test log; the exit status is not checked.
        new ProcessBuilder("sh", "-c", cmd).inheritIO().start().waitFor();
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static void write(File f, String text) throws Exception {
        // Parent folders are created first; a false result when they already exist is ignored.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Before
    public void device() throws Exception {
        // "messages v1" is the content the restore test later expects to get back.
        write(new File(DATA, "databases/msgstore.db"), "messages v1");
        write(new File(DATA, "shared_prefs/prefs.xml"), "<map/>");
        // Every test starts with an empty shared-storage folder and access granted.
        grantAccess();
    }

    @After
    public void clean() throws Exception {
        // rmdir removes only empty folders and hides its errors. The trailing true makes the
        // script succeed whatever failed, so folders that held other content stay.
        sh("rm -rf /data/data/com.whatsapp.w4b '/sdcard/WhatsApp Business'; rmdir /data/data /data /sdcard 2>/dev/null; true");
    }

    private void installBusiness() {
        // Without this, the package manager knows no com.whatsapp.w4b, and the target row reports
        // it missing.
        PackageInfo pi = new PackageInfo();
        pi.packageName = "com.whatsapp.w4b";
        shadowOf(app.getPackageManager()).installPackage(pi);
    }

    private void open() {
        activity = launch();
        // nav_backup_restore is a row on the General page; tap returns the screen it pushes into
        // main_container.
        screen = (PreferenceFragmentCompat) tap(activity, "nav_backup_restore");
    }

    private PreferenceCategory backups() {
        return screen.findPreference("cat_backups");
    }

    private BackupRestoreFragment.ProgressPreference progressRow() {
        // The progress row exists only while an operation runs. Tests use null to see that it has
        // been removed.
        PreferenceCategory controls = screen.findPreference("cat_controls");
        for (int i = 0; i < controls.getPreferenceCount(); i++) {
            if (controls.getPreference(i) instanceof BackupRestoreFragment.ProgressPreference) {
                return (BackupRestoreFragment.ProgressPreference) controls.getPreference(i);
            }
        }
        return null;
    }

    /** Runs the service on what the screen started, until it broadcasts its end state. */
    private String runService() {
        // Robolectric records startService without running the service, so the test builds and
        // runs it here.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        // Broadcasts from earlier runs stay in the list, so only the ones after this count are
        // new.
        int before = states().size();
        Robolectric.buildService(BackupRestoreService.class, started).create().startCommand(0, 1);
        // At least a start state and an end state must arrive. The last state is returned, e.g.
        // "finish_backup" or "error_restore".
        waitFor(() -> states().size() >= before + 2);
        return states().get(states().size() - 1);
    }

    private List<String> states() {
        List<String> out = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            // Only ACTION_STATUS broadcasts count, in the order they were sent.
            if (BackupRestoreService.ACTION_STATUS.equals(i.getAction())) out.add(i.getStringExtra("state"));
        }
        return out;
    }

    private File[] archives() {
        File[] files = BackupNaming.getBackupsDir(app).listFiles();
        // Comparing b before a sorts by modification time, newest first.
        java.util.Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return files;
    }

    private static String list(File archive) throws Exception {
        // Lists entry names of a gzipped tar without extracting it; only standard output is read.
        Process p = new ProcessBuilder("busybox", "tar", "-tzf", archive.getAbsolutePath()).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    /**
     * With Business installed, the environment group is listed first, with its status row first
     * inside it. Once detection finishes, that row reports root, the BusyBox path and a working
     * tar applet. Redetect toasts the path, and the target row names Business.
     */
    @Test
    public void environmentAndTargetRowsReadThisDevice() {
        installBusiness();
        open();
        // Environment is listed first, its status row first inside it.
        androidx.preference.PreferenceGroupAdapter rows = (androidx.preference.PreferenceGroupAdapter) screen.getListView().getAdapter();
        assertEquals("env_category", rows.getItem(0).getKey());
        assertEquals("env_status", rows.getItem(1).getKey());
        // The summary reads "Checking…" until detection finishes.
        waitFor(() -> !"Checking…".contentEquals(screen.findPreference("env_status").getSummary()));
        String env = screen.findPreference("env_status").getSummary().toString();
        assertTrue(env, env.contains("Root: OK") && env.contains("@/usr/bin/busybox") && env.contains("tar applet: OK"));
        screen.findPreference("pref_redetect_busybox").performClick();
        assertEquals("BusyBox found at:\n/usr/bin/busybox", ShadowToast.getTextOfLatestToast());
        assertEquals("WhatsApp Business (com.whatsapp.w4b)", screen.findPreference("pref_target_package").getSummary().toString());
    }

    /**
     * Without installBusiness, the target row must say the package is NOT installed.
     */
    @Test
    public void targetRowSaysBusinessIsMissing() {
        open();
        assertTrue(screen.findPreference("pref_target_package").getSummary().toString().contains("NOT installed"));
    }

    /**
     * The first backup holds data only and the second, with media switched on, holds both. The
     * list then shows Delete all followed by both archives, newest first.
     */
    @Test
    public void backupNowArchivesTheDataDirThenWithMediaAndListsNewestFirst() throws Exception {
        installBusiness();
        write(new File(MEDIA, "Images/photo.jpg"), "jpeg");
        open();
        // The click shows the progress row at once, before the service has run.
        screen.findPreference("pref_backup_now").performClick();
        assertEquals("Backing up…", progressRow().getTitle().toString());
        assertEquals("Creating archive in Download/Boostify", progressRow().getSummary().toString());
        assertEquals("finish_backup", runService());
        File data = archives()[0];
        // Expected name: prefix, kind, package, "data-only", a UTC date-time ending in Z, then
        // this build's version text.
        assertTrue(data.getName(), data.getName().matches(
                "Boostify-business-com\\.whatsapp\\.w4b-data-only-\\d{8}-\\d{6}Z-v0\\.9\\.0-beta-F9F60ED-\\.tar\\.gz"));
        String entries = list(data);
        // Media is off for the first run, so the photo must be absent.
        assertTrue(entries, entries.contains("./databases/msgstore.db") && !entries.contains("photo.jpg"));
        // Waits until the screen has handled the end state and removed the row, before the next
        // backup starts.
        waitFor(() -> progressRow() == null);

        ((TwoStatePreference) screen.findPreference("pref_include_media")).performClick();
        // The media switch was turned on just above, so this run archives media too.
        screen.findPreference("pref_backup_now").performClick();
        assertEquals("finish_backup", runService());
        File full = archives()[0];
        assertTrue(full.getName(), full.getName().contains("-full-") && full.getName().endsWith("-media.tar.gz"));
        String both = list(full);
        // Data entries are stored relative with "./"; media entries keep their sdcard path.
        assertTrue(both, both.contains("./databases/msgstore.db") && both.contains("sdcard/WhatsApp Business/Media/Images/photo.jpg"));

        // Three rows: Delete all, plus one per archive.
        waitFor(() -> backups().getPreferenceCount() == 3);
        assertEquals("Delete all backups", backups().getPreference(0).getTitle().toString());
        // The Delete all summary starts with the file count.
        assertTrue(backups().getPreference(0).getSummary().toString().startsWith("2 files • "));
        assertEquals(full.getName(), backups().getPreference(1).getTitle().toString());
        assertEquals(data.getName(), backups().getPreference(2).getTitle().toString());
    }

    /**
     * A tap only restores in restore mode and after confirming. The restore puts data and media
     * back exactly as archived.
     */
    @Test
    public void restoreOnlyInRestoreModeAfterConfirmPutsBackTheArchivedFiles() throws Exception {
        installBusiness();
        write(new File(MEDIA, "Images/photo.jpg"), "jpeg");
        open();
        ((TwoStatePreference) screen.findPreference("pref_include_media")).performClick();
        screen.findPreference("pref_backup_now").performClick();
        assertEquals("finish_backup", runService());
        // After the backup, one file is changed and two are deleted; the restore must undo all
        // three.
        write(new File(DATA, "databases/msgstore.db"), "messages v2");
        new File(DATA, "shared_prefs/prefs.xml").delete();
        new File(MEDIA, "Images/photo.jpg").delete();
        waitFor(() -> backups().getPreferenceCount() == 2);

        // Row 1 is the only archive; row 0 is Delete all.
        backups().getPreference(1).performClick();
        assertEquals("Turn on restore mode to restore a backup by tapping it", ShadowToast.getTextOfLatestToast());
        // Outside restore mode a tap only shows a toast and starts no service.
        assertNull(shadowOf(app).peekNextStartedService());
        ((TwoStatePreference) screen.findPreference("pref_restore_mode")).performClick();
        // Restore mode was switched on just above, so this tap opens the confirm dialog.
        backups().getPreference(1).performClick();
        press(BUTTON_POSITIVE);
        assertEquals("Restoring…", progressRow().getTitle().toString());
        assertEquals("finish_restore", runService());
        assertEquals("messages v1", read(new File(DATA, "databases/msgstore.db")));
        assertEquals("<map/>", read(new File(DATA, "shared_prefs/prefs.xml")));
        // The media goes back to its own folder, not into the app's data dir.
        assertEquals("jpeg", read(new File(MEDIA, "Images/photo.jpg")));
        // Media entries must not be extracted under the data folder.
        assertFalse(new File(DATA, "sdcard").exists());
    }

    /** Backups a and b in the backups folder, which it returns. */
    private File twoBackups() throws Exception {
        // Plain text files with archive names; these tests only list, rename, share and delete
        // them.
        File dir = BackupNaming.getBackupsDir(app);
        write(new File(dir, "Boostify-business-a.tar.gz"), "a");
        write(new File(dir, "Boostify-business-b.tar.gz"), "b");
        return dir;
    }

    /**
     * Covers rename (refused for a taken name), share through the FileProvider, delete from the
     * long-press menu, and Delete all.
     */
    @Test
    public void longPressRenamesDeletesSharesAndDeleteAllEmptiesTheList() throws Exception {
        File dir = twoBackups();
        open();

        // The ".tar.gz" ending is added to the new name, which then clashes with b's file, so a
        // toast refuses it.
        rename(screen, "Boostify-business-a.tar.gz", "Boostify-business-b");
        assertEquals("A file with that name already exists.", ShadowToast.getTextOfLatestToast());
        // An apostrophe in the new name is kept in the file name.
        rename(screen, "Boostify-business-a.tar.gz", "Boostify-business-it's mine");
        File renamed = new File(dir, "Boostify-business-it's mine.tar.gz");
        assertTrue(renamed.exists());

        longPress(screen, renamed.getName());
        // Long-press list order: 0 Rename, 1 Delete, 2 Share.
        choose(2);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri uri = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is shared as a content URI of the w4b build's FileProvider.
        assertEquals("com.dornelor.boostify.w4b.fileprovider", uri.getAuthority());

        longPress(screen, renamed.getName());
        choose(1);
        press(BUTTON_POSITIVE);
        assertFalse(renamed.exists());

        backups().getPreference(0).performClick();
        press(BUTTON_POSITIVE);
        // Waited for, since the deletion reports only after the press has returned; the toast
        // gives deleted / total.
        waitFor(() -> "Deleted 1 / 1 backups.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, dir.list().length);
        assertEquals("No backups found", backups().getPreference(0).getSummary().toString());
    }

    /**
     * Back is pressed right after confirming, so the screen is gone while deletion runs; both
     * files must still go and the toast must still appear.
     */
    @Test
    public void deleteAllLeftRunningStillReportsAndDeletesEveryBackup() throws Exception {
        File dir = twoBackups();
        open();
        backups().getPreference(0).performClick();
        pressThenBack(activity, BUTTON_POSITIVE);
        waitFor(() -> "Deleted 2 / 2 backups.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, dir.list().length);
    }

    /**
     * Sends a status broadcast as the service would, then drains the looper so the screen handles
     * it.
     */
    private void status(Intent extras) {
        app.sendBroadcast(new Intent(BackupRestoreService.ACTION_STATUS).putExtras(extras));
        idle();
    }

    /**
     * Percent comes from a "progress", "percent" or "pct" extra, from a "progress_NN" state, or
     * from bytes over total. Text alone shows without a percent, and an error state removes the
     * row and shows a toast.
     */
    @Test
    public void statusBroadcastsDriveTheProgressRowAndAnErrorHidesIt() {
        open();
        // Each key carries a different value, so the percent shown tells which key was read.
        String[][] cases = {{"progress", "10"}, {"percent", "20"}, {"pct", "30"}};
        for (String[] c : cases) {
            status(new Intent().putExtra("state", "start_backup").putExtra(c[0], Integer.parseInt(c[1])).putExtra("message", "m"));
            assertEquals("m (" + c[1] + "%)", progressRow().getSummary().toString());
        }
        // State "progress_42" gives 42 percent; the label comes from "stage".
        status(new Intent().putExtra("state", "progress_42").putExtra("stage", "s"));
        assertEquals("s (42%)", progressRow().getSummary().toString());
        // 512 of 2048 bytes is 25 percent; the label comes from "note".
        status(new Intent().putExtra("state", "x").putExtra("bytes", 512L).putExtra("total", 2048L).putExtra("note", "n"));
        assertEquals("n (25%)", progressRow().getSummary().toString());
        status(new Intent().putExtra("state", "x").putExtra("message", "only text"));
        assertEquals("only text", progressRow().getSummary().toString());
        status(new Intent().putExtra("state", "error_backup"));
        assertNull(progressRow());
        assertEquals("Operation failed. Check logs.", ShadowToast.getTextOfLatestToast());
    }

    private boolean notified(String text) {
        // Matches a notification's body text exactly.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .anyMatch(n -> text.equals(n.extras.getString(Notification.EXTRA_TEXT)));
    }

    /**
     * A backup with no data folder, and a restore with no file given, each end in an error state.
     * Each also posts a notification and writes a line to the log.
     */
    @Test
    public void serviceWithoutDataDirOrRestoreFileEndsInErrorWithLogAndNotification() throws Exception {
        // With the data folder gone, the backup finds nothing to archive.
        sh("rm -rf /data/data/com.whatsapp.w4b");
        app.startService(new Intent(app, BackupRestoreService.class).setAction(BackupRestoreService.ACTION_BACKUP));
        assertEquals("error_backup", runService());
        assertTrue(notified("WhatsApp not found."));
        // No EXTRA_RESTORE_FILE is given, so the restore has no file.
        app.startService(new Intent(app, BackupRestoreService.class).setAction(BackupRestoreService.ACTION_RESTORE));
        assertEquals("error_restore", runService());
        assertTrue(notified("No backup selected."));
        // The log sits in logs/ beside the backups folder.
        String log = read(new File(BackupNaming.getBackupsDir(app).getParentFile(), "logs/backup-restore.log"));
        assertTrue(log, log.contains("BACKUP: Neither") && log.contains("RESTORE: No file path provided"));
    }

    /**
     * Picking a package in the chooser saves it and starts the service again. The service gets the
     * action and extras it was given, plus the chosen package, and the chooser finishes.
     */
    @Test
    public void chooserSavesTheTargetAndRestartsTheServiceWithTheOriginalRequest() {
        Bundle extras = new Bundle();
        extras.putString(BackupRestoreService.EXTRA_RESTORE_FILE, "/x.tar.gz");
        Intent i = new Intent(app, TargetPackageChooserActivity.class)
                .putExtra("service_action", BackupRestoreService.ACTION_RESTORE).putExtra("service_extras", extras);
        TargetPackageChooserActivity chooser = Robolectric.buildActivity(TargetPackageChooserActivity.class, i).setup().get();
        // Item 1 of the list is expected to be com.whatsapp.w4b.
        choose(1);
        // The choice is stored in the private "br" preferences file.
        assertEquals("com.whatsapp.w4b", app.getSharedPreferences("br", Context.MODE_PRIVATE).getString("br_pref_target_pkg", null));
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(BackupRestoreService.ACTION_RESTORE, svc.getAction());
        assertEquals("/x.tar.gz", svc.getStringExtra(BackupRestoreService.EXTRA_RESTORE_FILE));
        assertEquals("com.whatsapp.w4b", svc.getStringExtra(BackupRestoreService.EXTRA_TARGET_PACKAGE));
        assertTrue(chooser.isFinishing());
    }

    /**
     * Detection, status line and version all agree on /usr/bin/busybox. install reports success
     * when BusyBox is found and an error when it is not.
     */
    @Test
    public void busyBoxHelpersAgreeAndInstallReportsWhenNoneIsFound() throws Exception {
        assertEquals("/usr/bin/busybox", BusyBoxLocator.detect());
        assertEquals(BusyBoxLocator.detect(), BusyboxInstaller.getInstalledPath());
        assertEquals("BusyBox: /usr/bin/busybox", BusyboxInstaller.statusLine());
        assertTrue(BusyBoxLocator.version("/usr/bin/busybox").startsWith("BusyBox v"));
        String[] got = new String[1];
        BusyboxInstaller.Listener record = new BusyboxInstaller.Listener() {
            @Override public void onSuccess(String path, boolean autoInstalled) { got[0] = "ok " + path + " " + autoInstalled; }
            @Override public void onError(String msg) { got[0] = "error " + msg; }
        };
        BusyboxInstaller.install(app, record);
        // The listener has been called by the time install returns. false means BusyBox was found,
        // not installed by the app.
        assertEquals("ok /usr/bin/busybox false", got[0]);
        // BusyBox taken off the device for a moment.
        sh("mv /usr/bin/busybox /usr/bin/busybox.away");
        // finally puts BusyBox back even when an assertion fails, so later tests still find it.
        try {
            BusyboxInstaller.install(app, record);
            assertEquals("error BusyBox not found via KernelSU/Magisk PATH.", got[0]);
            assertEquals("BusyBox: Not found", BusyboxInstaller.statusLine());
        } finally {
            sh("mv /usr/bin/busybox.away /usr/bin/busybox");
        }
    }
}
