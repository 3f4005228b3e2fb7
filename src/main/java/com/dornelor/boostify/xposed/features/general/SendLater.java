/*
 * Adds a long-press action to the chat screen's send button that lets the user pick a date and a
 * time, then hands the typed message, the chat id and the chosen moment to a companion app by
 * broadcast. doHook hooks Activity resume. Each resume of an activity whose package starts with
 * com.whatsapp searches the view tree for a send button. The button's long-press handler reads the
 * visible text field and works out the chat id from intent extras or reflected fields. Picking a
 * date opens a second dialog with hour, minute and second wheels, and confirming computes a future
 * time, sends the register broadcast, clears the input and shows the scheduled time.
 */
package com.dornelor.boostify.xposed.features.general;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.dornelor.boostify.BuildConfig;
import com.dornelor.boostify.xposed.core.Feature;
import com.dornelor.boostify.xposed.core.WppCore;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Locale;

/**
 * Feature subclass. The constructor only passes the class loader and preferences up to Feature,
 * and doHook is where the hook is installed.
 */
public class SendLater extends Feature {
    private static final String TAG = "SendLaterNorm";
    /**
     * Action of the intent that scheduleBroadcast wraps in its alarm, with number and message as
     * extras.
     */
    private static final String ACTION_SENT = "com.dornelor.boostify.MESSAGE_SENT";
    /**
     * Action of the broadcast sent by registerWithApp, which carries the extras id, number,
     * message and at.
     */
    private static final String ACTION_REGISTER = "com.dornelor.boostify.SENDLATER_REGISTER";

    public SendLater(ClassLoader loader, XSharedPreferences preferences) {
        super(loader, preferences);
    }

    @Override
    public String getPluginName() {
        return "Send Later";
    }

    @Override
    public void doHook() {
        // Hook every Activity's onResume to attach the long-click listener to the send button.
        // This hooks the base Activity.onResume, so it runs on every resume of every activity in
        // the process. Setting the listener again replaces the old one, so listeners do not stack.
        XposedHelpers.findAndHookMethod(Activity.class, "onResume",
                new XC_MethodHook() {
                    @Override public void afterHookedMethod(MethodHookParam param) {
                        Activity a = (Activity) param.thisObject;
                        // Only WhatsApp activities
                        if (!a.getPackageName().startsWith("com.whatsapp")) return;
                        tryAttachLongClick(a);
                    }
                });
    }

    /**
     * Starts from the window's decor view and tries the id lookup first, then the
     * content-description scan. It returns quietly when there is no window or no button, so
     * activities without a send button are left untouched.
     */
    private void tryAttachLongClick(Activity activity) {
        View root = (activity.getWindow() != null) ? activity.getWindow().getDecorView() : null;
        if (root == null) return;

        // Try several common send button ids
        View send = findByIdName(root, activity, "send", "send_button", "menuitem_send", "voice_note_btn", "compose_send");
        if (send == null) {
            // Fallback: search clickable views whose content description contains "send"
            send = findFirstSendLike(root);
        }
        if (send == null) return;

        // The root is captured when the listener is attached, but the text field is searched on
        // each long-press, so the current text is read. Every branch returns true, which marks the
        // long-press as handled so lifting the finger does not also fire a normal click that would
        // send the message at once.
        send.setOnLongClickListener(v -> {
            // Find the message EditText and grab current text
            EditText input = findFirstEditText(root);
            if (input == null) { Toast.makeText(activity, "No input field found", Toast.LENGTH_SHORT).show(); return true; }
            String message = String.valueOf(input.getText());
            // Whitespace-only text is rejected, but the untrimmed text is what gets scheduled.
            if (TextUtils.isEmpty(message.trim())) { Toast.makeText(activity, "Type a message first", Toast.LENGTH_SHORT).show(); return true; }

            // Extract JID from intent or activity
            String jid = resolveCurrentJid(activity);
            if (jid == null) { Toast.makeText(activity, "Could not resolve JID", Toast.LENGTH_SHORT).show(); return true; }

            showDateTimePicker(activity, jid, message, input);
            return true; // consume
        });
    }

    /**
     * `now` is captured once when the date dialog opens. The date picker starts on today, and the
     * time wheels later start at the moment of the long-press rather than the moment the date was
     * chosen.
     */
    private void showDateTimePicker(Activity activity, String jid, String message, EditText inputToClear) {
        Calendar now = Calendar.getInstance();
        DatePickerDialog dp = new DatePickerDialog(activity, (view, year, month, dayOfMonth) -> {
            // After date selected, pick time (hour:min:sec)
            LinearLayout container = new LinearLayout(activity);
            container.setOrientation(LinearLayout.HORIZONTAL);
            // Converts 12dp to pixels: at density 2.0 this gives 24px of padding on each side.
            int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
            container.setPadding(pad, pad, pad, pad);

            NumberPicker hh = buildPicker(activity, 0, 23);
            NumberPicker mm = buildPicker(activity, 0, 59);
            NumberPicker ss = buildPicker(activity, 0, 59);

            hh.setValue(now.get(Calendar.HOUR_OF_DAY));
            mm.setValue(now.get(Calendar.MINUTE));
            ss.setValue(now.get(Calendar.SECOND));

            // A width of 0 with weight 1 on each picker splits the row into three equal columns.
            container.addView(hh, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            container.addView(mm, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            container.addView(ss, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            new AlertDialog.Builder(activity)
                    .setTitle("Send later (HH:MM:SS)")
                    .setView(container)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton("Schedule", (d, which) -> {
                        // Every field from year down to millisecond is overwritten, so only the
                        // default time zone from getInstance carries over. The zeroed millisecond
                        // keeps `at` on a whole second.
                        Calendar scheduled = Calendar.getInstance();
                        scheduled.set(Calendar.YEAR, year);
                        scheduled.set(Calendar.MONTH, month);
                        scheduled.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        scheduled.set(Calendar.HOUR_OF_DAY, hh.getValue());
                        scheduled.set(Calendar.MINUTE, mm.getValue());
                        scheduled.set(Calendar.SECOND, ss.getValue());
                        scheduled.set(Calendar.MILLISECOND, 0);

                        long at = scheduled.getTimeInMillis();
                        // Days are added until the time is ahead. For example, picking today at
                        // 09:00 when it is 10:00 schedules tomorrow at 09:00.
                        while (at <= System.currentTimeMillis()) {
                            // While the picked time is not in the future, push it one day ahead
                            scheduled.add(Calendar.DAY_OF_YEAR, 1);
                            at = scheduled.getTimeInMillis();
                        }

                        // Masking with 0x7FFFFFFF keeps the low 31 bits of the current millis, so
                        // the int is never negative. It becomes the id extra of the register
                        // broadcast.
                        int reqCode = (int) (System.currentTimeMillis() & 0x7FFFFFFF);
                        // Register the scheduled message with the Boostify app
                        registerWithApp(activity.getApplicationContext(), WppCore.normalizeNumber(jid), message, at, reqCode);
                        // Clear the input and hide the keyboard
                        if (inputToClear != null) {
                            // Any failure here is swallowed so that clearing the field can never
                            // stop the confirmation toast below.
                            try {
                                inputToClear.setText("");
                                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null) imm.hideSoftInputFromWindow(inputToClear.getWindowToken(), 0);
                            } catch (Throwable ignored) {}
                        }
                        // Calendar months are zero-based, hence the +1: March is stored as 2 and
                        // shown as 03.
                        String when = String.format(Locale.getDefault(), "%04d-%02d-%02d %02d:%02d:%02d",
                                scheduled.get(Calendar.YEAR),
                                scheduled.get(Calendar.MONTH) + 1,
                                scheduled.get(Calendar.DAY_OF_MONTH),
                                scheduled.get(Calendar.HOUR_OF_DAY),
                                scheduled.get(Calendar.MINUTE),
                                scheduled.get(Calendar.SECOND));
                        Toast.makeText(activity, "Scheduled for " + when, Toast.LENGTH_SHORT).show();
                    })
                    .show();
        }, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        dp.show();
    }

    /**
     * Builds an explicit broadcast and wraps it in an immutable PendingIntent keyed by a request
     * code. It then sets an exact RTC wakeup alarm at atMillis that may fire even while the device
     * is idle. FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
     * code. The code is returned even when no AlarmManager is available and no alarm is set.
     */
    private int scheduleBroadcast(Context ctx, String jid, String message, long atMillis) {
        Intent i = new Intent(ACTION_SENT);
        i.putExtra("number", jid);
        i.putExtra("message", message);
        i.setPackage(detectBoostifyPackage(ctx));

        int reqCode = (int) (System.currentTimeMillis() & 0x7FFFFFFF);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, reqCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi);
        }
        return reqCode;
    }

    /**
     * Sends one explicit broadcast addressed to the package chosen by detectBoostifyPackage. The
     * number is normalized again here before being put in the extras.
     */
    private void registerWithApp(Context ctx, String jid, String message, long atMillis, int reqCode) {
        // Normalize number for app storage
        String number = WppCore.normalizeNumber(jid);
        Intent reg = new Intent(ACTION_REGISTER)
                .putExtra("id", reqCode)
                .putExtra("number", number)
                .putExtra("message", message)
                .putExtra("at", atMillis);
        reg.setPackage(detectBoostifyPackage(ctx));
        ctx.sendBroadcast(reg);
    }

    /**
     * Wrapping lets the wheel roll from the maximum back to the minimum, for example from 59 to 0.
     */
    private NumberPicker buildPicker(Context ctx, int min, int max) {
        NumberPicker np = new NumberPicker(ctx);
        np.setMinValue(min);
        np.setMaxValue(max);
        np.setWrapSelectorWheel(true);
        return np;
    }

    /**
     * The candidates are checked in order, so the w4b package wins when both are installed.
     * getPackageInfo throws when a package is absent, and that candidate is skipped. When neither
     * can be seen from the host, the module's own app is named, so the broadcast is never implicit.
     */
    private String detectBoostifyPackage(Context ctx) {
        String[] candidates = new String[] {
                "com.dornelor.boostify.w4b",
                "com.dornelor.boostify"
        };
        PackageManager pm = ctx.getPackageManager();
        for (String p : candidates) {
            try { pm.getPackageInfo(p, 0); return p; } catch (Exception ignored) {}
        }
        return BuildConfig.APPLICATION_ID;
    }

    /**
     * First resolves the names against the host's own package, then against the two listed
     * packages. getIdentifier yields 0 for an unknown name. The first name that maps to an id and
     * to a view in the tree wins, so the order of names is their priority.
     */
    private View findByIdName(View root, Context ctx, String... names) {
        for (String n : names) {
            int id = ctx.getResources().getIdentifier(n, "id", ctx.getPackageName());
            if (id != 0) {
                View v = root.findViewById(id); if (v != null) return v;
            }
        }
        // Also try WhatsApp package explicitly
        String[] pkgs = new String[]{"com.whatsapp", "com.whatsapp.w4b"};
        for (String pkg : pkgs) {
            for (String n : names) {
                int id = ctx.getResources().getIdentifier(n, "id", pkg);
                if (id != 0) {
                    View v = root.findViewById(id); if (v != null) return v;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first, parent before children. It matches any clickable view whose description,
     * lowercased with the root locale, contains "send", so "Send" matches, and the first match in
     * tree order is returned.
     */
    private View findFirstSendLike(View root) {
        if (root == null) return null;
        if (root.isClickable() && root.getContentDescription() != null) {
            String d = root.getContentDescription().toString().toLowerCase(Locale.ROOT);
            if (d.contains("send")) return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View c = findFirstSendLike(vg.getChildAt(i));
                if (c != null) return c;
            }
        }
        return null;
    }

    /**
     * Depth-first. Only fields that are currently shown count, so a hidden EditText earlier in the
     * tree is skipped in favour of the first visible one.
     */
    private EditText findFirstEditText(View root) {
        if (root instanceof EditText && root.isShown()) return (EditText) root;
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                EditText et = findFirstEditText(vg.getChildAt(i));
                if (et != null) return et;
            }
        }
        return null;
    }

    /**
     * Checks the intent extras in the listed order and returns the first non-empty one. It then
     * walks the fields from the concrete class up to, but not including, Object, taking the first
     * non-null value whose runtime class name ends with "Jid". getRawString is preferred and
     * toString is the fallback. Any failure ends in null, which the caller reports with a toast.
     */
    private String resolveCurrentJid(Activity a) {
        // Try common intent extras
        String[] keys = {"jid", "JID", "chatJid", "conversation_jid", "rawJid"};
        for (String k : keys) {
            try {
                String v = a.getIntent().getStringExtra(k);
                if (!TextUtils.isEmpty(v)) return v;
            } catch (Throwable ignored) {}
        }
        // Try member fields via reflection: first value whose class name ends with "Jid"
        try {
            Class<?> c = a.getClass();
            Object jid = null;
            while (c != null && !c.equals(Object.class)) {
                for (Field f : c.getDeclaredFields()) {
                    // Needed to read private fields of the activity and its superclasses.
                    f.setAccessible(true);
                    Object v = f.get(a);
                    if (v != null) {
                        String n = v.getClass().getName();
                        if (n.endsWith("Jid")) { jid = v; break; }
                    }
                }
                // The inner break only leaves the field loop, so this check is what stops the walk
                // up the superclass chain.
                if (jid != null) break; else c = c.getSuperclass();
            }
            if (jid != null) {
                try {
                    Object raw = XposedHelpers.callMethod(jid, "getRawString");
                    if (raw != null) return String.valueOf(raw);
                } catch (Throwable ignored) {}
                return jid.toString();
            }
        } catch (Throwable ignored) {}
        return null;
    }
}
