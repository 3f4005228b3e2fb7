/*
 * Drives the module's entry the way the framework would. It sets Send Later from a system property
 * and reads the entry class name from assets/xposed_init. It builds that class and calls
 * handleLoadPackage for com.whatsapp.w4b. It then fires the recorded callApplicationOnCreate hook
 * through XposedHost. Finally it prints every hooked method and each receiver registered since.
 */
package com.dornelor.boostify;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;

import androidx.preference.PreferenceManager;
import androidx.test.platform.app.InstrumentationRegistry;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.XposedHost;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Loads the module as the Xposed framework does inside WhatsApp Business, and prints the hooks it placed
 * and the receiver it registered. -DsendLater=true turns the user's Send Later switch on.
 */
@RunWith(RobolectricTestRunner.class)
public class StartModule {
    @Test
    public void start() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        // Boolean.getBoolean is true only when system property "sendLater" is "true". commit
        // writes synchronously, before the module reads the value.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("pref_enable_send_later", Boolean.getBoolean("sendLater")).commit();
        String entry;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(app.getAssets().open("xposed_init")))) {
            // Only the first line is read, and trimmed. It names the entry class, which is then
            // built through its no-argument constructor.
            entry = r.readLine().trim();
        }
        XC_LoadPackage.LoadPackageParam p = new XC_LoadPackage.LoadPackageParam();
        p.packageName = "com.whatsapp.w4b";
        p.classLoader = getClass().getClassLoader();
        ((IXposedHookLoadPackage) Class.forName(entry).getDeclaredConstructor().newInstance()).handleLoadPackage(p);
        // WhatsApp starts: its Application is created.
        int before = shadowOf(app).getRegisteredReceivers().size();
        XposedHost.afterCall(Instrumentation.class, "callApplicationOnCreate",
                InstrumentationRegistry.getInstrumentation(), app);

        System.out.println("[" + entry + " in " + p.packageName + "]");
        // Prints the declaring class and name of each method in the hook registry.
        for (Method m : XposedHelpers.HOOKS.keySet()) {
            System.out.println("  hook " + m.getDeclaringClass().getName() + "#" + m.getName());
        }
        List<ShadowApplication.Wrapper> receivers = shadowOf(app).getRegisteredReceivers();
        for (ShadowApplication.Wrapper w : receivers.subList(before, receivers.size())) {
            // Only each filter's first action is printed; the restart filter has exactly one.
            System.out.println("  receiver " + w.getIntentFilter().getAction(0));
        }
    }
}
