/*
 * Builds a settings screen for making, listing, restoring, renaming, deleting and sharing backup
 * archives kept in the backups directory. Backup and restore are handed to BackupRestoreService
 * through intents. The service's status broadcasts come back through statusReceiver, which drives
 * a progress row in the Controls category and reloads the list when an operation ends. loadBackups
 * rebuilds the backups category from a fresh directory listing; it runs on create, on resume,
 * after each file action and when a FileObserver on the directory fires. Root shell calls through
 * suRun serve as a fallback for file operations and feed the environment status row, which is
 * filled on a worker thread and posted back to the UI thread.
 */
package com.dornelor.boostify.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.FileObserver;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.TwoStatePreference;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dornelor.boostify.App;
import com.dornelor.boostify.R;
import com.dornelor.boostify.backup.BackupNaming;
import com.dornelor.boostify.services.BackupRestoreService;
import com.dornelor.boostify.shell.BusyBoxLocator;
import com.dornelor.boostify.ui.fragments.base.BasePreferenceFragment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The preference fields start as null and are set in onCreatePreferences, so the helpers below
 * check them for null before use; the receiver and the directory observer are active only between
 * onStart and onStop.
 */
public class BackupRestoreFragment extends BasePreferenceFragment {

    /**
     * Request code sent with the notification permission request; after granting, the user has to
     * tap Backup again because startBackupNow returns without starting anything.
     */
    private static final int REQ_POST_NOTIFS = 1001;

    // Package targeting
    private static final String KEY_TARGET_PKG  = "pref_target_package";

    // Environment status and BusyBox re-detect
    private static final String KEY_ENV_CAT     = "env_category";
    /**
     * These two rows are built in code rather than XML and are placed in the injected Environment
     * category.
     */
    private static final String KEY_ENV         = "env_status";
    private static final String KEY_REDETECT    = "pref_redetect_busybox";

    // Restore mode toggle
    private TwoStatePreference  restoreModePref;

    // Menu items
    private static final String KEY_BACKUP_NOW  = "pref_backup_now";
    private static final String KEY_PROGRESS    = "pref_progress"; // ProgressPreference

    // Include media pref key
    private static final String KEY_INCLUDE_MEDIA = "pref_include_media";
    /**
     * May be null if the XML lacks the key; startBackupNow then sends include_media as false.
     */
    private CheckBoxPreference includeMediaPref;

    // Delete all backups button key/pref
    private static final String KEY_DELETE_ALL = "pref_delete_all_backups";
    /**
     * Kept across reloads: loadBackups empties the category with removeAll and then adds this same
     * object back, so the icon and key are set only once.
     */
    private Preference deleteAllPref;

    // Category keys
    private static final String KEY_CAT_BACKUPS  = "cat_backups";
    private static final String KEY_CAT_CONTROLS = "cat_controls";

    private Preference envPref;
    private Preference reDetectPref;
    private Preference backupNowPref;
    /**
     * When this is null, loadBackups returns without doing anything, so no list is ever shown.
     */
    private PreferenceCategory backupsCat;
    /**
     * Found in XML or created in onCreatePreferences; both the target package row and the progress
     * row are added to it.
     */
    private PreferenceCategory controlsCat;
    /**
     * Non-null only while a progress row is on screen; hideProgress sets it back to null, so the
     * next showProgress builds a new row with an empty summary.
     */
    private ProgressPreference progressPref;
    private Preference targetPkgPref;
    /**
     * At most one observer is active, because startWatchingBackupsDir stops the previous one
     * before creating another.
     */
    private FileObserver observer;

    // Duplicate-hiding targets (from other categories)
    private static final String[] LEGACY_INSTALL_KEYS = new String[]{ "install_helper", "install_tools", "busybox_install" };

    // Restore mode toggle key
    private static final String KEY_RESTORE_MODE = "pref_restore_mode";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The XML has to be loaded first, because every findPreference call below searches the
        // hierarchy it creates.
        setPreferencesFromResource(R.xml.fragment_backup_restore, rootKey);
        setDisplayHomeAsUpEnabled(true);

        // Media toggle (from XML)
        includeMediaPref = findPreference(KEY_INCLUDE_MEDIA);

        // Backup Now action (support key/title)
        backupNowPref = findPreference(KEY_BACKUP_NOW);
        if (backupNowPref == null) {
            backupNowPref = findPreferenceByTitle(getString(R.string.br_backup_now_title));
        }
        if (backupNowPref != null) {
            // Returning true marks the click as handled.
            backupNowPref.setOnPreferenceClickListener(p -> { startBackupNow(); return true; });
        }

        // Restore mode toggle (two-state switch)
        restoreModePref = findPreference(KEY_RESTORE_MODE);   // ← needed by click handler

        // Looked up before loadBackups runs at the end of this method, which depends on it.
        backupsCat  = findPreference(KEY_CAT_BACKUPS);
        controlsCat = findPreference(KEY_CAT_CONTROLS);

        // Target package selector
        setupTargetPackagePref();

        // Inject Environment category + BB-redetect entries
        PreferenceScreen screen = getPreferenceScreen();
        // The category is added to the screen before its rows, because the rows get their context
        // and ordering from the category they join.
        PreferenceCategory cat = new PreferenceCategory(screen.getContext());
        cat.setKey(KEY_ENV_CAT);
        cat.setTitle("Environment");
        // -1000 puts this category above everything loaded from XML (ordered from 0). The status row
        // uses -999 to come first inside it. Preference.compareTo subtracts orders, so they stay small.
        cat.setOrder(-1000);
        screen.addPreference(cat);

        envPref = new Preference(screen.getContext());
        envPref.setKey(KEY_ENV);
        envPref.setTitle("System status");
        // A status line only; its summary is replaced by refreshEnvironmentRow.
        envPref.setSelectable(false);
        envPref.setSummary("Checking…");
        envPref.setOrder(-999);
        cat.addPreference(envPref);

        reDetectPref = new Preference(screen.getContext());
        reDetectPref.setKey(KEY_REDETECT);
        reDetectPref.setTitle("Re-detect BusyBox");
        reDetectPref.setSummary("Find BusyBox provided by KernelSU/Magisk and refresh status");
        reDetectPref.setOnPreferenceClickListener(p -> {
            // detect runs on the main thread here; only the status refresh that follows is moved
            // to a worker thread.
            String found = BusyBoxLocator.detect();
            Toast.makeText(requireContext(),
                    found != null ? ("BusyBox found at:\n" + found) : "BusyBox not found (via root PATH)",
                    Toast.LENGTH_LONG).show();
            // Refreshes all three status lines, not only the BusyBox one, so a root change shows
            // up as well.
            refreshEnvironmentRow();
            return true;
        });
        cat.addPreference(reDetectPref);

        // Ensure Controls category exists so progress preference can anchor
        if (controlsCat == null) {
            // Created only when the XML has no category with this key; it is added at the default
            // order, so it follows the XML content.
            controlsCat = new PreferenceCategory(screen.getContext());
            controlsCat.setKey(KEY_CAT_CONTROLS);
            controlsCat.setTitle("Controls");
            screen.addPreference(controlsCat);
        }

        // Hide any legacy “Install/Update/Helper” entries from other categories.
        hideLegacyInstallerDuplicates();

        // Populate backups list
        loadBackups();
    }

    // ===== Broadcasts =====
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context ctx, Intent intent) {
            // Drops null intents and any action other than the status action, even though the
            // filter registered in onStart already limits it to that action.
            if (intent == null || !"com.dornelor.boostify.BR_STATUS".equals(intent.getAction())) return;

            String state = intent.getStringExtra("state");
            // A switch on a null String throws a NullPointerException, so a missing state is
            // turned into an empty string, which falls through to default.
            if (state == null) state = "";

            // Runs for every state before the switch. A finish or error intent that carries
            // progress extras briefly updates the row before it is removed.
            boolean updated = updateProgressFromIntent(intent, state);

            switch (state) {
                case "start_backup":
                case "start_restore":
                case "start_delete_all":
                    // A start intent with no progress extras or message still shows the row; if it
                    // had them, updateProgressFromIntent has already shown it.
                    if (!updated) showProgress(state);
                    break;

                case "finish_backup":
                case "finish_restore":
                case "finish_delete_all":
                    hideProgress();
                    // The list is reloaded because the directory contents may have changed.
                    loadBackups(); // New backup appears / restore done / all deleted
                    break;

                default:
                    // Any state beginning with error_ removes the row and shows a toast; the list
                    // is not reloaded in that case.
                    if (state != null && state.startsWith("error_")) {
                        hideProgress();
                        Toast.makeText(requireContext(), "Operation failed. Check logs.", Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    };

    @Override public void onStart() {
        super.onStart();
        // Android 13+ requires an explicit export flag for runtime-registered receivers
        IntentFilter f = new IntentFilter("com.dornelor.boostify.BR_STATUS");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Paired with the unregister in onStop, so the row only reacts while the screen is
            // started.
            requireContext().registerReceiver(statusReceiver, f, Context.RECEIVER_EXPORTED);
        } else {
            requireContext().registerReceiver(statusReceiver, f);
        }
        startWatchingBackupsDir();
    }

    @Override public void onStop() {
        super.onStop();
        // unregisterReceiver throws if the receiver is not registered, so any failure is ignored.
        try { requireContext().unregisterReceiver(statusReceiver); } catch (Throwable ignore) {}
        stopWatchingBackupsDir();
    }

    @Override public void onResume() {
        super.onResume();
        // refreshEnvironmentRow waits for its su processes on a worker thread.
        ensureStorageAccessThenLoadBackups();
        // Starts a new worker thread on each resume; the re-detect click also starts one.
        refreshEnvironmentRow();
        // Runs whether or not storage access is granted; without it the listing usually comes back
        // empty or null and the placeholder row is shown.
        loadBackups();
    }

    private void startBackupNow() {
        // Request POST_NOTIFICATIONS if not allowed yet
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The runtime check applies only from API 33, which is when POST_NOTIFICATIONS became
            // a runtime permission.
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                this.requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, REQ_POST_NOTIFS);
                Toast.makeText(requireContext(), "Please allow notifications and tap Backup again.", Toast.LENGTH_LONG).show();
                return;
            }
        }

        boolean includeMedia = (includeMediaPref != null && includeMediaPref.isChecked());
        // Read from the "br" preferences file. Null means no package has been saved yet, and then
        // no target extra is sent.
        String targetPkg = getSavedTargetPkg(); // respect selected pkg

        Intent i = new Intent(requireContext(), BackupRestoreService.class)
                .setAction("com.dornelor.boostify.BACKUP")
                .putExtra("include_media", includeMedia);

        if (targetPkg != null) {
            i.putExtra("com.dornelor.boostify.EXTRA_TARGET_PACKAGE", targetPkg);
        }

        // Shown before the service starts so the row appears at once; the service's start_backup
        // broadcast then finds progressPref already set and reuses it.
        showProgress("start_backup");
        // startForegroundService needs API 26 or higher.
        requireContext().startForegroundService(i);
        Toast.makeText(requireContext(), getString(R.string.br_backup_now_title), Toast.LENGTH_SHORT).show();
    }

    // ===== Backups List =====
    private void loadBackups() {
        // A reload posted from a worker or the folder watcher may run after the screen has gone.
        if (backupsCat == null || !isAdded()) return;
        // Every row is dropped, including the delete-all row, which is re-added below only when
        // files exist.
        backupsCat.removeAll();

        File dir = getBackupsDir();
        boolean isOriginal = App.isOriginalPackage();
        // With the original package, every name beginning with Boostify- matches, which also
        // covers names beginning with Boostify-business; the other package lists only the
        // Boostify-business names.
        String prefix = isOriginal ? "Boostify-" : "Boostify-business";
        // files is null when the directory is missing, is not a directory, or cannot be listed,
        // because listFiles returns null on an I/O error.
        File[] files = (dir != null && dir.isDirectory())
                ? dir.listFiles(f -> f.isFile()
                && f.getName().startsWith(prefix)
                && f.getName().endsWith(".tar.gz"))
                : null;

        // Add "Delete all backups" button if there are any backups
        if (files != null && files.length > 0) {
            // Calculate total size
            long totalSize = 0;
            for (File f : files) {
                // Example: archives of 1 MB and 2.5 MB add up to 3.5 MB, which Formatter then
                // shows in localized units.
                totalSize += f.length();
            }

            // Create delete all button (reuse if exists)
            if (deleteAllPref == null) {
                deleteAllPref = new Preference(backupsCat.getContext());
                deleteAllPref.setKey(KEY_DELETE_ALL);
                deleteAllPref.setIcon(R.drawable.wz_delete);
            }
            // Bound on every load, so it acts on the files listed now.
            deleteAllPref.setOnPreferenceClickListener(p -> {
                confirmDeleteAll(files);
                return true;
            });

            deleteAllPref.setTitle("Delete all backups");
            // The summary shows the file count and the combined size, separated by a bullet.
            deleteAllPref.setSummary(files.length + " files • " +
                    Formatter.formatFileSize(requireContext(), totalSize));
            deleteAllPref.setOrder(-1000); // Top of list
            backupsCat.addPreference(deleteAllPref);
        }

        // An empty or unreadable directory gets one non-selectable placeholder row and no
        // delete-all row.
        if (files == null || files.length == 0) {
            Preference p = new Preference(backupsCat.getContext());
            p.setSelectable(false);
            p.setSummary(getString(R.string.br_no_backups));
            backupsCat.addPreference(p);
            return;
        }

        // Newest first, by lastModified in descending order. Rows added afterwards keep this order
        // in the category.
        Arrays.sort(files, (a,b) -> Long.compare(b.lastModified(), a.lastModified()));
        // Created once per load: medium date style with short time style in the device locale.
        final DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());

        // f is captured by the click listener, so each row restores its own file.
        for (File f : files) {
            // Use our subclass so we can attach a long-press on the row view
            BackupFilePreference item = new BackupFilePreference(backupsCat.getContext(), f);
            item.setTitle(f.getName());
            String size = Formatter.formatFileSize(requireContext(), f.length());
            String when = df.format(new Date(f.lastModified()));
            item.setSummary(when + " • " + size);
            item.setIcon(R.drawable.wz_backup);

            item.setOnPreferenceClickListener(p -> {
                // A restore happens only when the toggle exists and is on; otherwise the click
                // just shows a toast with the toggle's summary text.
                boolean restoreMode = (restoreModePref != null && restoreModePref.isChecked());
                if (restoreMode) {
                    confirmRestore(f);
                } else {
                    Toast.makeText(requireContext(),
                            getString(R.string.br_restore_mode_summary), // points to re-enabling mode
                            Toast.LENGTH_SHORT).show();
                }
                return true;
            });

            backupsCat.addPreference(item);
        }
    }

    // ===== Interactions =====
    private void confirmDeleteAll(File[] files) {
        // The size is recomputed from the same array when the dialog opens, so it matches what
        // will be deleted.
        long totalSize = 0;
        for (File f : files) {
            totalSize += f.length();
        }

        String sizeStr = Formatter.formatFileSize(requireContext(), totalSize);
        // Singular when there is one file: 1 gives "1 backup", 3 gives "3 backups".
        String msg = "This will permanently delete " + files.length +
                " backup" + (files.length == 1 ? "" : "s") +
                " (total " + sizeStr + ").\n\nContinue?";

        new AlertDialog.Builder(requireContext())
                .setTitle("Delete all backups?")
                .setMessage(msg)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton("Delete", (d, w) -> deleteAllBackups(files))
                .show();
    }

    private void deleteAllBackups(File[] files) {
        // The row is shown locally with a delete state, which gives the Deleting… title. This path
        // sends no broadcast, so the row is hidden on the UI thread below.
        showProgress("start_delete_all");

        // Taken now: the thread may end after the user has left the screen.
        final Activity act = requireActivity();
        // Deletion runs off the main thread because the su fallback waits for a process.
        new Thread(() -> {
            int deleted = 0;
            // total counts every entry in the array, including skipped ones, so the toast can
            // read, for example, 2 / 3 when one name did not match.
            int total = files.length;

            for (File f : files) {
                // Only names beginning with Boostify- and ending in .tar.gz are touched, whatever
                // else is in the array.
                if (!f.getName().startsWith("Boostify-") ||
                        !f.getName().endsWith(".tar.gz")) {
                    continue;
                }

                boolean ok = f.delete();
                if (!ok) {
                    // When a plain delete fails, for example on a file owned by another user, rm
                    // -f is tried as root. The path is quoted with shq so that spaces and quotes
                    // survive the shell.
                    ok = suRun("rm -f " + shq(f.getAbsolutePath())) == 0;
                }
                if (ok) deleted++;
            }

            // Copied into an effectively final local so the UI-thread lambda can capture it.
            final int finalDeleted = deleted;

            act.runOnUiThread(() -> {
                hideProgress();
                Toast.makeText(act,
                        "Deleted " + finalDeleted + " / " + total + " backups.",
                        Toast.LENGTH_LONG).show();
                // loadBackups returns early if the fragment is no longer added, so this is
                // harmless after the user has left.
                loadBackups(); // Reload list
            });
        }).start();
    }

    // For when user long-press opens action-sheet on items
    private void showFileActions(File file) {
        // The dialog's which index points into this list, because the adapter is built over the
        // same list in the same order.
        final List<ActionItem> items = Arrays.asList(
                new ActionItem("Rename", R.drawable.wz_edit, () -> promptRename(file)),
                new ActionItem("Delete", R.drawable.wz_delete, () -> confirmDelete(file)),
                new ActionItem("Share",  R.drawable.wz_share,  () -> shareBackup(file))
        );
        // Each row shows the item's icon and title through ActionAdapter.getView.
        ActionAdapter adapter = new ActionAdapter(requireContext(), items);
        new AlertDialog.Builder(requireContext())
                .setTitle(file.getName())
                .setAdapter(adapter, (d, which) -> items.get(which).action.run())
                .show();
    }

    // Action-sheet item: rename
    private void promptRename(File file) {
        // Single-line text input, prefilled with the current name; the whole name is selected so
        // typing replaces it.
        EditText input = new EditText(requireContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(true);
        input.setText(file.getName());
        input.setSelection(0, file.getName().length());

        new AlertDialog.Builder(requireContext())
                .setTitle("Rename backup")
                .setView(input)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton("Rename", (d, w) -> {
                    // Surrounding whitespace is trimmed, so a name made only of spaces counts as
                    // empty and is rejected.
                    String newName = input.getText() != null ? input.getText().toString().trim() : "";
                    if (TextUtils.isEmpty(newName)) { Toast.makeText(requireContext(), "Name cannot be empty.", Toast.LENGTH_SHORT).show(); return; }
                    // Ensure expected extension
                    if (!newName.endsWith(".tar.gz")) {
                        // The extension is completed: "mine" becomes "mine.tar.gz" and "mine.tar"
                        // becomes "mine.tar.gz". loadBackups lists only names with the prefix, so
                        // a new name without it drops out of the list.
                        if (newName.endsWith(".tar")) newName += ".gz";
                        else newName += ".tar.gz";
                    }
                    File parent = file.getParentFile();
                    if (parent == null) { Toast.makeText(requireContext(), "Rename failed.", Toast.LENGTH_SHORT).show(); return; }
                    File dest = new File(parent, newName);
                    // Checked before renaming so that an existing archive is never replaced.
                    if (dest.exists()) {
                        Toast.makeText(requireContext(), "A file with that name already exists.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    boolean ok = file.renameTo(dest);
                    if (!ok) {
                        // When renameTo fails, mv is tried as root, with both paths quoted through
                        // shq.
                        int rc = suRun("mv " + shq(file.getAbsolutePath()) + " " + shq(dest.getAbsolutePath()));
                        ok = (rc == 0);
                    }
                    Toast.makeText(requireContext(), ok ? "Renamed." : "Rename failed.", Toast.LENGTH_SHORT).show();
                    // Reloaded even after a failure, so the list reflects whatever is now on disk.
                    loadBackups();
                })
                .show();
    }

    // Action-sheet item: delete
    private void confirmDelete(File file) {
        new AlertDialog.Builder(requireContext())
                .setTitle("Delete backup?")
                .setMessage("This will permanently remove:\n\n" + file.getName())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton("Delete", (d,w) -> {
                    // Same order as the bulk delete: a plain File.delete first, then rm -f as
                    // root. Here both run on the main thread, inside the dialog callback.
                    boolean ok = file.delete();
                    if (!ok) {
                        int rc = suRun("rm -f " + shq(file.getAbsolutePath()));
                        ok = (rc == 0);
                    }
                    Toast.makeText(requireContext(), ok ? "Deleted." : "Delete failed.", Toast.LENGTH_SHORT).show();
                    // The FileObserver may also trigger a reload for the same deletion;
                    // loadBackups rebuilds from scratch, so a second call only repeats the work.
                    loadBackups();
                })
                .show();
    }

    private void confirmRestore(File file) {
        String name = file.getName();
        // Restoring overwrites the target app's data, so it always goes through this confirmation
        // first.
        new AlertDialog.Builder(requireContext())
                .setTitle("Restore backup?")
                .setMessage("This will overwrite WhatsApp data with:\n\n" + name
                        + "\n\nRecommended:\n• Close WhatsApp before restore\n• Ensure you have a fresh backup\n\nContinue?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton("Restore", (d,w) -> startRestore(file))
                .show();
    }

    private void startRestore(File file) {
        // Only the absolute path is passed; the service is expected to open the file itself. The
        // target package is not added here.
        Intent i = new Intent(requireContext(), BackupRestoreService.class)
                .setAction("com.dornelor.boostify.RESTORE")
                .putExtra("restore_file_path", file.getAbsolutePath());

        // The progress row is shown before the service starts, as in startBackupNow.
        showProgress("start_restore");
        requireContext().startForegroundService(i);
        Toast.makeText(requireContext(), "Restoring: " + file.getName(), Toast.LENGTH_SHORT).show();
    }

    private void shareBackup(File file) {
        try {
            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File root = new File(downloads, "Boostify");
            // Canonical paths resolve symlinks and ".." segments, so a path that only seems to be
            // under the share root is caught.
            String canon = file.getCanonicalPath();
            // A separator is appended so that a sibling such as Download/Boostify2 does not pass
            // the prefix test.
            String rootCanon = root.getCanonicalPath() + File.separator;
            if (!canon.startsWith(rootCanon)) {
                // Thrown on purpose so that it reaches the catch below, which explains the
                // FileProvider root. FileProvider.getUriForFile also throws
                // IllegalArgumentException for paths outside its configured roots.
                throw new IllegalArgumentException("File is not under Download/Boostify.\nPath: " + canon + "\nExpected: " + rootCanon);
            }

            // This authority has to match the provider declared for this package, or getUriForFile
            // fails.
            String authority = requireContext().getPackageName() + ".fileprovider";
            Uri uri = FileProvider.getUriForFile(requireContext(), authority, file);

            String mime = guessMime(file.getName());
            Intent share = new Intent(Intent.ACTION_SEND)
                    .setType(mime)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Ensure chooser apps can actually read the content:
            share.setClipData(ClipData.newUri(requireContext().getContentResolver(), file.getName(), uri));
            // Read permission is granted to each app that can handle the intent, on top of the
            // flag and the ClipData, so that the chosen target can open the URI.
            List<ResolveInfo> resInfoList = requireContext().getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo ri : resInfoList) {
                requireContext().grantUriPermission(ri.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            // The chooser wraps the intent, so the user picks the target app.
            startActivity(Intent.createChooser(share, "Share backup"));
        } catch (IllegalArgumentException iae) {
            // This catch handles both the root check above and FileProvider's own path rejection.
            new AlertDialog.Builder(requireContext())
                    .setTitle("Share path not allowed")
                    .setMessage("Not inside FileProvider root.\n\n" + iae.getMessage() +
                            "\n\nEnsure xml/file_paths.xml contains:\n<external-path path=\"Download/Boostify/\" />")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } catch (Exception e) {
            // Any other failure, such as an IOException from getCanonicalPath, ends up here.
            new AlertDialog.Builder(requireContext())
                    .setTitle("Share failed")
                    .setMessage("Could not create a share URI (" + requireContext().getPackageName() + ".fileprovider)" +
                            "\n\nDetails: " + e.getMessage())
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }

    private String guessMime(String name) {
        // Lowercasing with Locale.US keeps the check independent of the device locale: "X.TGZ"
        // gives application/gzip.
        String n = name.toLowerCase(Locale.US);
        if (n.endsWith(".tar.gz") || n.endsWith(".tgz")) return "application/gzip";
        if (n.endsWith(".tar")) return "application/x-tar";
        return "application/octet-stream";
    }

    // ===== Target package selection =====
    private boolean isInstalled(String pkg) {
        // getPackageInfo throws when the package is not found, so absence and any other failure
        // both return false.
        try { return requireContext().getPackageManager().getPackageInfo(pkg, 0) != null; }
        catch (Exception e) { return false; }
    }

    private void saveTargetPkg(String pkg) {
        // Stored in a private "br" file, separate from the default preferences. startBackupNow
        // reads this value.
        requireContext().getSharedPreferences("br", Context.MODE_PRIVATE)
                .edit().putString("br_pref_target_pkg", pkg).apply();
    }
    private String getSavedTargetPkg() {
        return requireContext().getSharedPreferences("br", Context.MODE_PRIVATE)
                .getString("br_pref_target_pkg", null);
    }

    private CharSequence redText(CharSequence s){
        SpannableString sp = new SpannableString(s);
        // The red color span covers the whole text.
        sp.setSpan(new ForegroundColorSpan(Color.RED), 0, sp.length(), 0);
        return sp;
    }

    private void setupTargetPackagePref() {
        boolean isBusinessFlavor  = !App.isOriginalPackage();
        boolean hasWA  = isInstalled("com.whatsapp");
        boolean hasW4B = isInstalled("com.whatsapp.w4b");

        // Returns without adding a row when there is no Controls category.
        if (controlsCat == null) return;

        Preference existing = controlsCat.findPreference(KEY_TARGET_PKG);
        // Any earlier row with this key is removed first, so the screen never has two target rows.
        if (existing != null) controlsCat.removePreference(existing);

        // For the business flavour, only the business package is considered, whether or not the
        // standard one is installed.
        if (isBusinessFlavor) {
            if (hasW4B) {
                // Saved automatically because there is only one choice; the row is informational
                // and cannot be tapped.
                saveTargetPkg("com.whatsapp.w4b");
                Preference p = new Preference(controlsCat.getContext());
                p.setKey(KEY_TARGET_PKG);
                p.setTitle("Target package");
                p.setSummary("WhatsApp Business (com.whatsapp.w4b)");
                p.setSelectable(false);
                controlsCat.addPreference(p);
            } else {
                // Nothing is saved here, so a value saved earlier stays in the "br" file and
                // startBackupNow still sends it.
                Preference p = new Preference(controlsCat.getContext());
                p.setKey(KEY_TARGET_PKG);
                p.setTitle("Target package");
                p.setSummary(redText("❌ WhatsApp Business is NOT installed"));
                p.setSelectable(false);
                controlsCat.addPreference(p);
            }
            return;
        }

        // Standard flavour, only the standard package installed: that package is saved and shown
        // as fixed.
        if (hasWA && !hasW4B) {
            saveTargetPkg("com.whatsapp");
            Preference p = new Preference(controlsCat.getContext());
            p.setKey(KEY_TARGET_PKG);
            p.setTitle("Target package");
            p.setSummary("WhatsApp (com.whatsapp)");
            p.setSelectable(false);
            controlsCat.addPreference(p);
            return;
        }

        // Standard flavour, only the business package installed: the business package is saved and
        // shown as fixed.
        if (!hasWA && hasW4B) {
            saveTargetPkg("com.whatsapp.w4b");
            Preference p = new Preference(controlsCat.getContext());
            p.setKey(KEY_TARGET_PKG);
            p.setTitle("Target package");
            p.setSummary("WhatsApp Business (com.whatsapp.w4b)");
            p.setSelectable(false);
            controlsCat.addPreference(p);
            return;
        }

        // Both packages are installed, so the user chooses from a list.
        if (hasWA && hasW4B) {
            ListPreference lp = new ListPreference(controlsCat.getContext());
            lp.setKey(KEY_TARGET_PKG);
            lp.setTitle("Target package");
            lp.setEntries(new CharSequence[]{ "WhatsApp", "WhatsApp Business" });
            lp.setEntryValues(new CharSequence[]{ "com.whatsapp", "com.whatsapp.w4b" });

            String saved = getSavedTargetPkg();
            // A missing or unknown saved value is shown as the standard package. That fallback
            // only sets the displayed choice and is not written to the "br" file.
            if (saved == null || (!"com.whatsapp".equals(saved) && !"com.whatsapp.w4b".equals(saved))) {
                saved = "com.whatsapp";
            }
            lp.setValue(saved);
            // The summary is computed from the current value each time, so it follows the user's
            // choice.
            lp.setSummaryProvider(pref -> {
                String v = ((ListPreference) pref).getValue();
                return "Using " + ("com.whatsapp.w4b".equals(v) ? "WhatsApp Business" : "WhatsApp");
            });
            lp.setOnPreferenceChangeListener((pref, newVal) -> {
                String v = String.valueOf(newVal);
                // Writes the choice to the "br" file that startBackupNow reads. Returning true
                // lets the list store the new value.
                saveTargetPkg(v);
                return true;
            });
            controlsCat.addPreference(lp);
            return;
        }

        // Neither WhatsApp nor Business is installed
        Preference p = new Preference(controlsCat.getContext());
        // Neither package is installed: a red warning row, and as in the business case nothing is
        // saved.
        p.setKey(KEY_TARGET_PKG);
        p.setTitle("Target package");
        p.setSummary(redText("❌ Neither WhatsApp nor Business is installed"));
        p.setSelectable(false);
        controlsCat.addPreference(p);
    }

    // ===== Helpers =====
    private void ensureStorageAccessThenLoadBackups() {
        // Checked on every resume, so the dialog keeps coming back until access is granted.
        if (App.hasExternalAccess(requireContext())) {
            loadBackups();
        } else {
            // Allowing access hands off to App.promptForExternalAccess; cancelling just closes the
            // dialog.
            new MaterialAlertDialogBuilder(requireContext())
                    .setTitle(R.string.storage_permission)
                    .setMessage(R.string.permission_storage)
                    .setPositiveButton(R.string.allow, (d, w) -> App.promptForExternalAccess(requireActivity()))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    /** Update ProgressPreference from any of the supported extras or stage strings. */
    private boolean updateProgressFromIntent(Intent intent, String state) {
        // -1 means no percentage. The first source found wins, checked in order: progress,
        // percent, pct, a progress_N state, then bytes/total.
        int p = -1;

        if (intent.hasExtra("progress")) p = intent.getIntExtra("progress", -1);
        else if (intent.hasExtra("percent"))  p = intent.getIntExtra("percent", -1);
        else if (intent.hasExtra("pct"))      p = intent.getIntExtra("pct", -1);
        else if (!TextUtils.isEmpty(state) && state.startsWith("progress_")) {
            // For state "progress_42", p becomes 42. Text that cannot be parsed leaves p at -1.
            try { p = Integer.parseInt(state.substring("progress_".length())); }
            catch (Throwable ignore) {}
        } else {
            long bytes = intent.getLongExtra("bytes", -1L);
            long total = intent.getLongExtra("total", -1L);
            // Example: bytes 512 and total 2048 give 25. Values above total are capped, so 3000 of
            // 2048 gives 100 rather than 146.
            if (bytes >= 0 && total > 0) p = (int) Math.min(100, Math.round(bytes * 100.0 / total));
        }

        // The summary text is taken from message, then stage, then note.
        String msg = intent.getStringExtra("message");
        if (msg == null) msg = intent.getStringExtra("stage");
        if (msg == null) msg = intent.getStringExtra("note");

        // With neither a percentage nor a text there is nothing to show, and false lets the caller
        // decide whether to show the row.
        if (p < 0 && msg == null) return false;

        // Creates the row if needed and sets its title. A state like progress_42 contains none of
        // the keywords, so it gets the Working… title.
        showProgress(state == null ? "" : state);
        // The percentage is added when known: message "Packing" with p 25 gives "Packing (25%)".
        if (msg != null) progressPref.setSummary(msg + (p >= 0 ? " (" + p + "%)" : ""));
        if (p >= 0) {
            progressPref.setDeterminate(true);
            progressPref.setProgress(p);
        }
        // true tells statusReceiver that the row has already been shown for this intent.
        return true;
    }

    private void showProgress(String state) {
        // Nothing is shown until a Controls category exists.
        if (controlsCat == null) return;
        if (progressPref == null) {
            progressPref = new ProgressPreference(controlsCat.getContext());
            // The constructor gives the row order -100, which puts it above the rows in the same
            // category that are ordered from 0.
            controlsCat.addPreference(progressPref);
        }
        // The title comes from a keyword in the state string. A default summary is set only while
        // the summary is empty, so a message set earlier is kept.
        if (state.contains("backup")) {
            progressPref.setTitle("Backing up…");
            if (TextUtils.isEmpty(progressPref.getSummary()))
                progressPref.setSummary("Creating archive in Download/Boostify");
        } else if (state.contains("restore")) {
            progressPref.setTitle("Restoring…");
            if (TextUtils.isEmpty(progressPref.getSummary()))
                progressPref.setSummary("Applying backup to WhatsApp data");
        } else if (state.contains("delete")) {
            progressPref.setTitle("Deleting…");
            if (TextUtils.isEmpty(progressPref.getSummary()))
                progressPref.setSummary("Removing backup files");
        } else {
            progressPref.setTitle("Working…");
            if (TextUtils.isEmpty(progressPref.getSummary()))
                progressPref.setSummary("Running backup/restore");
        }
    }
    private void hideProgress() {
        // The field is cleared whether or not a row was removed, so the next showProgress always
        // builds a fresh row.
        if (controlsCat != null && progressPref != null) controlsCat.removePreference(progressPref);
        progressPref = null;
    }

    private void startWatchingBackupsDir() {
        File dir = getBackupsDir();
        // Without a directory there is nothing to watch.
        if (dir == null) return;
        stopWatchingBackupsDir();

        // Covers files finished writing, created, deleted or moved in or out, so renames made
        // outside the screen are noticed too.
        observer = new FileObserver(dir.getAbsolutePath(),
                FileObserver.CLOSE_WRITE | FileObserver.CREATE | FileObserver.DELETE | FileObserver.MOVED_FROM | FileObserver.MOVED_TO) {
            // FileObserver delivers events on its own thread, and path is the bare file name
            // relative to the watched directory.
            @Override public void onEvent(int event, @Nullable String path) {
                if (path == null) return;
                // Only names beginning with Boostify- and ending in .tar.gz trigger a reload; the
                // list is then rebuilt on the UI thread.
                if (path.endsWith(".tar.gz") && path.startsWith("Boostify-")) {
                    requireActivity().runOnUiThread(BackupRestoreFragment.this::loadBackups);
                }
            }
        };
        // Failures to start watching are ignored; the list is then updated only by onResume and by
        // the actions on this screen.
        try { observer.startWatching(); } catch (Throwable ignore) {}
    }
    private void stopWatchingBackupsDir() {
        // The field is cleared so that a later start does not try to stop an observer twice.
        if (observer != null) { try { observer.stopWatching(); } catch (Throwable ignore) {} observer = null; }
    }

    private File getPublicBoostifyDir() {
        File dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return new File(dl, "Boostify");
    }

    // Current backups directory
    private File getBackupsDir() {
        // The location comes from BackupNaming; loadBackups and startWatchingBackupsDir both allow
        // it to be null.
        return BackupNaming.getBackupsDir(requireContext());
    }

    // ===== Environment status refresher =====
    private void refreshEnvironmentRow() {
        // Returns when the status row was never created.
        if (envPref == null) return;

        // su is waited on off the main thread; the rows are set back on it.
        final Activity act = requireActivity();
        new Thread(() -> {
            // Running id through su only checks that a root shell starts and exits with 0.
            boolean rootOk = suOk("id");
            String bb = BusyBoxLocator.detect();
            boolean bbOk = (bb != null);
            // Checked only when BusyBox was found. It passes if the applet list contains an exact
            // "tar" line or if running tar --help succeeds; the BusyBox path is single-quoted for
            // the shell.
            boolean tarApplet = bbOk && suOk("'" + bb + "' --list | grep -q '^tar$' || '" + bb + "' tar --help >/dev/null 2>&1");

            // Uses the device's preferred ABI, the first entry of SUPPORTED_ABIS, and falls back
            // to CPU_ABI when that array is empty.
            String abi = (Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0)
                    ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;

            StringBuilder sb = new StringBuilder();
            sb.append("Root: ").append(rootOk ? "OK" : "NOT AVAILABLE").append('\n');
            sb.append("BusyBox: ").append(bbOk ? ("OK (" + abi + ") @" + bb) : "Not found").append('\n');
            sb.append("tar applet: ").append(tarApplet ? "OK" : "NOT AVAILABLE");

            act.runOnUiThread(() -> {
                // Envpref is written on the UI thread because Preference changes rebind views.
                envPref.setSummary(sb.toString());

                if (reDetectPref != null) {
                    // Re-detect can only be tapped while the root probe succeeds.
                    reDetectPref.setEnabled(rootOk);
                    reDetectPref.setSummary("Re-scan PATH for BusyBox (KernelSU/Magisk)");
                }
            });
        }).start();
    }

    private boolean suOk(String cmd) {
        // Any non-zero status, including the 1 returned on an exception, counts as failure.
        return suRun(cmd) == 0;
    }

    /**
     * Blocks until the root shell exits. Callers are the worker threads here and, for rename and
     * delete, the dialog callbacks on the main thread.
     */
    private int suRun(String cmd) {
        try {
            Process p = Runtime.getRuntime().exec("su");
            BufferedWriter w = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
            // The extra directories are appended to PATH for this shell only, so that commands in
            // them can be found.
            String pathAdds = "PATH=\"$PATH:/data/adb/ksu/bin:/data/adb/bin:/data/adb/magisk:/magisk/.core/bin\"; ";
            // exit without an argument makes the shell return the status of the last command, so
            // rc is the status of cmd.
            w.write(pathAdds + cmd + "\nexit\n");
            w.flush();
            int rc = p.waitFor();
            try { w.close(); } catch (Exception ignore) {}
            p.destroy(); // closes the process's output and error streams
            return rc;
        } catch (Exception e) {
            // An exception, for example when su cannot be started, is reported as status 1.
            return 1;
        }
    }

    // ===== Hide legacy “Install/Update/Helper” duplicates (search across all cats) =====
    private void hideLegacyInstallerDuplicates() {
        // Try known keys first (in case any are present as Preference)
        for (String key : LEGACY_INSTALL_KEYS) {
            Preference p = findPreference(key);
            // Hidden rather than removed, so the rows stay in the hierarchy.
            if (p != null) p.setVisible(false);
        }
        // Then scan by title text (case-insensitive, recursive)
        PreferenceScreen screen = getPreferenceScreen();
        // The title match is a case-insensitive substring test, so a title with extra words around
        // the phrase is hidden as well.
        if (screen != null) hideByTitleRecursive(screen, "install / update helper tools");
    }

    private void hideByTitleRecursive(PreferenceGroup group, String titleLower) {
        int n = group.getPreferenceCount();
        for (int i = 0; i < n; i++) {
            Preference p = group.getPreference(i);
            // Groups are searched recursively and are never hidden themselves; only leaf rows are
            // tested against the title.
            if (p instanceof PreferenceGroup) {
                hideByTitleRecursive((PreferenceGroup) p, titleLower);
            } else {
                CharSequence t = p.getTitle();
                // The title is lowercased before the substring test, so the phrase passed in has
                // to be lowercase already.
                if (t != null && !TextUtils.isEmpty(t.toString()) && t.toString().toLowerCase().contains(titleLower)) {
                    p.setVisible(false);
                }
            }
        }
    }

    private Preference findPreferenceByTitle(String title) {
        PreferenceScreen screen = getPreferenceScreen();
        // An empty title or a missing screen returns null instead of searching.
        if (screen == null || TextUtils.isEmpty(title)) return null;
        return findByTitleRecursive(screen, title);
    }

    /**
     * Depth-first search that returns the first leaf whose title exactly matches the text; group
     * titles are never compared.
     */
    private Preference findByTitleRecursive(PreferenceGroup group, String title) {
        int n = group.getPreferenceCount();
        for (int i = 0; i < n; i++) {
            Preference p = group.getPreference(i);
            if (p instanceof PreferenceGroup) {
                Preference hit = findByTitleRecursive((PreferenceGroup) p, title);
                if (hit != null) return hit;
            } else {
                CharSequence t = p.getTitle();
                // contentEquals compares characters, so a styled CharSequence title can still
                // match a plain String.
                if (t != null && title.contentEquals(t)) return p;
            }
        }
        return null;
    }

    // ===== ProgressPreference =====
    public static class ProgressPreference extends Preference {
        /**
         * False shows a spinning bar; true shows progress as a value from 0 to 100.
         */
        private boolean determinate = false;
        private int progress = 0;

        public ProgressPreference(Context ctx) {
            super(ctx);
            setSelectable(false);
            setWidgetLayoutResource(R.layout.pref_progress);
            // Negative order places the row above the rows in its category that are ordered from
            // 0.
            setOrder(-100);
        }
        /**
         * notifyChanged makes the list rebind the row, which runs onBindViewHolder with the new
         * state.
         */
        public void setDeterminate(boolean d) { this.determinate = d; notifyChanged(); }
        /**
         * Setting a value also switches to determinate mode. Values are clamped to 0..100, so 150
         * becomes 100 and -5 becomes 0.
         */
        public void setProgress(int p) { this.determinate = true; this.progress = Math.max(0, Math.min(100, p)); notifyChanged(); }

        @Override
        public void onBindViewHolder(@NonNull PreferenceViewHolder holder) {
            super.onBindViewHolder(holder);
            Context ctx = holder.itemView.getContext();
            int pbId = 0, pctId = 0;
            // The view ids are looked up by name; getIdentifier returns 0 when the layout has no
            // such id, and the view lookup is then skipped.
            try { pbId  = ctx.getResources().getIdentifier("progress_bar", "id", ctx.getPackageName()); } catch (Exception ignore) {}
            try { pctId = ctx.getResources().getIdentifier("progress_percent", "id", ctx.getPackageName()); } catch (Exception ignore) {}
            View pv = (pbId != 0) ? holder.findViewById(pbId) : null;
            View pt = (pctId != 0) ? holder.findViewById(pctId) : null;

            // If no view with that id is a ProgressBar, the first ProgressBar found depth-first in
            // the row is used.
            ProgressBar bar = (pv instanceof ProgressBar) ? (ProgressBar) pv : findProgressBar(holder.itemView);
            if (bar != null) {
                bar.setIndeterminate(!determinate);
                if (determinate) { bar.setMax(100); bar.setProgress(progress); }
            }
            if (pt instanceof TextView) {
                TextView tv = (TextView) pt;
                // The percent text is shown only in determinate mode and is hidden with GONE
                // otherwise, so it takes no space.
                if (determinate) { tv.setText(progress + "%"); tv.setVisibility(View.VISIBLE); }
                else { tv.setText(""); tv.setVisibility(View.GONE); }
            }
        }
        /**
         * Depth-first search that returns the root itself if it is a ProgressBar, otherwise the
         * first ProgressBar among its children.
         */
        private static ProgressBar findProgressBar(View root) {
            if (root instanceof ProgressBar) return (ProgressBar) root;
            if (root instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) root;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    ProgressBar pb = findProgressBar(vg.getChildAt(i));
                    if (pb != null) return pb;
                }
            }
            return null;
        }
    }

        /** Preference for a backup file that shows an action dialog on long-press. */
    public class BackupFilePreference extends Preference {
        /**
         * The file this row stands for, passed to showFileActions on a long press.
         */
        private final File file;

        public BackupFilePreference(Context ctx, File f) {
            super(ctx);
            this.file = f;
        }

        /**
         * An inner, non-static class because the long-press calls showFileActions on the fragment.
         */
        @Override
        public void onBindViewHolder(@NonNull PreferenceViewHolder holder) {
            super.onBindViewHolder(holder);
            View v = holder.itemView;
            if (v != null) {
                // The listener is set on each bind because row views are recycled between
                // preferences. Returning true consumes the long press, so the normal click does
                // not also fire.
                v.setOnLongClickListener(x -> {
                    showFileActions(file);
                    return true; // consume the long-press
                });
            }
        }
    }

    // ===== Action dialog items =====
    public static class ActionItem {
        /**
         * The action runs when the row at the matching position is chosen in the dialog.
         */
        final String title; final int iconRes; final Runnable action;
        public ActionItem(String title, int iconRes, Runnable action){ this.title=title; this.iconRes=iconRes; this.action=action; }
    }

    public static class ActionAdapter extends ArrayAdapter<ActionItem> {
        private final android.view.LayoutInflater inflater;
        public ActionAdapter(Context ctx, List<ActionItem> items){
            // The resource id is 0 because getView inflates its own layout.
            super(ctx, 0, items);
            inflater = android.view.LayoutInflater.from(ctx);
        }
        @NonNull @Override
        public android.view.View getView(int position, @Nullable android.view.View convertView, @NonNull android.view.ViewGroup parent){
            android.view.View v = convertView;
            // Recycled views are reused; the layout has to contain views with ids icon and text.
            if (v == null) v = inflater.inflate(R.layout.dialog_list_item_icon_text, parent, false);
            ActionItem it = getItem(position);
            android.widget.ImageView icon = v.findViewById(R.id.icon);
            android.widget.TextView text = v.findViewById(R.id.text);
            if (it != null) { icon.setImageResource(it.iconRes); text.setText(it.title); }
            return v;
        }
    }

    /**
     * Wraps the text in single quotes for the shell and replaces each embedded quote with '"'"',
     * which closes the quoting, adds a double-quoted quote and reopens it: it's becomes
     * 'it'"'"'s'.
     */
    private static String shq(String s){ return "'" + (s==null?"":s.replace("'", "'\"'\"'")) + "'"; }
}
