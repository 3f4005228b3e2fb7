/*
 * Checks two backup rules under Robolectric. First, BackupNaming builds names from the detected
 * variant, the package, a sanitised label, a UTC timestamp and a media marker, and adds a counter
 * when an earlier name already exists in the backups directory. Second, the private shell-quoting
 * helper of BackupRestoreService, reached by reflection, must survive a real sh process unchanged.
 */
package com.dornelor.boostify.backup;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.dornelor.boostify.services.BackupRestoreService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class BackupRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void namesCarryVariantScopeAndMediaAndTakenNamesGetASuffix() throws Exception {
        // The business package maps to business, while any other package and null both fall back
        // to regular.
        assertEquals("business", BackupNaming.detectVariant("com.whatsapp.w4b"));
        assertEquals("regular", BackupNaming.detectVariant("com.whatsapp"));
        assertEquals("regular", BackupNaming.detectVariant(null));

        File dir = BackupNaming.getBackupsDir(app);
        String name;
        String second;
        do { // again if the clock passed a second between the two names
            name = BackupNaming.buildFileName(app, "com.whatsapp", "full data!", true);
            // The empty file on disk is what the second call finds, which makes it pick a suffixed
            // name.
            new File(dir, name).createNewFile();
            second = BackupNaming.buildFileName(app, "com.whatsapp", "full data!", true);
        } while (!second.startsWith(name.replace("-media.tar.gz", "")));
        // The label "full data!" becomes full-data-: the space and the exclamation mark each turn
        // into a hyphen, hence the double hyphen before the timestamp. The timestamp is eight date
        // digits, six time digits and Z, and media=true adds -media before .tar.gz.
        assertEquals(true, name.matches("Boostify-regular-com\\.whatsapp-full-data--\\d{8}-\\d{6}Z-v0\\.9\\.0-beta-F9F60ED--media\\.tar\\.gz"));
        // The counter goes after -media, so the first taken name yields -media-2.
        assertEquals(name.replace("-media.tar.gz", "-media-2.tar.gz"), second);
        new File(dir, second).createNewFile();
        // With both the plain and the -2 names on disk the counter moves to 3, so every existing
        // name is skipped.
        assertEquals(name.replace("-media.tar.gz", "-media-3.tar.gz"),
                BackupNaming.buildFileName(app, "com.whatsapp", "full data!", true));
    }

    @Test
    public void shellQuotingSurvivesARealShell() throws Exception {
        // The method is invoked with a null receiver below, so it is static.
        Method shq = BackupRestoreService.class.getDeclaredMethod("shq", String.class);
        shq.setAccessible(true);
        for (String s : new String[]{"plain", "it's", "a'b''c", "$HOME `id` \"q\" \\n; rm", ""}) {
            // printf %s prints its argument verbatim with no newline, so stdout must equal the
            // input exactly. The cases cover single quotes, runs of quotes, dollar and backtick
            // expansion, double quotes, backslashes, a command separator and the empty string.
            Process p = new ProcessBuilder("sh", "-c", "printf %s " + shq.invoke(null, s)).start();
            assertEquals(s, new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            p.waitFor();
        }
    }
}
