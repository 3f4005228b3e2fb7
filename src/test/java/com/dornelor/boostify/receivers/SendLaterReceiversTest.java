/*
 * Exercises the send-later path under Robolectric. Raw JSON written straight into the
 * sendlater_store preferences plays the saved schedule. BootCompletedReceiver is then run to
 * migrate and rearm it, and the shadow AlarmManager shows which item ids got alarms and at what
 * time. The other tests check that the register and sent receivers ignore incomplete intents, that
 * ScheduleStore replaces items by id and migrates legacy target fields, and how the JID helpers
 * normalise numbers.
 */
package com.dornelor.boostify.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.dornelor.boostify.stores.ScheduleStore;
import com.dornelor.boostify.utils.JidUtils;
import com.dornelor.boostify.xposed.core.WppCore;
import com.whatsapp.HostSend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SendLaterReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the application's AlarmManager, read after a receiver runs to see what it
     * scheduled.
     */
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    private void storeRaw(JSONArray items) {
        // commit writes synchronously, so the array is in place before the receiver under test
        // reads the store.
        app.getSharedPreferences("sendlater_store", Context.MODE_PRIVATE).edit().putString("items", items.toString()).commit();
    }

    /**
     * key names the field that holds the target, so tests can write legacy forms such as number,
     * numIn or jid_full next to the current jid. The message is m followed by the id.
     */
    private static JSONObject item(int id, String key, String target, long at) throws Exception {
        return new JSONObject().put("id", id).put(key, target).put("message", "m" + id).put("at", at);
    }

    /** Alarm trigger time per item id. */
    private Map<Integer, Long> armed() {
        Map<Integer, Long> out = new HashMap<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // The item id travels as an int extra on each alarm's PendingIntent; a missing extra
            // maps to 0.
            out.put(shadowOf(a.operation).getSavedIntent().getIntExtra("id", 0), a.getTriggerAtMs());
        }
        return out;
    }

    @Test
    public void bootMigratesLegacyRearmsPendingFiresDueShortlyAndDropsLate() throws Exception {
        // Item 1 is one hour ahead, item 2 two minutes overdue, item 3 twenty minutes overdue and
        // item 4 one minute ahead.
        long now = System.currentTimeMillis();
        storeRaw(new JSONArray()
                .put(item(1, "number", "+49 170 1234567", now + 3_600_000))
                .put(item(2, "jid", "4911111@s.whatsapp.net", now - 120_000))
                .put(item(3, "jid", "4922222@s.whatsapp.net", now - 20 * 60_000))
                .put(item(4, "numIn", "12345-67890", now + 60_000)));
        new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));

        JSONArray items = ScheduleStore.getAll(app);
        // Item 1's number lost its plus sign and spaces and became a personal jid, and its number
        // field was removed.
        assertEquals("491701234567@s.whatsapp.net", items.getJSONObject(0).getString("jid"));
        assertFalse(items.getJSONObject(0).has("number"));
        // A hyphenated numIn value becomes a group jid.
        assertEquals("12345-67890@g.us", items.getJSONObject(3).getString("jid"));
        Map<Integer, Long> armed = armed();
        // Items 1, 2 and 4 are armed. Item 3 is too far overdue and gets no alarm.
        assertEquals(3, armed.size());
        // A future item keeps its exact trigger time.
        assertEquals(now + 3_600_000, (long) armed.get(1));
        // The two-minute-overdue item is fired soon instead: at least 1.5 s and under a minute
        // from now.
        assertTrue(armed.get(2) >= now + 1500 && armed.get(2) < now + 60_000);
        assertFalse(armed.containsKey(3));
    }

    @Test
    public void bootIgnoresOtherActions() throws Exception {
        storeRaw(new JSONArray().put(item(1, "jid", "4911111@s.whatsapp.net", System.currentTimeMillis() + 60_000)));
        // Any action other than boot completed must leave the stored item unarmed.
        new BootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void registerWithoutRequiredExtrasStoresNothingAndSendWithoutMessageSendsNothing() {
        // This intent carries number instead of jid, and the receiver stores and arms nothing for
        // it.
        new SendLaterRegisterReceiver().onReceive(app, new Intent("com.dornelor.boostify.SENDLATER_REGISTER")
                .putExtra("id", 5).putExtra("number", "4911111").putExtra("message", "x"));
        assertEquals(0, ScheduleStore.getAll(app).length());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // SENT is static, so it is cleared first. Then neither a jid-only nor a message-only
        // intent may add a send.
        HostSend.SENT.clear();
        new MessageSentReceiver().onReceive(app, new Intent("com.dornelor.boostify.MESSAGE_SENT").putExtra("jid", "4911111@s.whatsapp.net"));
        new MessageSentReceiver().onReceive(app, new Intent("com.dornelor.boostify.MESSAGE_SENT").putExtra("message", "x"));
        assertTrue(HostSend.SENT.isEmpty());
    }

    @Test
    public void storeReplacesBySameIdAndLegacyJidFullWinsOverNumber() throws Exception {
        ScheduleStore.add(app, 1, "a@s.whatsapp.net", "one", 10);
        ScheduleStore.add(app, 2, "b@s.whatsapp.net", "two", 20);
        // Adding id 1 again replaces its entry instead of appending, which leaves two items. The
        // replacement ends up at index 1, after id 2.
        ScheduleStore.add(app, 1, "c@s.whatsapp.net", "one again", 30);
        JSONArray all = ScheduleStore.getAll(app);
        assertEquals(2, all.length());
        assertEquals("one again", all.getJSONObject(1).getString("message"));

        // One legacy item holding both jid_full and number.
        storeRaw(new JSONArray().put(item(7, "jid_full", "4933333@s.whatsapp.net", 1).put("number", "4944444")));
        // migrateLegacy reports 1 for the changed item and takes jid_full over number. A second
        // pass finds nothing left and reports 0.
        assertEquals(1, ScheduleStore.migrateLegacy(app));
        assertEquals("4933333@s.whatsapp.net", ScheduleStore.getAll(app).getJSONObject(0).getString("jid"));
        assertEquals(0, ScheduleStore.migrateLegacy(app));
    }

    @Test
    public void jidFormsAndNumberNormalising() {
        // normalizeToFullJid trims the input and strips + and separators from phone numbers,
        // giving a personal jid. It turns a bare hyphenated id such as 12345-67890 into a group
        // jid, leaves full jids as they are and returns an empty string for null.
        assertEquals("4912345@s.whatsapp.net", JidUtils.normalizeToFullJid(" +4912345 "));
        assertEquals("4912345@s.whatsapp.net", JidUtils.normalizeToFullJid("4912345@s.whatsapp.net"));
        assertEquals("12345-67890@g.us", JidUtils.normalizeToFullJid("12345-67890"));
        assertEquals("15551234567@s.whatsapp.net", JidUtils.normalizeToFullJid("+1 555-123-4567"));
        assertEquals("120363-abc@g.us", JidUtils.normalizeToFullJid("120363-abc@g.us"));
        assertEquals("", JidUtils.normalizeToFullJid(null));
        assertTrue(JidUtils.isGroupJid("1-2@g.us"));

        // normalizeNumber drops the part after the colon and the server. It gives the same result
        // when run on its own output and leaves group jids whole, so a group jid passed back
        // through normalizeToFullJid comes out unchanged.
        assertEquals("4912345", WppCore.normalizeNumber("4912345:12@s.whatsapp.net"));
        assertEquals("4912345", WppCore.normalizeNumber(WppCore.normalizeNumber("4912345@s.whatsapp.net")));
        assertEquals("12345-67890@g.us", WppCore.normalizeNumber("12345-67890@g.us"));
        assertEquals("12345-67890@g.us", JidUtils.normalizeToFullJid(WppCore.normalizeNumber("12345-67890@g.us")));
    }
}
