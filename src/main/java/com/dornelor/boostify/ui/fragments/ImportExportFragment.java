/*
 * Lets the user export every SharedPreferences file to a timestamped XML in a public Downloads
 * subfolder, import one back, manage those files (rename, delete, share) and reset the default
 * preferences. Export, import and reset each run on a plain worker thread using an Activity
 * captured beforehand, then post a toast back with runOnUiThread. The export list is rebuilt by
 * refreshExportsList after every change, and each row is enabled only while the import switch is
 * on. Writes, failures and file actions are appended to a shared log file in a logs folder beside
 * the exports.
 */
package com.dornelor.boostify.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.dornelor.boostify.App;
import com.dornelor.boostify.R;
import com.dornelor.boostify.ui.fragments.base.BasePreferenceFragment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Preference screen built from R.xml.fragment_import_export plus two rows added in code; holds
 * references to the switch, the export category and the added rows so the list and its enabled
 * state can be rebuilt later.
 */
public class ImportExportFragment extends BasePreferenceFragment {

    /**
     * Keys of preferences declared in the screen XML; they must match the keys used there, or
     * findPreference returns null and the matching feature is skipped.
     */
    private static final String K_EXPORT_NOW = "pref_export_now";
    private static final String K_IMPORT_TOGGLE = "pref_import_toggle";
    private static final String K_EXPORTS_CAT = "pref_exports_cat";
    /**
     * Keys given to the two rows created in code; nothing looks them up again.
     */
    private static final String K_DELETE_ALL = "pref_delete_all_exports";
    private static final String K_RESET_DEFAULTS = "pref_reset_defaults";

    /**
     * May be null if the XML lacks the key; every use checks for null and treats a missing switch
     * as "import off".
     */
    private SwitchPreferenceCompat importToggle;
    private PreferenceCategory exportsCat;
    private Preference deleteAllPref;

    private Preference resetDefaultsPref;

    @NonNull @Override
    public CharSequence getScreenTitle() {
        return getString(R.string.import_export_title);
    }

    @Override
    public boolean showHomeAsUp() {
        return true;
    }

    @Override
    public void onCreatePreferences(@Nullable Bundle s, @Nullable String rootKey) {
        setPreferencesFromResource(R.xml.fragment_import_export, rootKey);

        Preference exportNow = findPreference(K_EXPORT_NOW);
        importToggle = findPreference(K_IMPORT_TOGGLE);
        exportsCat = findPreference(K_EXPORTS_CAT);

        if (exportNow != null) exportNow.setOnPreferenceClickListener(p -> { doExportAsync(); return true; });

        if (importToggle != null) {
            // Returning true lets the switch store its new value; the listener only enables or
            // disables the rows already in the category.
            importToggle.setOnPreferenceChangeListener((pref, newVal) -> {
                setExportsEnabled(Boolean.TRUE.equals(newVal));
                return true;
            });
        }

        // DELETE ALL (file manager)
        deleteAllPref = new Preference(requireContext());
        deleteAllPref.setKey(K_DELETE_ALL);
        deleteAllPref.setTitle(R.string.delete_all_title);
        deleteAllPref.setSummary(R.string.delete_all_summary);
        deleteAllPref.setIcon(R.drawable.wz_delete);
        deleteAllPref.setIconSpaceReserved(true);
        deleteAllPref.setOnPreferenceClickListener(p -> { confirmDeleteAll(); return true; });
        getPreferenceScreen().addPreference(deleteAllPref);

        // RESET TO DEFAULTS (clears the default preferences and re-applies the XML defaults)
        resetDefaultsPref = new Preference(requireContext());
        resetDefaultsPref.setKey(K_RESET_DEFAULTS);
        resetDefaultsPref.setTitle(R.string.reset_defaults_title);
        resetDefaultsPref.setSummary(R.string.reset_defaults_summary);
        resetDefaultsPref.setIcon(R.drawable.wz_reset);
        resetDefaultsPref.setIconSpaceReserved(true);
        resetDefaultsPref.setOnPreferenceClickListener(p -> {
            confirmResetDefaults();
            return true;
        });
        getPreferenceScreen().addPreference(resetDefaultsPref);
    }

    @Override
    public void onResume() {
        super.onResume();
        ensureStorageAccessThenLoadImports();
        refreshExportsList();
        if (importToggle != null) setExportsEnabled(importToggle.isChecked()); else setExportsEnabled(false);
    }

    /**
     * With storage access the list is reloaded; otherwise a dialog offers to request access, and
     * cancelling leaves the list as it was.
     */
    private void ensureStorageAccessThenLoadImports() {
        if (hasExternalAccess()) { refreshExportsList(); return; }
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.storage_permission)
                .setMessage(R.string.permission_storage)
                .setPositiveButton(R.string.allow, (d, w) -> promptForExternalAccess())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /* ================= Export ================= */

    private void doExportAsync() {
        // Taken now: the thread may end after the user has left the screen.
        final Activity act = requireActivity();
        // File work runs off the main thread; the target name uses ts(), so two exports in the
        // same second would use the same file name.
        new Thread(() -> {
            File log = new File(getPublicLogsDir(), "prefs-import-export.log");
            try {
                File out = new File(getPublicPrefsDir(), "boostify-prefs-" + ts() + ".xml");
                logln(log, "EXPORT start -> " + out.getAbsolutePath());
                boolean ok = exportAllPreferences(act, out);
                logln(log, ok ? "EXPORT OK" : "EXPORT FAIL");
                // Both the toast and the list reload must run on the main thread;
                // refreshExportsList itself returns early if the fragment is no longer added.
                act.runOnUiThread(() -> {
                    Toast.makeText(act,
                            ok ? act.getString(R.string.export_done, out.getName()) : act.getString(R.string.export_failed),
                            Toast.LENGTH_LONG).show();
                    if (ok) refreshExportsList();
                });
            } catch (Exception e) {
                logln(new File(getPublicLogsDir(), "prefs-import-export.log"), "EXPORT EXCEPTION: " + e);
                act.runOnUiThread(() ->
                        Toast.makeText(act, R.string.export_failed, Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    /**
     * Returns true only if the whole document was written and synced; any failure is logged and
     * reported as false, and a partly written file may remain on disk.
     */
    private boolean exportAllPreferences(@NonNull Context ctx, @NonNull File outFile) {
        // Includes the default preferences and every other <dataDir>/shared_prefs/*.xml file
        try {
            File dataDir = new File(ctx.getApplicationInfo().dataDir);
            File spDir = new File(dataDir, "shared_prefs");
            File[] files = spDir.listFiles((d, name) -> name.endsWith(".xml"));
            // listFiles returns null if the folder is missing or unreadable; an empty array still
            // lets the default block be written.
            if (files == null) files = new File[0];

            org.xmlpull.v1.XmlSerializer ser = android.util.Xml.newSerializer();
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                ser.setOutput(fos, "UTF-8");
                ser.startDocument("UTF-8", true);
                // Indentation only affects layout; the importer ignores whitespace between tags.
                ser.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                ser.startTag(null, "boostifyPrefs");
                ser.attribute(null, "exportedAt", ts());

                // default prefs
                Map<String, ?> def = PreferenceManager.getDefaultSharedPreferences(ctx).getAll();
                // The default preferences are always the first block and are tagged with the fixed
                // name "default", which the importer maps back to the default SharedPreferences.
                writePrefsBlock(ser, "default", def);

                // all other sets under shared_prefs
                for (File f : files) {
                    // The filter guarantees a ".xml" suffix, so cutting four characters yields the
                    // name getSharedPreferences expects, e.g. "ui.xml" becomes "ui".
                    String base = f.getName().substring(0, f.getName().length() - 4);
                    if (base.equals(ctx.getPackageName() + "_preferences")) continue; // already wrote as default
                    Map<String, ?> all = ctx.getSharedPreferences(base, Context.MODE_PRIVATE).getAll();
                    writePrefsBlock(ser, base, all);
                }

                ser.endTag(null, "boostifyPrefs");
                ser.endDocument();
                // Forces the bytes to storage before the stream closes, so a file reported as
                // exported is complete on disk.
                fos.getFD().sync();
            }
            return true;
        } catch (Exception e) {
            logln(new File(getPublicLogsDir(), "prefs-import-export.log"), "exportAllPreferences EX: " + e);
            return false;
        }
    }

    /**
     * Writes one prefs element whose entries carry the key in "k", the type in "t" and the value
     * as text; the type tag lets import call the matching put method, so an int is not read back
     * as a long.
     */
    private static void writePrefsBlock(org.xmlpull.v1.XmlSerializer ser, String name, Map<String, ?> all) throws java.io.IOException {
        ser.startTag(null, "prefs");
        ser.attribute(null, "name", name);
        for (Map.Entry<String, ?> e : all.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            // Null values and value types not listed below are dropped from the export without
            // notice.
            if (v == null) continue;

            if (v instanceof Boolean) {
                ser.startTag(null, "entry");
                ser.attribute(null, "k", k);
                ser.attribute(null, "t", "bool");
                ser.text(((Boolean) v) ? "true" : "false");
                ser.endTag(null, "entry");
            } else if (v instanceof Integer) {
                ser.startTag(null, "entry");
                ser.attribute(null, "k", k);
                ser.attribute(null, "t", "int");
                ser.text(Integer.toString((Integer) v));
                ser.endTag(null, "entry");
            } else if (v instanceof Long) {
                ser.startTag(null, "entry");
                ser.attribute(null, "k", k);
                ser.attribute(null, "t", "long");
                ser.text(Long.toString((Long) v));
                ser.endTag(null, "entry");
            } else if (v instanceof Float) {
                ser.startTag(null, "entry");
                ser.attribute(null, "k", k);
                ser.attribute(null, "t", "float");
                // Float.toString gives the shortest text that parses back to the same float, so
                // the value survives the round trip through safeFloat.
                ser.text(Float.toString((Float) v));
                ser.endTag(null, "entry");
            } else if (v instanceof String) {
                ser.startTag(null, "entry");
                ser.attribute(null, "k", k);
                ser.attribute(null, "t", "string");
                ser.text((String) v);
                ser.endTag(null, "entry");
            } else if (v instanceof Set) {
                @SuppressWarnings("unchecked")
                Set<String> set = (Set<String>) v;
                ser.startTag(null, "entry");
                ser.attribute(null, "k", k);
                ser.attribute(null, "t", "set");
                for (String s : set) {
                    ser.startTag(null, "s");
                    ser.text(s == null ? "" : s);
                    ser.endTag(null, "s");
                }
                ser.endTag(null, "entry");
            }
        }
        ser.endTag(null, "prefs");
    }

    /* ================= Imports list + file actions ================= */

    private void refreshExportsList() {
        // A reload posted from a worker may run after the screen has gone.
        if (exportsCat == null || !isAdded()) return;
        // Clears every row, including the empty-state row, before the folder is read again.
        exportsCat.removeAll();

        File dir = getPublicPrefsDir();
        // The extension check ignores case but the prefix check does not, so a file whose prefix
        // differs only in case is not listed.
        File[] files = dir.listFiles((d, name) ->
                name.toLowerCase(Locale.US).endsWith(".xml") && name.startsWith("boostify-prefs-"));

        if (files == null || files.length == 0) {
            Preference empty = new Preference(requireContext());
            empty.setTitle(getString(R.string.no_exports_found));
            empty.setSelectable(false);
            exportsCat.addPreference(empty);
            return;
        }

        // Newest first: b is compared before a, so a file modified later sorts ahead of an older
        // one.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        for (File f : files) {
            FilePref pref = new FilePref(requireContext(), f);
            pref.setTitle(f.getName());
            pref.setSummary(getString(R.string.tap_to_import));
            pref.setIcon(R.drawable.wz_file_setting);
            pref.setIconSpaceReserved(true);

            // The click check repeats the switch test because rows keep the enabled state from
            // when they were built.
            pref.setOnPreferenceClickListener(p -> {
                if (importToggle == null || !importToggle.isChecked()) {
                    Toast.makeText(requireContext(), R.string.enable_import_first, Toast.LENGTH_SHORT).show();
                    return true;
                }
                confirmImport(f);
                return true;
            });

            boolean enabled = importToggle != null && importToggle.isChecked();
            pref.setEnabled(enabled);
            exportsCat.addPreference(pref);
        }
    }

    /**
     * Only toggles enabled flags and never adds or removes rows; the switch is skipped in case it
     * sits inside the same category.
     */
    private void setExportsEnabled(boolean enabled) {
        if (exportsCat == null) return;
        for (int i = 0, n = exportsCat.getPreferenceCount(); i < n; i++) {
            Preference p = exportsCat.getPreference(i);
            if (p == importToggle) continue;
            if (K_IMPORT_TOGGLE.equals(p.getKey())) continue;
            p.setEnabled(enabled);
        }
    }

    private void confirmImport(@NonNull File file) {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.import_confirm_title)
                .setMessage(getString(R.string.import_confirm_message, file.getName()))
                .setPositiveButton(R.string.import_action, (d, w) -> doImportAsync(file))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The Activity supplies the Context for the worker and the thread for the result toast, since
     * the fragment may be detached by then.
     */
    private void doImportAsync(@NonNull File file) {
        // Taken now: the thread may end after the user has left the screen.
        final Activity act = requireActivity();
        new Thread(() -> {
            File log = new File(getPublicLogsDir(), "prefs-import-export.log");
            logln(log, "IMPORT start <- " + file.getAbsolutePath());
            boolean ok = importPreferences(act, file);
            logln(log, ok ? "IMPORT OK" : "IMPORT FAIL");
            act.runOnUiThread(() ->
                    Toast.makeText(act, ok ? R.string.import_done : R.string.import_failed, Toast.LENGTH_LONG).show());
        }).start();
    }

    /** Parse our export XML and write into matching SharedPreferences, applied per prefs block. */
    private boolean importPreferences(@NonNull Context ctx, @NonNull File xmlFile) {
        try (InputStream in = new FileInputStream(xmlFile)) {
            XmlPullParserFactory f = XmlPullParserFactory.newInstance();
            f.setNamespaceAware(false);
            XmlPullParser xp = f.newPullParser();
            xp.setInput(in, "UTF-8");

            int evt = xp.getEventType();
            SharedPreferences.Editor ed = null;

            while (evt != XmlPullParser.END_DOCUMENT) {
                if (evt == XmlPullParser.START_TAG) {
                    String tag = xp.getName();
                    if ("prefs".equals(tag)) {
                        String name = xp.getAttributeValue(null, "name");
                        // A block named "default" goes to the default preferences, and any other
                        // name opens or creates the file of that name, e.g. name="ui" writes
                        // ui.xml.
                        SharedPreferences sp = "default".equals(name)
                                ? PreferenceManager.getDefaultSharedPreferences(ctx)
                                : ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
                        ed = sp.edit();
                    } else if ("entry".equals(tag)) {
                        // Entries outside a prefs block have no editor and are skipped; the
                        // continue bypasses the next() at the loop end, so the event is advanced
                        // here.
                        if (ed == null) { evt = xp.next(); continue; }
                        String key = xp.getAttributeValue(null, "k");
                        String type = xp.getAttributeValue(null, "t");
                        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(type)) { evt = xp.next(); continue; }

                        if ("set".equals(type)) {
                            Set<String> set = new LinkedHashSet<>();
                            // Reads s children until the closing entry tag; readText consumes each
                            // s through its own end tag, so only the entry end tag lowers depth to
                            // zero.
                            int depth = 1;
                            while (depth > 0) {
                                int t = xp.next();
                                if (t == XmlPullParser.END_DOCUMENT) throw new XmlPullParserException("unexpected end of document");
                                if (t == XmlPullParser.START_TAG && "s".equals(xp.getName())) {
                                    set.add(readText(xp));
                                } else if (t == XmlPullParser.END_TAG && "entry".equals(xp.getName())) {
                                    depth--;
                                }
                            }
                            ed.putStringSet(key, set);
                        } else {
                            String val = readText(xp);
                            switch (type) {
                                // Any text other than "true" in any case gives false; the number
                                // parsers return 0 for bad or out-of-range text, e.g. "abc" or
                                // "99999999999" as an int.
                                case "bool": ed.putBoolean(key, "true".equalsIgnoreCase(val)); break;
                                case "int": ed.putInt(key, safeInt(val)); break;
                                case "long": ed.putLong(key, safeLong(val)); break;
                                case "float": ed.putFloat(key, safeFloat(val)); break;
                                // An unknown type falls through to putString, so the value is kept
                                // as text rather than lost.
                                case "string":
                                default: ed.putString(key, val);
                            }
                        }
                    }
                } else if (evt == XmlPullParser.END_TAG) {
                    // Nested prefs blocks are not handled; the first closing prefs tag commits and
                    // drops the editor, so later entries in the outer block are skipped.
                    if ("prefs".equals(xp.getName()) && ed != null) { ed.apply(); ed = null; }
                }
                evt = xp.next();
            }
            return true;
        } catch (Exception e) {
            logln(new File(getPublicLogsDir(), "prefs-import-export.log"), "importPreferences EX: " + e);
            return false;
        }
    }

    /* ===== File row (long-press = rename/delete/share) ===== */

    public final class FilePref extends Preference {
        final File file;
        public FilePref(@NonNull Context ctx, @NonNull File f) { super(ctx); this.file = f; }
        @Override public void onBindViewHolder(@NonNull androidx.preference.PreferenceViewHolder holder) {
            super.onBindViewHolder(holder);
            holder.itemView.setOnLongClickListener(v -> { showFileActions(file); return true; });
        }
    }

    /**
     * The dialog passes the tapped position, which indexes the same list handed to the adapter, so
     * order here is the order the rows show.
     */
    private void showFileActions(@NonNull File file) {
        final List<ActionItem> items = Arrays.asList(
                new ActionItem("Rename", R.drawable.wz_edit,  () -> promptRename(file)),
                new ActionItem("Delete", R.drawable.wz_delete, () -> confirmDelete(file)),
                new ActionItem("Share",  R.drawable.wz_share,  () -> shareExport(file))
        );
        ActionAdapter adapter = new ActionAdapter(requireContext(), items);
        new AlertDialog.Builder(requireContext())
                .setTitle(file.getName())
                .setAdapter(adapter, (d, which) -> items.get(which).action.run())
                .show();
    }

    public static class ActionItem {
        final String title; final int iconRes; final Runnable action;
        public ActionItem(String title, int iconRes, Runnable action) { this.title = title; this.iconRes = iconRes; this.action = action; }
    }
    /**
     * Passes resource id 0 because getView inflates its own icon and text layout instead of using
     * the ArrayAdapter default.
     */
    public static class ActionAdapter extends ArrayAdapter<ActionItem> {
        private final android.view.LayoutInflater inflater;
        public ActionAdapter(@NonNull Context ctx, @NonNull List<ActionItem> items) {
            super(ctx, 0, items);
            inflater = android.view.LayoutInflater.from(ctx);
        }
        @NonNull @Override public android.view.View getView(int position, @Nullable android.view.View convert,
                                                           @NonNull android.view.ViewGroup parent) {
            android.view.View v = convert;
            // Reuses a recycled row when one is given; only the icon and text are reset, which is
            // all a row holds.
            if (v == null) v = inflater.inflate(R.layout.dialog_list_item_icon_text, parent, false);
            ActionItem it = getItem(position);
            android.widget.ImageView icon = v.findViewById(R.id.icon);
            android.widget.TextView text = v.findViewById(R.id.text);
            if (it != null) { icon.setImageResource(it.iconRes); text.setText(it.title); }
            return v;
        }
    }

    private void promptRename(@NonNull File file) {
        android.widget.EditText input = new android.widget.EditText(requireContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        String base = file.getName();
        // The user edits the name without its extension; the cursor is placed at the end of the
        // text.
        if (base.toLowerCase(Locale.US).endsWith(".xml")) base = base.substring(0, base.length() - 4);
        input.setText(base);
        input.setSelection(base.length());

        new AlertDialog.Builder(requireContext())
                .setTitle("Rename export")
                .setView(input)
                .setPositiveButton("Rename", (d, w) -> {
                    String newBase = input.getText() == null ? "" : input.getText().toString().trim();
                    if (newBase.isEmpty()) { Toast.makeText(requireContext(), "Name cannot be empty", Toast.LENGTH_SHORT).show(); return; }
                    // Path separators are rejected so the new name can only refer to a file in the
                    // same folder.
                    if (newBase.contains("/") || newBase.contains("\\")) { Toast.makeText(requireContext(), "Invalid name", Toast.LENGTH_SHORT).show(); return; }

                    // The name is normalized before the existence check, so "backup" is checked as
                    // the prefixed name with ".xml", the same name the rename then uses.
                    File target = new File(file.getParentFile(), normalizeExportName(newBase));
                    if (target.exists()) { Toast.makeText(requireContext(), "A file with that name already exists", Toast.LENGTH_LONG).show(); return; }

                    // renameTo reports failure only by returning false; the list is reloaded
                    // either way so it matches what is on disk.
                    boolean ok = file.renameTo(target);
                    logln(new File(getPublicLogsDir(), "prefs-import-export.log"),
                            (ok ? "RENAME OK " : "RENAME FAIL ") + file.getName() + " -> " + target.getName());
                    Toast.makeText(requireContext(), ok ? "Renamed" : "Rename failed", Toast.LENGTH_SHORT).show();
                    refreshExportsList();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * "my set" becomes "my set.xml" and then gets the export prefix; keeping the prefix and
     * extension makes the renamed file pass the list filter.
     */
    private static String normalizeExportName(String base) {            // forces our export prefix
        String s = base.trim().replace("/", "").replace("\\", "");
        if (!s.toLowerCase(Locale.US).endsWith(".xml")) s += ".xml";
        if (!s.startsWith("boostify-prefs-")) s = "boostify-prefs-" + s;
        return s;
    }

    private static String ensureXml(String base) {
        return base.toLowerCase(Locale.US).endsWith(".xml") ? base : (base + ".xml");
    }

    /**
     * Deletes at once on confirmation; the list reload drops the row whether or not the delete
     * worked.
     */
    private void confirmDelete(@NonNull File file) {
        new AlertDialog.Builder(requireContext())
                .setTitle("Delete this export?")
                .setMessage(file.getName())
                .setPositiveButton("Delete", (d, w) -> {
                    boolean ok = file.delete();
                    logln(new File(getPublicLogsDir(), "prefs-import-export.log"),
                            (ok ? "DELETE OK " : "DELETE FAIL ") + file.getAbsolutePath());
                    Toast.makeText(requireContext(), ok ? R.string.delete_all_done : R.string.delete_all_failed, Toast.LENGTH_SHORT).show();
                    refreshExportsList();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * The file array is taken when the dialog opens, so files created while it is shown are not
     * deleted and the count in the message matches the loop.
     */
    private void confirmDeleteAll() {
        File dir = getPublicPrefsDir();
        File[] files = dir.listFiles((d, name) -> name.toLowerCase(Locale.US).endsWith(".xml") && name.startsWith("boostify-prefs-"));
        if (files == null || files.length == 0) { Toast.makeText(requireContext(), "No export files to delete", Toast.LENGTH_SHORT).show(); return; }

        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.delete_all_confirm_title)
                .setMessage("This will permanently remove " + files.length + " file(s).")
                .setPositiveButton("Delete all", (d, w) -> {
                    int ok = 0;
                    File log = new File(getPublicLogsDir(), "prefs-import-export.log");
                    // Each file is tried even if an earlier one fails; the toast reports the
                    // successes against the total, e.g. "Deleted 2 of 3".
                    for (File f : files) { boolean del = f.delete(); if (del) ok++; logln(log, (del ? "DELETE OK " : "DELETE FAIL ") + f.getAbsolutePath()); }
                    Toast.makeText(requireContext(), "Deleted " + ok + " of " + files.length, Toast.LENGTH_LONG).show();
                    refreshExportsList();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void shareExport(@NonNull File file) {
        try {
            // The authority must match a FileProvider declared in the manifest whose paths cover
            // this folder; otherwise getUriForFile throws and the catch shows the share-failed
            // toast.
            Uri uri = FileProvider.getUriForFile(
                    requireContext(),
                    "com.dornelor.boostify.w4b.fileprovider",
                    file
            );

            String mime = null;
            try {
                String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
                if (ext != null) mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
            } catch (Exception ignored) {}
            // When no MIME type is found, names ending in ".xml" use application/xml and anything
            // else uses the catch-all type.
            if (mime == null) mime = file.getName().endsWith(".xml") ? "application/xml" : "*/*";

            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType(mime);
            share.putExtra(Intent.EXTRA_STREAM, uri);
            // Grants the chosen receiving app read access to the content URI, which it could not
            // open otherwise.
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent chooser = Intent.createChooser(share, getString(R.string.share_export_title));
            startActivity(chooser);
        } catch (Exception e) {
            Toast.makeText(requireContext(), R.string.share_failed, Toast.LENGTH_LONG).show();
        }
    }

    private void confirmResetDefaults() {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.reset_defaults_title)
                .setMessage(R.string.reset_defaults_confirm_msg)
                .setPositiveButton("Reset", (d, w) -> resetToDefaultsAsync())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Only the default preferences are reset; other files under shared_prefs are left as they are.
     */
    private void resetToDefaultsAsync() {
        // Taken now: the thread may end after the user has left the screen.
        final Activity act = requireActivity();
        new Thread(() -> {
            boolean ok = true;
            try {
                // 1) Wipe the "default" SharedPreferences (Boostify prefs)
                SharedPreferences def = PreferenceManager.getDefaultSharedPreferences(
                        act.getApplicationContext());
                // apply writes to disk in the background, but the in-memory map is already empty,
                // so the next step sees no stored values.
                def.edit().clear().apply();

                // 2) Force defaults from all XMLs with readAgain=true
                int[] xmls = new int[] {
                        R.xml.fragment_general,
                        R.xml.fragment_privacy,
                        R.xml.fragment_media,
                        R.xml.fragment_customization,
                        R.xml.fragment_backup_restore,
                        R.xml.preference_general_home,
                        R.xml.preference_general_homescreen,
                        R.xml.preference_general_conversation,
                        R.xml.fragment_import_export
                };
                // setDefaultValues only fills keys that have no value, which after the clear is
                // every key declared with a default in these screens; readAgain true makes it read
                // each XML even if defaults were applied before.
                for (int xml : xmls) {
                    PreferenceManager.setDefaultValues(
                            act.getApplicationContext(), xml, /*readAgain*/ true);
                }
            } catch (Throwable t) {
                ok = false;
            }

            final boolean result = ok;
            act.runOnUiThread(() -> {
                Toast.makeText(act,
                        result ? R.string.reset_defaults_done : R.string.reset_defaults_failed,
                        Toast.LENGTH_LONG).show();
                if (result) {
                    // UI: turn the import toggle off
                    if (importToggle != null) importToggle.setChecked(false);
                    // Rebuild the exports list
                    refreshExportsList();

                    // Request a manual restart
                    Intent i = new Intent("com.dornelor.boostify.w4b.MANUAL_RESTART");
                    // The broadcast has no extras and is sent without a permission or a target
                    // package.
                    act.sendBroadcast(i);
                }
            });
        }).start();
    }


    /* ================= Helpers ================= */

    private static String readText(@NonNull XmlPullParser xp) throws java.io.IOException, XmlPullParserException {
        // Moves past the start tag; for an empty element such as an entry with no text this lands
        // straight on the end tag, so the value is "".
        xp.next();
        String val = xp.getEventType() == XmlPullParser.TEXT ? xp.getText() : "";
        // Leaves the parser on the element end tag, which the caller's next step or the set loop
        // relies on.
        while (xp.getEventType() != XmlPullParser.END_TAG) { // end of s/entry
            if (xp.next() == XmlPullParser.END_DOCUMENT) throw new XmlPullParserException("unexpected end of document");
        }
        return val == null ? "" : val;
    }
    private static int safeInt(String s) { try { return Integer.parseInt(s.trim()); } catch (Exception e) { return 0; } }
    private static long safeLong(String s) { try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0L; } }
    private static float safeFloat(String s) { try { return Float.parseFloat(s.trim()); } catch (Exception e) { return 0f; } }
    /**
     * Fixed-width pattern with zero padding, so names made with it sort in time order as plain
     * strings.
     */
    private static String ts() { return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()); }

    // /sdcard/Download/Boostify
    private static File getPublicBoostifyDir() {
        // The public Downloads folder; the subfolder is created on demand.
        File dl = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File dir = new File(dl, "Boostify");
        if (!dir.exists() && !dir.mkdirs()) {
            // Runs only if plain mkdirs fails; each single quote in the path is replaced by a
            // sequence that closes the quoted string, adds a double-quoted quote and reopens it,
            // so the whole path stays one shell word. Failures are ignored and the folder is
            // returned even if it does not exist.
            try { Runtime.getRuntime().exec(new String[]{"sh","-c","su -c mkdir -p '" + dir.getAbsolutePath().replace("'", "'\"'\"'") + "'"}).waitFor(); } catch (Exception ignored) {}
        }
        return dir;
    }
    /**
     * The result of mkdirs is ignored; a missing folder shows up later as a null listing or a
     * failed write.
     */
    private File getPublicPrefsDir() { File d = getPublicBoostifyDir(); File p = new File(d, "prefs"); if (!p.exists()) p.mkdirs(); return p; }
    private static File getPublicLogsDir() {
        File dir = new File(getPublicBoostifyDir(), "logs");
        if (!dir.exists() && !dir.mkdirs()) {
            try { Runtime.getRuntime().exec(new String[]{"sh","-c","su -c mkdir -p '" + dir.getAbsolutePath().replace("'", "'\"'\"'") + "'"}).waitFor(); } catch (Exception ignored) {}
        }
        return dir;
    }

    /**
     * Prefixes each line with a timestamp and two spaces and appends it; errors are swallowed so
     * logging never changes the result of the calling operation.
     */
    private static void logln(File logFile, String line) {
        String out = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + "  " + line;
        try {
            File p = logFile.getParentFile(); if (p != null && !p.exists()) p.mkdirs();
            try (FileWriter fw = new FileWriter(logFile, true)) { fw.write(out); fw.write('\n'); }
        } catch (Exception e) {
            try {
                // The path is quoted the same way as in getPublicBoostifyDir; this fallback runs
                // only when the normal append throws.
                String path = logFile.getAbsolutePath().replace("'", "'\"'\"'");
                // The line is fed through stdin so its text is never parsed by the shell
                String cmd = "su -c \"cat >> '" + path + "'\"";
                Process proc = Runtime.getRuntime().exec(new String[]{"sh","-c",cmd});
                try (OutputStream os = proc.getOutputStream()) { os.write((out + "\n").getBytes(StandardCharsets.UTF_8)); }
                proc.waitFor();
            } catch (Exception ignore) {}
        }
    }

    /**
     * Both helpers pass the work to App, which decides what counts as access and how to ask for
     * it.
     */
    private boolean hasExternalAccess() {
        return App.hasExternalAccess(requireContext());
    }
    private void promptForExternalAccess() {
        App.promptForExternalAccess(requireActivity());
    }
}
