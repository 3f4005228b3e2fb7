/*
 * Drives the Import / Export screen of MainActivity end to end through the TestHost helpers. The
 * screen is opened from its navigation item, and export files are written to or read from
 * Downloads/Boostify/prefs. Results are checked through toasts, dialogs, started intents, and the
 * default and "other" SharedPreferences. export and importFile poll for a toast because the work
 * completes after the click returns. importFile switches the import toggle on first, since the
 * file rows stay disabled while it is off.
 */
package com.dornelor.boostify.ui;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.dornelor.boostify.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.TwoStatePreference;

import com.dornelor.boostify.activities.MainActivity;
import com.google.android.material.appbar.MaterialToolbar;
import com.dornelor.boostify.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {
    private MainActivity activity;
    private PreferenceFragmentCompat screen;
    private SharedPreferences def;
    private SharedPreferences other;
    private File dir;

    @Before
    public void start() {
        // Storage access is granted before launch. The permission test changes it afterwards and
        // only then opens the screen.
        grantAccess();
        // The folder that exports land in and that the screen lists files from.
        dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Boostify/prefs");
        activity = launch();
        def = PreferenceManager.getDefaultSharedPreferences(activity);
        other = activity.getSharedPreferences("other", Context.MODE_PRIVATE);
    }

    private void open() {
        screen = (PreferenceFragmentCompat) tap(activity, "nav_imp_exp_prefs");
    }

    private PreferenceCategory list() {
        // Its children are the export files, or a single placeholder row when there are none.
        return screen.findPreference("pref_exports_cat");
    }

    private File export() {
        // The count taken before exporting lets the assertion below prove that exactly one file
        // was added.
        int before = dir.exists() ? dir.list().length : 0;
        screen.findPreference("pref_export_now").performClick();
        // Export completes after the click returns, so the test polls until a toast starting with
        // Exported appears.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Exported"));
        File[] files = dir.listFiles();
        assertEquals(before + 1, files.length);
        // Sorted newest first by modification time, so files[0] is the file just written.
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return files[0];
    }

    private File write(String name, String xml) throws Exception {
        // The folder may not exist before the first export, so it is created here.
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private void importFile(String name) {
        TwoStatePreference toggle = screen.findPreference("pref_import_toggle");
        // The toggle is clicked only when it is off, because a second click would switch it off
        // again.
        if (!toggle.isChecked()) toggle.performClick();
        // Clearing toasts first means the wait below sees only the result of this import.
        ShadowToast.reset();
        for (int i = 0; i < list().getPreferenceCount(); i++) {
            // Rows are matched by title, which is the file name. Clicking a row opens the
            // confirmation that the positive press answers.
            if (name.equals(list().getPreference(i).getTitle().toString())) list().getPreference(i).performClick();
        }
        press(BUTTON_POSITIVE);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void exportListsNewestFirstAndImportBringsBackEveryTypedValue() throws Exception {
        open();
        // With no files, the category holds one placeholder row.
        assertEquals("No exports found", list().getPreference(0).getTitle().toString());
        MaterialToolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Import / Export", toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());

        // One value of each stored type, including a long beyond the int range: 1 << 40 =
        // 1099511627776.
        def.edit().putBoolean("b", true).putInt("i", 7).putLong("l", 1L << 40).putFloat("f", 1.5f)
                .putString("s", "text").putStringSet("set", new HashSet<>(Arrays.asList("x", "y"))).commit();
        // A second preferences file, with an empty set and a false boolean, shows that files
        // beyond the default one are exported too.
        other.edit().putString("o", "kept").putStringSet("a", new HashSet<>()).putBoolean("b", false).commit();
        File old = write("boostify-prefs-old.xml", "<boostifyPrefs/>");
        // Dated a minute back so the fresh export sorts above it.
        old.setLastModified(System.currentTimeMillis() - 60_000);
        File out = export();
        assertTrue(out.getName().matches("boostify-prefs-\\d{8}-\\d{6}\\.xml"));
        assertEquals("Exported to " + out.getName(), ShadowToast.getTextOfLatestToast());
        String xml = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        // Each preferences file becomes a prefs element named after it, with "default" for the
        // default file. Each entry carries its key in k and its type in t.
        assertTrue(xml.contains("<prefs name=\"default\">") && xml.contains("<prefs name=\"other\">"));
        assertTrue(xml.contains("k=\"l\" t=\"long\">1099511627776<") && xml.contains("<s>y</s>"));
        // An empty set is written self-closing; the entry after it must still be imported.
        assertTrue(xml, xml.matches("(?s).*<entry k=\"a\" t=\"set\" />\\s*<entry k=\"b\" t=\"bool\">false<.*"));
        // The list shows the newest file first.
        assertEquals(out.getName(), list().getPreference(0).getTitle().toString());
        assertEquals(old.getName(), list().getPreference(1).getTitle().toString());

        // With import off the rows are disabled; turned on, a confirmed import restores the values.
        assertFalse(list().getPreference(0).isEnabled());
        // Every value is overwritten so that the import has to restore each one.
        def.edit().putBoolean("b", false).putInt("i", 0).putLong("l", 0).putFloat("f", 0).putString("s", "changed")
                .putStringSet("set", new HashSet<>()).commit();
        other.edit().putString("o", "changed").putBoolean("b", true).commit();
        importFile(out.getName());
        assertEquals("Settings imported", ShadowToast.getTextOfLatestToast());
        assertTrue(def.getBoolean("b", false));
        assertEquals(7, def.getInt("i", 0));
        assertEquals(1L << 40, def.getLong("l", 0));
        assertEquals(1.5f, def.getFloat("f", 0), 0);
        assertEquals("text", def.getString("s", null));
        assertEquals(new HashSet<>(Arrays.asList("x", "y")), def.getStringSet("set", null));
        // Values in the second file come back as well.
        assertEquals("kept", other.getString("o", null));
        assertFalse(other.getBoolean("b", true));
    }

    @Test
    public void importSkipsEntriesWithoutKeyOrTypeTakesUnknownTypesAsStringsAndReportsMalformedFiles() throws Exception {
        // One entry lacks k, one lacks t, and one has the unknown type weird.
        write("boostify-prefs-a.xml", "<boostifyPrefs><prefs name=\"default\">"
                + "<entry t=\"int\">5</entry><entry k=\"nokind\">5</entry><entry k=\"odd\" t=\"weird\">42</entry>"
                + "</prefs></boostifyPrefs>");
        // A truncated document, so parsing fails.
        write("boostify-prefs-bad.xml", "<boostifyPrefs><prefs name=\"default\"><entry k=\"x\" t=\"int\">");
        open();
        importFile("boostify-prefs-a.xml");
        assertEquals("Settings imported", ShadowToast.getTextOfLatestToast());
        // Entries missing k or t are skipped.
        assertFalse(def.contains("nokind"));
        // The unknown type is stored as the string "42".
        assertEquals("42", def.getString("odd", null));
        importFile("boostify-prefs-bad.xml");
        // A parse failure ends in the failure toast rather than a partial import.
        assertEquals("Import failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressRenamesDeletesAndShares() throws Exception {
        File f = write("boostify-prefs-one.xml", "<boostifyPrefs/>");
        write("boostify-prefs-taken.xml", "<boostifyPrefs/>");
        open();

        // Blank names, names containing a slash and names already in use are each refused with
        // their own toast.
        rename(screen, f.getName(), "  ");
        assertEquals("Name cannot be empty", ShadowToast.getTextOfLatestToast());
        rename(screen, f.getName(), "a/b");
        assertEquals("Invalid name", ShadowToast.getTextOfLatestToast());
        rename(screen, f.getName(), "taken");
        assertEquals("A file with that name already exists", ShadowToast.getTextOfLatestToast());
        // Typing mine yields boostify-prefs-mine.xml, so the prefix and extension are added, and
        // the old file is gone.
        rename(screen, f.getName(), "mine");
        File mine = new File(dir, "boostify-prefs-mine.xml");
        assertTrue(mine.exists() && !f.exists());

        longPress(screen, mine.getName());
        // Option 2 shares the file: a chooser wraps a send intent whose stream is a content URI
        // from the app's file provider.
        choose(2);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("com.dornelor.boostify.w4b.fileprovider", uri.getAuthority());

        longPress(screen, mine.getName());
        // Option 1 deletes, but only after the dialog is confirmed.
        choose(1);
        press(BUTTON_POSITIVE);
        assertFalse(mine.exists());
    }

    @Test
    public void withoutAllFilesAccessThePermissionDialogLeadsToItsSetting() {
        // With all-files access denied, opening the screen shows a dialog. Its positive button
        // opens the system page for that permission.
        allFilesAccess(android.app.AppOpsManager.MODE_ERRORED);
        open();
        press(BUTTON_POSITIVE);
        assertEquals(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void deleteAllRemovesEveryExportAfterConfirmAndSaysWhenNone() throws Exception {
        write("boostify-prefs-1.xml", "<boostifyPrefs/>");
        write("boostify-prefs-2.xml", "<boostifyPrefs/>");
        open();
        // Delete all asks first. Once nothing is left, a second click only shows a toast.
        screen.findPreference("pref_delete_all_exports").performClick();
        press(BUTTON_POSITIVE);
        assertEquals(0, dir.list().length);
        assertEquals("No exports found", list().getPreference(0).getTitle().toString());
        screen.findPreference("pref_delete_all_exports").performClick();
        assertEquals("No export files to delete", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportImportAndResetLeftRunningStillEndWithTheirMessage() throws Exception {
        def.edit().putString("s", "text").commit();
        open();
        screen.findPreference("pref_export_now").performClick();
        // Leaving the screen before the export finishes must neither stop it nor lose its toast.
        back(activity);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("Exported"));

        def.edit().putString("s", "changed").commit();
        open();
        ((TwoStatePreference) screen.findPreference("pref_import_toggle")).performClick();
        list().getPreference(0).performClick();
        // The dialog is confirmed and the screen left at once; the import still completes and its
        // value lands.
        pressThenBack(activity, BUTTON_POSITIVE);
        waitFor(() -> "Settings imported".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> "text".equals(def.getString("s", null)));

        // restarts counts restart requests, so a rise shows the reset still asked for one after
        // the screen was left.
        long before = restarts();
        open();
        screen.findPreference("pref_reset_defaults").performClick();
        pressThenBack(activity, BUTTON_POSITIVE);
        waitFor(() -> "Settings reset to defaults".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(restarts() > before);
    }

    @Test
    public void resetClearsAppliesDefaultsTurnsImportOffAndAsksForRestart() {
        open();
        TwoStatePreference toggle = screen.findPreference("pref_import_toggle");
        // The toggle is switched on so the test can show that reset turns it off.
        toggle.performClick();
        // custom has no default and must vanish. tasker must come back at its default of false.
        def.edit().putString("custom", "x").putBoolean("tasker", true).commit();
        screen.findPreference("pref_reset_defaults").performClick();
        press(BUTTON_POSITIVE);
        waitFor(() -> "Settings reset to defaults".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(def.contains("custom"));
        assertTrue(def.contains("tasker"));
        assertFalse(def.getBoolean("tasker", true));
        assertFalse(toggle.isChecked());
        assertTrue(restarts() >= 1);
    }
}
