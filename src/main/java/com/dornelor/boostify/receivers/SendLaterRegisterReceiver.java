/*
 * Takes a send-later request, stores it, and arms an exact wake-up alarm for its time, but never
 * sends anything itself. It migrates legacy entries, reads id, at and message, and resolves the
 * target from "jid", "jid_full" or "number". The target is normalized with JidUtils, and
 * incomplete requests are dropped. Storing happens before the alarm is armed, so the entry exists
 * even if arming fails and can be re-armed by the boot receiver. The fired intent matches the one
 * BootCompletedReceiver builds, so ACTION_SENT and the extra keys must stay identical in both.
 */
package com.dornelor.boostify.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.dornelor.boostify.stores.ScheduleStore;
import com.dornelor.boostify.utils.JidUtils;

/**
 * Stores the schedule - NEVER sends immediately here.
 */
public class SendLaterRegisterReceiver extends BroadcastReceiver {

    private static final String TAG = "Boostify/SendLater";
    public static final String ACTION_SENT = "com.dornelor.boostify.MESSAGE_SENT";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // 1) migrate legacy schedules
            ScheduleStore.migrateLegacy(context);

            // 2) read & normalize
            int id = intent.getIntExtra("id", 0);
            // at is wall-clock epoch milliseconds, as the RTC_WAKEUP alarm below needs; a past
            // time makes the alarm fire right away.
            long at = intent.getLongExtra("at", 0L);
            String msg = intent.getStringExtra("message");

            String jidIn = intent.getStringExtra("jid");
            if (TextUtils.isEmpty(jidIn)) jidIn = intent.getStringExtra("jid_full");
            if (TextUtils.isEmpty(jidIn)) jidIn = intent.getStringExtra("number");

            String jid = JidUtils.normalizeToFullJid(jidIn);

            Log.i(TAG, "REGISTER got id=" + id + " jidIn=" + jidIn + " jid=" + jid + " at(ms)=" + at + " now(ms)=" + System.currentTimeMillis());

            // The legacy migration above has already run, even for requests rejected here.
            if (id == 0 || TextUtils.isEmpty(jid) || TextUtils.isEmpty(msg) || at <= 0) return;

            // 3) store FIRST (always)
            ScheduleStore.add(context, id, jid, msg, at);

            // 4) schedule alarm at exact time
            Intent fire = new Intent(ACTION_SENT)
                    .setPackage(context.getPackageName())
                    .putExtra("id", id)
                    .putExtra("jid", jid)
                    .putExtra("message", msg);

            // Using id as the request code means that registering the same id again updates the
            // extras and replaces the earlier alarm instead of adding a second one.
            PendingIntent pi = PendingIntent.getBroadcast(
                    context,
                    /* requestCode */ id,
                    fire,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                try {
                    // Unlike the boot path, no canScheduleExactAlarms check is made here; a
                    // refusal surfaces as the SecurityException handled below.
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
                    Log.i(TAG, "REGISTER scheduled setExactAndAllowWhileIdle id=" + id);
                } catch (SecurityException se) {
                    Log.e(TAG, "REGISTER SecurityException id=" + id, se);
                    // The inexact fallback still wakes the device, but may deliver later than at.
                    am.set(AlarmManager.RTC_WAKEUP, at, pi); // fallback
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "REGISTER error", t);
        }
    }
}
