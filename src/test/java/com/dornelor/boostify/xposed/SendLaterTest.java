package com.dornelor.boostify.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.preference.PreferenceManager;

import com.dornelor.boostify.activities.ForceStartActivity;
import com.dornelor.boostify.stores.ScheduleStore;
import com.whatsapp.HostSend;

import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.XposedHost;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SendLaterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A WhatsApp-like chat screen: package com.whatsapp, a jid extra, a text field, a send button. */
    public static class ChatActivity extends Activity {
        /**
         * Makes the activity report the WhatsApp package, whatever package Robolectric runs it
         * under.
         */
        @Override
        public String getPackageName() {
            return "com.whatsapp";
        }

        @Override
        protected void onCreate(Bundle b) {
            super.onCreate(b);
            LinearLayout root = new LinearLayout(this);
            // The text field exists only when a text extra is given, so leaving the extra out
            // gives a screen with no input field at all.
            if (getIntent().hasExtra("text")) {
                EditText field = new EditText(this);
                field.setText(getIntent().getStringExtra("text"));
                root.addView(field);
            }
            // The send button is always added last, which longPressSend relies on to find it.
            ImageButton send = new ImageButton(this);
            send.setContentDescription("Send");
            root.addView(send);
            setContentView(root);
        }
    }

    @Before
    public void reset() {
        // HOOKS and SENT are static and outlive a test, so they are emptied first; stale hooks
        // would otherwise run again under afterCall.
        XposedHelpers.HOOKS.clear();
        HostSend.SENT.clear();
    }

    private void loadInWhatsApp(boolean sendLater) {
        // commit writes synchronously, so the value is in place before handleLoadPackage runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_enable_send_later", sendLater).commit();
        XC_LoadPackage.LoadPackageParam p = new XC_LoadPackage.LoadPackageParam();
        p.packageName = "com.whatsapp";
        // The test's own class loader plays WhatsApp's, so classes named under com.whatsapp
        // resolve to the stubs.
        p.classLoader = getClass().getClassLoader();
        new XposedEntry().handleLoadPackage(p);
    }

    /** Resumes the chat (with the framework running the recorded hooks) and long-presses send. */
    private ChatActivity longPressSend(String jid, String text) throws Throwable {
        Intent i = new Intent(app, ChatActivity.class);
        if (jid != null) i.putExtra("jid", jid);
        if (text != null) i.putExtra("text", text);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, i).setup().get();
        // Robolectric never calls the recorded hooks itself, so the after-callbacks of
        // Activity.onResume are run by hand on this chat.
        XposedHost.afterCall(Activity.class, "onResume", chat);
        ViewGroup root = (ViewGroup) ((ViewGroup) chat.findViewById(android.R.id.content)).getChildAt(0);
        // The last child of the layout root is the send button.
        root.getChildAt(root.getChildCount() - 1).performLongClick();
        return chat;
    }

    /**
     * Collects NumberPickers depth first in layout order; pick takes the first three as hours,
     * minutes and seconds.
     */
    private static List<NumberPicker> pickers(View v, List<NumberPicker> out) {
        if (v instanceof NumberPicker) out.add((NumberPicker) v);
        else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) pickers(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /** Picks the date and HH:MM:SS of c in the two dialogs and taps Schedule. */
    private static void pick(Calendar c) {
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dp.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the date brings up the time dialog through the main looper, so the looper is
        // idled before the latest dialog is read.
        ShadowLooper.idleMainLooper();
        AlertDialog time = (AlertDialog) ShadowDialog.getLatestDialog();
        List<NumberPicker> hms = pickers(time.getWindow().getDecorView(), new java.util.ArrayList<>());
        hms.get(0).setValue(c.get(Calendar.HOUR_OF_DAY));
        hms.get(1).setValue(c.get(Calendar.MINUTE));
        hms.get(2).setValue(c.get(Calendar.SECOND));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private List<Intent> registered() {
        // Robolectric records every broadcast the app sends, so this keeps only those with the
        // registration action.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "com.dornelor.boostify.SENDLATER_REGISTER".equals(i.getAction())).collect(Collectors.toList());
    }

    @Test
    public void scheduledMessageIsRegisteredStoredArmedAndSentAtTheAlarm() throws Throwable {
        loadInWhatsApp(true);
        ChatActivity chat = longPressSend("491701234567@s.whatsapp.net", "hello later");
        Calendar when = Calendar.getInstance();
        // Milliseconds are zeroed because the dialogs set the time only to the second, so the
        // registered time must equal this value exactly.
        when.add(Calendar.DAY_OF_YEAR, 2);
        when.set(Calendar.MILLISECOND, 0);
        pick(when);

        Intent reg = registered().get(0);
        // The number extra drops the @s.whatsapp.net suffix, while the group case below shows a
        // @g.us JID kept whole.
        assertEquals("491701234567", reg.getStringExtra("number"));
        assertEquals("hello later", reg.getStringExtra("message"));
        assertEquals(when.getTimeInMillis(), reg.getLongExtra("at", 0));
        // After scheduling, the chat's input field is emptied.
        assertEquals("", ((EditText) ((ViewGroup) ((ViewGroup) chat.findViewById(android.R.id.content)).getChildAt(0))
                .getChildAt(0)).getText().toString());

        // The app's manifest receiver took it: stored with the full JID and armed exactly.
        JSONObject stored = ScheduleStore.getAll(app).getJSONObject(0);
        assertEquals("491701234567@s.whatsapp.net", stored.getString("jid"));
        // The stored entry and the broadcast carry the same id.
        assertEquals(reg.getIntExtra("id", 0), stored.getInt("id"));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(when.getTimeInMillis(), alarm.getTriggerAtMs());

        // Firing the alarm makes the stored entry send, and the full JID, not the bare number,
        // reaches HostSend.
        alarms.fireAlarm(alarm);
        ShadowLooper.idleMainLooper();
        assertEquals(1, HostSend.SENT.size());
        assertEquals("491701234567@s.whatsapp.net", HostSend.SENT.get(0)[0]);
        assertEquals("hello later", HostSend.SENT.get(0)[1]);
    }

    @Test
    public void aTimeAlreadyPastMovesOneDayOn() throws Throwable {
        loadInWhatsApp(true);
        longPressSend("12345-67890@g.us", "group note");
        Calendar past = Calendar.getInstance();
        // An hour ago today: the date dialog picks today and the time dialog a time already gone,
        // so the registration must fall a day later, as added below.
        past.add(Calendar.HOUR_OF_DAY, -1);
        past.set(Calendar.MILLISECOND, 0);
        pick(past);
        past.add(Calendar.DAY_OF_YEAR, 1);
        Intent reg = registered().get(0);
        assertEquals(past.getTimeInMillis(), reg.getLongExtra("at", 0));
        assertEquals("12345-67890@g.us", reg.getStringExtra("number"));
    }

    @Test
    public void registrationIsAddressedToThisAppEvenWhenWhatsAppCannotSeeIt() throws Throwable {
        loadInWhatsApp(true);
        longPressSend("491701234567@s.whatsapp.net", "private words");
        // With the app's own package removed, only an explicit package on the intent, as asserted,
        // still names the receiver.
        shadowOf(app.getPackageManager()).removePackage(app.getPackageName());
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_YEAR, 1);
        pick(when);
        assertEquals("com.dornelor.boostify.w4b", registered().get(0).getPackage());
    }

    @Test
    public void missingFieldBlankTextOrNoJidToastsAndSendsNothing() throws Throwable {
        loadInWhatsApp(true);
        // Each case lacks one thing (no field, blank text, then no jid extra), and each gives its
        // own toast.
        longPressSend("491701234567@s.whatsapp.net", null);
        assertEquals("No input field found", ShadowToast.getTextOfLatestToast());
        longPressSend("491701234567@s.whatsapp.net", "   ");
        assertEquals("Type a message first", ShadowToast.getTextOfLatestToast());
        longPressSend(null, "hi");
        assertEquals("Could not resolve JID", ShadowToast.getTextOfLatestToast());
        // None of the three cases produces a registration.
        assertTrue(registered().isEmpty());
    }

    @Test
    public void sendLaterOffHooksNothingAndOtherAppsAreLeftAlone() {
        loadInWhatsApp(false);
        // With the preference off, nothing is hooked on Activity.onResume.
        assertFalse(XposedHost.isHooked(Activity.class, "onResume"));
        XposedHelpers.HOOKS.clear();
        // No class loader is set, and none is needed, since another package gets no hooks at all.
        XC_LoadPackage.LoadPackageParam p = new XC_LoadPackage.LoadPackageParam();
        p.packageName = "com.android.chrome";
        new XposedEntry().handleLoadPackage(p);
        assertTrue(XposedHelpers.HOOKS.isEmpty());
    }

    @Test
    public void restartRequestInsideWhatsAppRelaunchesItThroughForceStart() throws Throwable {
        loadInWhatsApp(false);
        // Runs the hooks placed on application start, as WhatsApp's Instrumentation would, with
        // the app as the argument; no receiver object is needed.
        XposedHost.afterCall(Instrumentation.class, "callApplicationOnCreate", null, app);
        // The receiver those hooks registered answers this broadcast by starting
        // ForceStartActivity for com.whatsapp and killing the current process.
        app.sendBroadcast(new Intent("com.dornelor.boostify.w4b.MANUAL_RESTART"));
        ShadowLooper.idleMainLooper();
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals(ForceStartActivity.class.getName(), start.getComponent().getClassName());
        assertEquals("com.whatsapp", start.getStringExtra("pkg"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        ComponentName main = new ComponentName("com.whatsapp", "com.whatsapp.Main");
        // WhatsApp's launcher activity is registered so that ForceStartActivity can resolve it
        // from the pkg extra.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        ForceStartActivity force = Robolectric.buildActivity(ForceStartActivity.class, start).setup().get();
        Intent opened = shadowOf(force).getNextStartedActivity();
        assertEquals(main, opened.getComponent());
        // It closes itself once WhatsApp is opened.
        assertTrue(force.isFinishing());
    }

    @Test
    public void forceStartFinishesAloneWithoutAPackageToOpen() {
        // With no pkg extra, or with a package that is not installed, it finishes at once and
        // starts nothing.
        ForceStartActivity none = Robolectric.buildActivity(ForceStartActivity.class).setup().get();
        assertTrue(none.isFinishing());
        ForceStartActivity unknown = Robolectric.buildActivity(ForceStartActivity.class,
                new Intent().putExtra("pkg", "com.example.absent")).setup().get();
        assertTrue(unknown.isFinishing());
        assertEquals(null, shadowOf(unknown).getNextStartedActivity());
    }
}
