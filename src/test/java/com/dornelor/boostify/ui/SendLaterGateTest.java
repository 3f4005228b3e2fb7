/*
 * Walks the Send Later switch through its chain of preconditions: Tasker Automation must be on,
 * then exact alarms must be allowed, then the app must be exempt from battery optimization. Each
 * missing grant leaves the switch off, and past the Tasker step it opens the matching system
 * settings screen. Coming back to the activity (pause then resume) checks the next grant, and the
 * switch turns itself on only on a resume once all three hold.
 */
package com.dornelor.boostify.ui;

import static com.dornelor.boostify.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;
import android.provider.Settings;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import com.dornelor.boostify.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SendLaterGateTest {

    @Test
    public void sendLaterSwitchesOnOnlyAfterTaskerExactAlarmsAndBatteryExemption() {
        // Exact alarms start denied, so the second tap has to go to the alarm settings screen.
        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        idle();
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) tap(a, "nav_general_prefs");
        TwoStatePreference sendLater = prefs.findPreference("pref_enable_send_later");

        sendLater.performClick();
        assertEquals("Enable Tasker Automation first.", ShadowToast.getTextOfLatestToast());
        assertFalse(sendLater.isChecked());

        ((TwoStatePreference) prefs.findPreference("tasker")).performClick();
        sendLater.performClick();
        assertFalse(sendLater.isChecked());
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(a).getNextStartedActivity().getAction());

        // Back from the alarm settings with the grant: the chain goes on to the battery prompt.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Pausing and resuming stands in for the user coming back from the settings screen, which
        // is where the chain carries on.
        c.pause().resume();
        idle();
        assertFalse(sendLater.isChecked());
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).getNextStartedActivity().getAction());

        // Back from the battery prompt having declined: Send Later stays off, and asks again.
        c.pause().resume();
        idle();
        assertFalse(sendLater.isChecked());
        sendLater.performClick();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).getNextStartedActivity().getAction());

        // With the exemption granted, the next resume is the one that finally turns Send Later on.
        shadowOf(a.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(a.getPackageName(), true);
        c.pause().resume();
        idle();
        assertTrue(sendLater.isChecked());

        // Turning it off needs none of the checks.
        sendLater.performClick();
        assertFalse(sendLater.isChecked());
    }
}
