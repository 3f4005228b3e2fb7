/*
 * MethodHookParam here has no result or throwable, and hooks carry no priority.
 */
package de.robv.android.xposed;

import java.lang.reflect.Member;

/**
 * Stand-in for the Xposed framework's method hook callback (the framework can't be had here).
 * The host, here a test acting as the framework, calls these around a hooked method.
 */
public abstract class XC_MethodHook {

    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
    }

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
    }

    /** What the hooked call is about: the method, its receiver and its arguments. */
    public static class MethodHookParam {
        public Member method;
        public Object thisObject;
        public Object[] args;
    }
}
