/*
 * Shows the general preference screen and guards turning on the send-later switch. Enabling it
 * needs the tasker switch on, exact-alarm permission on Android 12 and later, and an exemption
 * from battery optimization. When a requirement is missing, the change is refused, the matching
 * system settings page opens, and a flag records which step is pending. On return, onResume reads
 * that flag and either moves on to the battery step or sets the switch from the result.
 */
package com.dornelor.boostify.ui.fragments;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import com.dornelor.boostify.R;
import com.dornelor.boostify.ui.fragments.base.BasePreferenceFragment;

/**
 * General > General Preferences
 *  - preference_general_home.xml
 */
public class GeneralPreferencesFragment extends BasePreferenceFragment {

    private static final String KEY_TASKER = "tasker";
    private static final String KEY_SEND_LATER = "pref_enable_send_later";

    /**
     * Null when the XML has no preference under that key; then no gating is installed and
     * setSendLaterChecked does nothing.
     */
    private TwoStatePreference prefSendLater;

    /**
     * Each flag is set just before leaving for a settings page and cleared in onResume, so only
     * the next resume acts on it. At most one flag is handled per resume, exact alarm first.
     */
    private boolean awaitingExactAlarm = false;
    private boolean awaitingBatteryPrompt = false;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preference_general_home, rootKey);
        setDisplayHomeAsUpEnabled(true);   // enables Up on this screen
        refreshToolbarTitle();             // refresh title

        // The assignment assumes the XML declares a two-state preference under this key.
        prefSendLater = findPreference(KEY_SEND_LATER);
        if (prefSendLater != null) {
            // Advanced gating when user tries to ENABLE Send Later:
            prefSendLater.setOnPreferenceChangeListener((pref, newValue) -> {
                // The cast relies on a two-state preference passing a Boolean as the new value.
                boolean wantOn = (boolean) newValue;
                if (!wantOn) {
                    // Turning off is always allowed
                    return true;
                }

                // 1) Tasker must be enabled first
                Preference prefTasker = findPreference(KEY_TASKER);
                // A tasker preference that is missing or is not a two-state preference counts as
                // off.
                boolean taskerOn = (prefTasker instanceof TwoStatePreference
                        && ((TwoStatePreference) prefTasker).isChecked());
                if (!taskerOn) {
                    Toast.makeText(requireContext(), "Enable Tasker Automation first.", Toast.LENGTH_SHORT).show();
                    return false;
                }

                // 2) Exact alarms on Android 12+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !isExactAlarmAllowed(requireContext())) {
                    // Only one settings page opens per attempt; the battery step waits until
                    // onResume confirms the alarm permission and calls
                    // promptBatteryOptimizationIfNeeded.
                    awaitingExactAlarm = true;
                    openExactAlarmSettings();
                    return false; // revert toggle visually until permission granted
                }

                // 3) Battery optimization exemption
                if (!isIgnoringBatteryOptimizations(requireContext())) {
                    awaitingBatteryPrompt = true;
                    openBatteryOptimizationPrompt();
                    return false; // revert until allowed/granted
                }

                // All good
                return true;
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (awaitingExactAlarm) {
            // Returned from Alarms & reminders settings
            awaitingExactAlarm = false;
            if (isExactAlarmAllowed(requireContext())) {
                promptBatteryOptimizationIfNeeded();
            } else {
                // The permission is still missing, so the switch stays off and the user has to try
                // again.
                setSendLaterChecked(false);
            }
        } else if (awaitingBatteryPrompt) {
            // Returned from battery optimization settings
            awaitingBatteryPrompt = false;
            // setChecked persists the value without calling the change listener, so the exemption
            // is checked here: declining the prompt leaves Send Later off.
            setSendLaterChecked(isIgnoringBatteryOptimizations(requireContext()));
        }
    }

    private void setSendLaterChecked(boolean value) {
        if (prefSendLater != null) prefSendLater.setChecked(value);
    }

    // ----- Permissions helpers -----

    private boolean isExactAlarmAllowed(Context ctx) {
        // Below Android 12 exact alarms need no permission, so the check passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        return am != null && am.canScheduleExactAlarms();
    }

    private void openExactAlarmSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return; // only for Android 12+
        try {
            // If the request screen cannot be opened, the app's details page is tried. If that
            // also fails nothing opens, and awaitingExactAlarm stays set until the next resume.
            Intent it = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                    .setData(Uri.parse("package:" + requireContext().getPackageName()));
            startActivity(it);
        } catch (Exception ignored) {
            try {
                Intent it = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.fromParts("package", requireContext().getPackageName(), null));
                startActivity(it);
            } catch (Exception ignored2) { }
        }
    }

    private boolean isIgnoringBatteryOptimizations(Context ctx) {
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
    }

    private void openBatteryOptimizationPrompt() {
        final Context ctx = requireContext();
        try {
            // Three screens are tried in turn: the per-app exemption request, the general battery
            // optimization list, then the app's details page.
            Intent it = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    .setData(Uri.parse("package:" + ctx.getPackageName()));
            startActivity(it);
        } catch (Exception ignored) {
            try {
                startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (Exception ignored2) {
                try {
                    Intent it = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.fromParts("package", ctx.getPackageName(), null));
                    startActivity(it);
                } catch (Exception ignored3) { }
            }
        }
        // The toast is shown whichever screen opened, even if none did.
        Toast.makeText(ctx, getString(R.string.send_later_battery_msg), Toast.LENGTH_LONG).show();
    }

    private void promptBatteryOptimizationIfNeeded() {
        // Reached only from onResume after exact alarms are confirmed. If the exemption already
        // exists, the switch is set directly, because the change listener refused the earlier
        // attempt and never stored true.
        if (!isIgnoringBatteryOptimizations(requireContext())) {
            awaitingBatteryPrompt = true;
            openBatteryOptimizationPrompt();
        } else {
            // Already allowed; keep the toggle ON
            setSendLaterChecked(true);
        }
    }
}
