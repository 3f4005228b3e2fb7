/*
 * Plays the framework in tests by reading XposedHelpers.HOOKS, the callbacks that hooking recorded
 * per Method: isHooked reports whether any method of a class has a given name, and afterCall runs
 * those callbacks.
 */
package de.robv.android.xposed;

import java.lang.reflect.Method;
import java.util.List;

/** The framework's part in tests: runs the callbacks recorded for a method around its call. */
public final class XposedHost {
    private XposedHost() {
    }

    public static boolean isHooked(Class<?> clazz, String name) {
        return XposedHelpers.HOOKS.keySet().stream()
                .anyMatch(m -> m.getDeclaringClass() == clazz && m.getName().equals(name));
    }

    /** Runs the after-callbacks recorded for clazz#name, as if the method had just run on thisObject. */
    public static void afterCall(Class<?> clazz, String name, Object thisObject, Object... args) throws Throwable {
        for (java.util.Map.Entry<Method, List<XC_MethodHook>> e : XposedHelpers.HOOKS.entrySet()) {
            // Matching is by declaring class and name only, so the callbacks of every overload
            // run; before-callbacks and the method itself never do.
            if (e.getKey().getDeclaringClass() != clazz || !e.getKey().getName().equals(name)) continue;
            for (XC_MethodHook hook : e.getValue()) {
                // Each callback gets a fresh param, though all share the one args array.
                XC_MethodHook.MethodHookParam p = new XC_MethodHook.MethodHookParam();
                p.method = e.getKey();
                p.thisObject = thisObject;
                p.args = args;
                hook.afterHookedMethod(p);
            }
        }
    }
}
