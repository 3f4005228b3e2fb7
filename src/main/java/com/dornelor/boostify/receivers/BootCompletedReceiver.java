/*
 * Rebuilds alarms for stored send-later entries after a boot, a locked boot or a replacement of
 * this app's package, ignoring any other action. It first migrates legacy entries through
 * ScheduleStore, then reads every entry and arms one alarm per valid entry. Each alarm carries
 * ACTION_SENT with the id, jid and message as extras, for the receiver that does the sending. The
 * request code is the entry id, as when an entry is first registered, so re-arming an entry
 * replaces its existing alarm instead of adding a second one.
 */
package com.dornelor.boostify.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.dornelor.boostify.stores.ScheduleStore;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Re-registers all pending send-later alarms after boot.
 * Do NOT send immediately here.
 */
public class BootCompletedReceiver extends BroadcastReceiver {

    private static final String TAG = "Boostify/SendLater";
    public static final String ACTION_SENT = "com.dornelor.boostify.MESSAGE_SENT";
    /**
     * 10 * 60 * 1000 = 600000 ms; an entry due at now - 700000 is skipped, one due at now - 300000
     * is armed for now + 1500.
     */
    private static final long LATE_DROP_MS = 10 * 60 * 1000L; // drop if >10m late

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                    && !"android.intent.action.LOCKED_BOOT_COMPLETED".equals(action)
                    && !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) return;

            int migrated = ScheduleStore.migrateLegacy(context);
            long now = System.currentTimeMillis();
            JSONArray arr = ScheduleStore.getAll(context);
            Log.i(TAG, "BOOT got " + arr.length() + " items; migrated=" + migrated + "; now=" + now);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Before API 31 no exact-alarm permission check exists, so exact alarms are assumed
            // allowed; from then on canScheduleExactAlarms decides, and a null AlarmManager means
            // exact alarms are not used.
            boolean canExactS = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || (am != null && am.canScheduleExactAlarms());

            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                int id = o.optInt("id", 0);
                long at = o.optLong("at", 0L);
                String jid = o.optString("jid", null);
                String msg = o.optString("message", null);
                // Entries lacking a non-zero id, a non-empty jid, a message or a positive time are
                // skipped without any log.
                if (id == 0 || jid == null || jid.isEmpty() || msg == null || at <= 0) continue;

                long late = now - at;
                if (late > LATE_DROP_MS) {
                    Log.i(TAG, "BOOT drop old id=" + id + " lateByMs=" + late);
                    continue;
                }
                // An entry that is at most ten minutes overdue is fired 1.5 s from now instead of
                // at its past time.
                long triggerAt = (at > now) ? at : (now + 1500); // already due: fire shortly

                Intent fire = new Intent(ACTION_SENT)
                        .setPackage(context.getPackageName())
                        .putExtra("id", id)
                        .putExtra("jid", jid)
                        .putExtra("message", msg);

                // FLAG_UPDATE_CURRENT with the same request code overwrites the extras of a
                // matching pending intent.
                PendingIntent pi = PendingIntent.getBroadcast(
                        context, id, fire,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );

                if (am != null) {
                    try {
                        if (canExactS) {
                            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
                        } else {
                            am.set(AlarmManager.RTC_WAKEUP, triggerAt, pi);
                        }
                        Log.i(TAG, "BOOT rescheduling id=" + id + " exactOk=" + canExactS);
                    } catch (SecurityException se) {
                        Log.e(TAG, "BOOT SecurityException id=" + id, se);
                        am.set(AlarmManager.RTC_WAKEUP, triggerAt, pi); // fallback
                    }
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "BootCompletedReceiver error", t);
        }
    }
}
