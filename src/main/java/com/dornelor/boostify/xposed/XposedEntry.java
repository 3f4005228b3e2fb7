/*
 * Runs in every process the Xposed framework loads, but acts only in com.whatsapp and
 * com.whatsapp.w4b. It gives the host's class loader to WppCore and reads the module's
 * preferences. It hooks Send Later when that switch is on. It also hooks
 * Instrumentation.callApplicationOnCreate, so that once the host's Application exists, a receiver
 * for ACTION_MANUAL_RESTART is registered on it. The receiver starts ForceStartActivity in the
 * module's package with the host's package name, then kills the host process.
 */
package com.dornelor.boostify.xposed;

import android.app.Application;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Process;

import com.dornelor.boostify.BuildConfig;
import com.dornelor.boostify.activities.ForceStartActivity;
import com.dornelor.boostify.xposed.core.Feature;
import com.dornelor.boostify.xposed.core.WppCore;
import com.dornelor.boostify.xposed.features.general.SendLater;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XSharedPreferences;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

/** The module's start inside WhatsApp, named in assets/xposed_init. */
public class XposedEntry implements IXposedHookLoadPackage {

    /**
     * Built from the application id, so each build flavour sends and listens on its own action,
     * e.g. one ending ".w4b.MANUAL_RESTART".
     */
    public static final String ACTION_MANUAL_RESTART = BuildConfig.APPLICATION_ID + ".MANUAL_RESTART";

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) {
        final String pkg = lpparam.packageName;
        if (!"com.whatsapp".equals(pkg) && !"com.whatsapp.w4b".equals(pkg)) return;

        // Set before any feature hooks, because WppCore.sendMessage finds host classes through
        // this loader.
        WppCore.setClassLoader(lpparam.classLoader);
        // The switch below is read only once, at package load, so changing it takes effect after
        // the host restarts.
        XSharedPreferences prefs = new XSharedPreferences(BuildConfig.APPLICATION_ID);
        if (prefs.getBoolean("pref_enable_send_later", false)) {
            Feature sendLater = new SendLater(lpparam.classLoader, prefs);
            sendLater.doHook();
        }

        // Once WhatsApp's Application exists, it answers the app's restart request.
        XposedHelpers.findAndHookMethod(Instrumentation.class, "callApplicationOnCreate", Application.class,
                new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        registerRestartReceiver((Application) param.args[0], pkg);
                    }
                });
    }

    private static void registerRestartReceiver(Context context, String pkg) {
        BroadcastReceiver restart = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // The explicit component reaches the module's activity in its own package; the pkg
                // extra names the host being restarted.
                Intent start = new Intent()
                        .setClassName(BuildConfig.APPLICATION_ID, ForceStartActivity.class.getName())
                        .putExtra("pkg", pkg)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(start);
                // The host process ends right after handing the start request to the system.
                Process.killProcess(Process.myPid());
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_MANUAL_RESTART);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 a receiver for non-system broadcasts must say whether it is exported.
            // EXPORTED lets the module's separate app reach it.
            context.registerReceiver(restart, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(restart, filter);
        }
    }
}
