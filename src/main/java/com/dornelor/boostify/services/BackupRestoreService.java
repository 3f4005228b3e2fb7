/*
 * Runs a root-level backup or restore of one of two fixed app packages as a foreground service.
 * onStartCommand posts an ongoing notification, then a worker thread picks doBackup or doRestore
 * from the intent action and broadcasts start, finish or error states to this app only. Both paths
 * find a helper binary, resolve the target package from preferences or by probing its data
 * directory, and build one shell script. buildSuCmd wraps that script and sh runs it, with exit
 * code 0 meaning success. Results are appended to a log under the public Downloads folder and also
 * shown as dismissable notifications.
 */
package com.dornelor.boostify.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.dornelor.boostify.R;
import com.dornelor.boostify.backup.BackupNaming;
import com.dornelor.boostify.shell.BusyBoxLocator;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class BackupRestoreService extends Service {
    /**
     * The first two actions select the work in onStartCommand; the third is the broadcast sent by
     * sendStatus, carrying EXTRA_STATE.
     */
    public static final String ACTION_BACKUP  = "com.dornelor.boostify.BACKUP";
    public static final String ACTION_RESTORE = "com.dornelor.boostify.RESTORE";
    public static final String ACTION_STATUS  = "com.dornelor.boostify.BR_STATUS";

    public static final String EXTRA_TARGET_PACKAGE = "com.dornelor.boostify.EXTRA_TARGET_PACKAGE";
    /**
     * These extras are read on the worker thread: the media flag and output path for
     * ACTION_BACKUP, the archive path for ACTION_RESTORE, and the state string in status
     * broadcasts.
     */
    public static final String EXTRA_BACKUP_OUT     = "backup_out_path";
    public static final String EXTRA_RESTORE_FILE   = "restore_file_path";
    public static final String EXTRA_INCLUDE_MEDIA  = "include_media";
    public static final String EXTRA_STATE          = "state";

    private static final String CH_ID = "backup_restore_ch";
    private static final int    NOTIF_ID = 11;
    /**
     * Extra binary directories appended to PATH in every generated script, so that tools such as
     * tar, awk and su resolve even when the inherited PATH lacks them.
     */
    private static final String PATH_EXT = "/data/adb/ksu/bin:/data/adb/bin:/data/adb/magisk:/magisk/.core/bin";

    private Intent lastStartIntent;

    /**
     * The channel must exist before the first startForeground call. Creating a channel ID that
     * already exists only updates it.
     */
    @Override public void onCreate() {
        super.onCreate();
        ensureChannel();
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Returns START_NOT_STICKY in every case, so the system won't recreate the service with a null
     * intent after killing it mid-job.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartIntent = intent;

        // A missing intent or action means there is no work, and the service stops without ever
        // entering the foreground.
        if (intent == null || intent.getAction() == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // This ongoing notification keeps the service in the foreground while the worker runs. It
        // is removed in the worker's finally block.
        Notification notif = new NotificationCompat.Builder(this, CH_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.br_notif_backup))
                .setContentText("Running…")
                .setOngoing(true)
                .build();
        startForeground(NOTIF_ID, notif);

        final String action = intent.getAction();
        // Each start gets its own thread, so two requests can overlap. stopSelf(startId) stops the
        // service only when this is the most recent start ID.
        new Thread(() -> {
            try {
                // An action other than backup or restore sends no status broadcast and simply
                // reaches the finally block.
                boolean ok;
                if (ACTION_BACKUP.equals(action)) {
                    boolean includeMedia = intent.getBooleanExtra(EXTRA_INCLUDE_MEDIA, false);
                    String backupOut = intent.getStringExtra(EXTRA_BACKUP_OUT);
                    sendStatus("start_backup");
                    ok = doBackup(includeMedia, backupOut);
                    sendStatus(ok ? "finish_backup" : "error_backup");
                } else if (ACTION_RESTORE.equals(action)) {
                    String restoreFile = intent.getStringExtra(EXTRA_RESTORE_FILE);
                    sendStatus("start_restore");
                    ok = doRestore(restoreFile);
                    sendStatus(ok ? "finish_restore" : "error_restore");
                }
            } finally {
                // Runs even if doBackup or doRestore throws, so the foreground notification is
                // always removed.
                stopForeground(true);
                stopSelf(startId);
            }
        }).start();

        return START_NOT_STICKY;
    }

    // ===== BACKUP =====
    private boolean doBackup(boolean includeMedia, String backupOut) {
        // Returns true only when the combined script exits 0. Each failed precondition logs,
        // notifies and returns false before anything runs as root.
        File log = new File(getPublicLogsDir(), "backup-restore.log");

        String bb = BusyBoxLocator.detect();
        if (bb == null) { logln(log, "BACKUP: BusyBox not found (tar missing) → abort"); notifySmall("Backup", "BusyBox not found (KernelSU/Magisk)."); return false; }

        String target = pickInstalledPackage();
        if (target == null) { logln(log, "BACKUP: Neither com.whatsapp nor com.whatsapp.w4b found → abort"); notifySmall("Backup", "WhatsApp not found."); return false; }

        String mediaSrc = detectMediaDir();
        // Example: with includeMedia true but neither media folder present, mode is "data-only"
        // and the data-only tar command below is used.
        String mode = (includeMedia && mediaSrc != null) ? "full" : "data-only";
        String fileName = BackupNaming.buildFileName(this, target, mode, includeMedia);

        File outZip = new File(BackupNaming.getBackupsDir(this), fileName);

        // Every path placed in the script goes through shq, so a path with spaces, such as the
        // second media folder, stays one argument.
        String dataSrc = "/data/data/" + target;
        String outQ = shq(outZip.getAbsolutePath());
        String dataQ = shq(dataSrc);
        String mediaQ = (mediaSrc != null) ? shq(mediaSrc) : null;

        String TAR;
        // Full mode archives the data directory contents as "./…" entries plus the absolute media
        // path. tar stores that path without its leading slash, which yields the sdcard/ entries
        // that restore looks for.
        if (includeMedia && mediaQ != null) {
            TAR = "set -e; PATH=\"$PATH:"+PATH_EXT+"\"; "
                    + shq(bb) + " mkdir -p "+ shq(outZip.getParentFile().getAbsolutePath()) +"; "
                    + shq(bb) + " tar -czf " + outQ + " -C " + dataQ + " . " + mediaQ;
        } else {
            TAR = "set -e; PATH=\"$PATH:"+PATH_EXT+"\"; "
                    + shq(bb) + " mkdir -p "+ shq(getPublicBoostifyDir().getAbsolutePath()) +"; "
                    + shq(bb) + " tar -czf " + outQ + " -C " + dataQ + " .";
        }

        // The force-stop runs before tar, and its failure is ignored through || true. The set -e
        // inside TAR still makes a mkdir or tar failure end the script with a nonzero code.
        String withStop = "cmd=\"am force-stop "+target+" || true\"; su -c \"$cmd\" || true; " + TAR;
        String CMD = buildSuCmd(withStop);

        // rc is the shell's exit status. sh returns 1 when the process can't be started or the
        // wait is interrupted.
        int rc = sh(CMD);
        boolean ok = (rc == 0);
        if (ok) { logln(log, "BACKUP OK -> " + outZip.getAbsolutePath()); notifySmall("Backup", "Finished."); }
        else    { logln(log, "BACKUP FAIL -> " + outZip.getAbsolutePath() + " (rc=" + rc + ")"); notifySmall("Backup", "Failed. See logs."); }
        return ok;
    }

    // ===== RESTORE =====
    private boolean doRestore(String restoreFile) {
        // Unlike backup, restore needs an explicit archive path. A null or blank path aborts
        // before any root command runs.
        File log = new File(getPublicLogsDir(), "backup-restore.log");

        String bb = BusyBoxLocator.detect();
        if (bb == null) { logln(log, "RESTORE: BusyBox not found (tar missing) → abort"); notifySmall("Restore", "BusyBox not found (KernelSU/Magisk)."); return false; }

        if (restoreFile == null || restoreFile.trim().isEmpty()) { logln(log, "RESTORE: No file path provided → abort"); notifySmall("Restore", "No backup selected."); return false; }

        String pkg = pickInstalledPackage();
        if (pkg == null) { logln(log, "RESTORE: WhatsApp not installed → abort"); notifySmall("Restore", "WhatsApp not found."); return false; }

        String dataDst = "/data/data/" + pkg;
        String inZipQ = shq(restoreFile);
        String dstQ   = shq(dataDst);

        // Clear app data, stop the app, extract the data entries ("./…") into its data dir and any
        // media entries ("sdcard/…") back under /, then restore ownership
        String RESTORE =
                "set -e; "
                        + "PATH=\"$PATH:" + PATH_EXT + "\"; "
                        + "pm clear " + pkg + " >/dev/null 2>&1 || true; "          // ⬅️ hard clear
                        + "am force-stop " + pkg + " || true; "
                        + "mkdir -p " + dstQ + "; "
                        + "cd " + dstQ + " && tar -xzf " + inZipQ + " .; "
                        + "m=$(tar -tzf " + inZipQ + " | grep -m1 '^sdcard/' || true); "
                        + "[ -z \"$m\" ] || tar -xzf " + inZipQ + " -C / \"$m\"; "
                        + "uid=$(cmd package resolve-uid " + pkg + " | awk '{print $NF}' || true); "
                        + "[ -n \"$uid\" ] && chown -R $uid:$uid " + dstQ + " || true; ";

        // pm clear runs first, so the extracted files replace the old data instead of merging with
        // it. The clear, stop and chown steps tolerate failure, while a failing tar ends the
        // script. The last field of the resolve-uid output is used as both owner and group.
        String CMD = buildSuCmd(RESTORE);

        int rc = sh(CMD);
        boolean ok = (rc == 0);
        if (ok) { logln(log, "RESTORE OK <- " + restoreFile); notifySmall("Restore", "Finished."); }
        else    { logln(log, "RESTORE FAIL <- " + restoreFile + " (rc=" + rc + ")"); notifySmall("Restore", "Failed. See logs."); }
        return ok;
    }

    // ===== Helpers =====
    private String buildSuCmd(String innerCmd) {
        // Probes su variants in order, each with a trivial true command, and uses the first that
        // exits 0; plain su -c is the fallback. The probes run again on every call, so one
        // pickInstalledPackage spawns up to eight probe processes.
        String CMD_INNER = "PATH=\"$PATH:" + PATH_EXT + "\"; " + innerCmd;
        if (trySu("su --mount-master -c true")) {
            return "su --mount-master -c " + shq(CMD_INNER);
        } else if (trySu("su -mm -c true")) {
            return "su -mm -c " + shq(CMD_INNER);
        } else if (trySu("su -M -c true")) {
            return "su -M -c " + shq(CMD_INNER);
        } else {
            return "su -c " + shq(CMD_INNER);
        }
    }
    private boolean trySu(String test) { try { return sh(test) == 0; } catch (Exception e) { return false; } }
    /**
     * Runs the string through sh -c, so its quoting and ; sequencing apply. Output is never read,
     * so only the exit code is observed.
     */
    private int sh(String fullCmd) { try { return Runtime.getRuntime().exec(new String[]{"sh","-c",fullCmd}).waitFor(); } catch (Exception e) { return 1; } }

    private void ensureChannel() {
        // Low importance means neither the ongoing notification nor the result notifications make
        // a sound.
        NotificationChannel ch = new NotificationChannel(CH_ID, getString(R.string.br_channel_name), NotificationManager.IMPORTANCE_LOW);
        ch.setDescription(getString(R.string.br_channel_desc));
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.createNotificationChannel(ch);
    }
    private void notifySmall(String title, String text) {
        Notification n = new NotificationCompat.Builder(this, CH_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title).setContentText(text)
                .setAutoCancel(true).build();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Each result uses the current millisecond as its ID, so successive results stack instead
        // of replacing one another.
        nm.notify((int) System.currentTimeMillis(), n);
    }
    private void sendStatus(String state) {
        try {
            Intent i = new Intent(ACTION_STATUS).putExtra(EXTRA_STATE, state);
            // Limiting the broadcast to this package keeps status inside the app. Any failure is
            // swallowed so that reporting never aborts the job.
            i.setPackage(getPackageName());
            sendBroadcast(i);
        } catch (Throwable ignored) {}
    }

    // Public dirs
    private static File getPublicBoostifyDir() {
        // If a normal mkdirs fails, the directory is created through su, escaping single quotes
        // the same way as shq. The File is returned whether or not either attempt worked.
        File dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File dir = new File(dl, "Boostify");
        if (!dir.exists() && !dir.mkdirs()) {
            try { Runtime.getRuntime().exec(new String[]{"sh","-c","su -c mkdir -p '"+dir.getAbsolutePath().replace("'", "'\"'\"'")+"'"}).waitFor(); } catch(Exception ignored){}
        }
        return dir;
    }
    private static File getPublicLogsDir() {
        // Calls getPublicBoostifyDir first, so both directory levels get the same su fallback.
        File dir = new File(getPublicBoostifyDir(), "logs");
        if (!dir.exists() && !dir.mkdirs()) {
            try { Runtime.getRuntime().exec(new String[]{"sh","-c","su -c mkdir -p '"+dir.getAbsolutePath().replace("'", "'\"'\"'")+"'"}).waitFor(); } catch(Exception ignored){}
        }
        return dir;
    }
    private void logln(File logFile, String s) {
        try {
            // Tries a plain append first and returns early when it succeeds.
            File parent = logFile.getParentFile(); if (parent != null && !parent.exists()) parent.mkdirs();
            try (FileWriter w = new FileWriter(logFile, true)) { w.write(s); w.write("\n"); }
            return;
        } catch (Exception ignored) {}
        // Fall back to appending through su when the file isn't writable directly
        try {
            // The path is quoted once for the inner shell, then the whole cat command is quoted
            // again for su, so quotes and spaces in the path survive both levels.
            String arg = "su -c " + shq("cat >> " + shq(logFile.getAbsolutePath()));
            Process p = Runtime.getRuntime().exec(new String[]{"sh","-c",arg});
            try (OutputStream os = p.getOutputStream()) {
                // Closing the stream sends end-of-file, which lets cat exit and waitFor return.
                os.write((s + "\n").getBytes(StandardCharsets.UTF_8));
            }
            p.waitFor();
        } catch (Exception ignored) {}
    }

    // Target pkg resolution
    private String pickInstalledPackage() {
        // A stored preference wins only when it is one of the two supported names. Anything else
        // falls back to probing.
        String sp = getSharedPreferences("br", MODE_PRIVATE).getString("br_pref_target_pkg", null);
        if (isValidPkg(sp)) return sp;

        boolean hasWA  = (sh(buildSuCmd("test -d /data/data/com.whatsapp"))  == 0);
        boolean hasW4B = (sh(buildSuCmd("test -d /data/data/com.whatsapp.w4b")) == 0);
        if (hasWA && !hasW4B) return "com.whatsapp";
        if (!hasWA && hasW4B) return "com.whatsapp.w4b";
        // When both data directories exist, the first package name is chosen.
        if (hasWA || hasW4B) return "com.whatsapp";
        return null;
    }
    private static boolean isValidPkg(String p) {
        return "com.whatsapp".equals(p) || "com.whatsapp.w4b".equals(p);
    }
    private String detectMediaDir() {
        String p1 = "/sdcard/WhatsApp/Media";
        String p2 = "/sdcard/WhatsApp Business/Media";
        // Both folders are checked as root through buildSuCmd, and the first one found wins.
        if (sh(buildSuCmd("test -d " + shq(p1))) == 0) return p1;
        if (sh(buildSuCmd("test -d " + shq(p2))) == 0) return p2;
        return null;
    }
    /**
     * Wraps the string in single quotes and turns each ' into '"'"' (close, quoted quote, reopen);
     * null becomes ''. Example: it's becomes 'it'"'"'s'.
     */
    private static String shq(String s){ return "'" + (s==null? "" : s.replace("'", "'\"'\"'")) + "'"; }
}
