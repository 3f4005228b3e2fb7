package de.robv.android.xposed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Xposed framework's helpers. findAndHookMethod records the hook in HOOKS; the
 * host (here a test acting as the framework) runs the recorded callbacks when the method runs.
 * callMethod invokes by reflection for real.
 */
public final class XposedHelpers {

    /** Callbacks recorded per hooked method. */
    public static final Map<Method, List<XC_MethodHook>> HOOKS = new ConcurrentHashMap<>();

    private XposedHelpers() {
    }

    /** The last argument is the callback; the ones before it are parameter types (Class or class name). */
    public static void findAndHookMethod(Class<?> clazz, String methodName, Object... parameterTypesAndCallback) {
        int n = parameterTypesAndCallback.length - 1;
        if (n < 0 || !(parameterTypesAndCallback[n] instanceof XC_MethodHook)) {
            throw new IllegalArgumentException("no callback defined");
        }
        Class<?>[] types = new Class<?>[n];
        try {
            for (int i = 0; i < n; i++) {
                Object t = parameterTypesAndCallback[i];
                types[i] = (t instanceof Class) ? (Class<?>) t
                        : Class.forName((String) t, false, clazz.getClassLoader());
            }
            Method m = clazz.getDeclaredMethod(methodName, types);
            // Only records the callback: unlike Xposed, nothing intercepts the method when it
            // runs, and no Unhook is returned.
            HOOKS.computeIfAbsent(m, k -> new ArrayList<>()).add((XC_MethodHook) parameterTypesAndCallback[n]);
        } catch (ReflectiveOperationException e) {
            // A missing class or method surfaces as IllegalStateException here, not as the
            // framework's own error types.
            throw new IllegalStateException("cannot hook " + clazz.getName() + "#" + methodName, e);
        }
    }

    /** Calls the instance method of that name whose parameters accept args, searching superclasses too. */
    public static Object callMethod(Object obj, String methodName, Object... args) {
        for (Class<?> c = obj.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals(methodName) || !accepts(m.getParameterTypes(), args)) continue;
                try {
                    m.setAccessible(true);
                    return m.invoke(obj, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    // The target's own RuntimeException or Error is rethrown unwrapped, whereas
                    // Xposed wraps it in XposedHelpers.InvocationTargetError.
                    if (cause instanceof RuntimeException) throw (RuntimeException) cause;
                    if (cause instanceof Error) throw (Error) cause;
                    throw new IllegalStateException(cause);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new NoSuchMethodError(obj.getClass().getName() + "#" + methodName);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null) {
                if (types[i].isPrimitive()) return false;
            } else if (!wrap(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> t) {
        if (!t.isPrimitive()) return t;
        if (t == int.class) return Integer.class;
        if (t == boolean.class) return Boolean.class;
        if (t == long.class) return Long.class;
        if (t == float.class) return Float.class;
        if (t == double.class) return Double.class;
        if (t == byte.class) return Byte.class;
        if (t == short.class) return Short.class;
        return Character.class;
    }
}
