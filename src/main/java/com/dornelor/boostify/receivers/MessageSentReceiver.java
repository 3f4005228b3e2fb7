/*
 * Receives the ACTION_SENT alarm broadcast and sends the stored text through WppCore.sendMessage.
 * The target comes from the first non-empty extra among "jid", "jid_full" and "number". After a
 * send that returns normally, the entry is removed from ScheduleStore by its "id" extra, so a
 * later boot does not re-arm it.
 */
package com.dornelor.boostify.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.dornelor.boostify.stores.ScheduleStore;
import com.dornelor.boostify.xposed.core.WppCore;

/**
 * Sends the message at the scheduled time using WppCore.sendMessage(target, message).
 * Expects extras:
 *  - "jid" (or "jid_full")   -> target JID
 *  - "number"                -> alternate key if you pass only number
 *  - "message"               -> text to send
 */
public class MessageSentReceiver extends BroadcastReceiver {

    private static final String TAG = "MsgSentReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String jid = intent.getStringExtra("jid");
            if (TextUtils.isEmpty(jid)) {
                jid = intent.getStringExtra("jid_full");
            }
            if (TextUtils.isEmpty(jid)) {
                jid = intent.getStringExtra("number"); // allow raw number
            }
            String message = intent.getStringExtra("message");

            // Only a null message is rejected, so an empty string still goes to sendMessage.
            if (TextUtils.isEmpty(jid) || message == null) {
                Log.e(TAG, "Missing extras. target=" + jid + " message=" + (message != null));
                return;
            }

            Log.d(TAG, "onReceive: target='" + jid + "'");

            // If sendMessage throws, remove is skipped and the entry stays in the store; the error
            // is only logged below.
            WppCore.sendMessage(jid, message);
            // Sent, so it leaves the store and a later boot does not arm it again.
            ScheduleStore.remove(context, intent.getIntExtra("id", 0));

        } catch (Throwable t) {
            Log.e(TAG, "onReceive error", t);
        }
    }
}
