/*
 * Keeps the host class loader set at package load and calls into the host through reflection;
 * normalizeNumber is a pure string helper for chat ids.
 */
package com.dornelor.boostify.xposed.core;

import android.text.TextUtils;

/** Access to WhatsApp's own code, reached by name through the class loader WhatsApp gave the module. */
public final class WppCore {

    /** WhatsApp's send entry for a chat (in stubs/ here, as WhatsApp can't be had). */
    private static final String SEND_CLASS = "com.whatsapp.HostSend";

    /**
     * Null until setClassLoader runs; sendMessage then falls back to this class's own loader.
     */
    private static ClassLoader loader;

    private WppCore() {
    }

    public static void setClassLoader(ClassLoader classLoader) {
        loader = classLoader;
    }

    /** A user JID gives its number (digits before '@', no ":device" suffix); a group JID stays whole. */
    public static String normalizeNumber(String jid) {
        // Null and empty input are returned unchanged, as are group ids.
        if (TextUtils.isEmpty(jid) || jid.endsWith("@g.us")) return jid;
        String user = jid;
        int at = user.indexOf('@');
        if (at >= 0) user = user.substring(0, at);
        int colon = user.indexOf(':');
        if (colon >= 0) user = user.substring(0, colon);
        return user.replaceAll("\\D+", "");
    }

    /** Hands the text to WhatsApp's send for that chat. */
    public static void sendMessage(String jid, String message) throws ReflectiveOperationException {
        ClassLoader cl = (loader != null) ? loader : WppCore.class.getClassLoader();
        // Passing true initialises the class. Lookup failures throw a
        // ReflectiveOperationException, and an exception thrown inside send arrives wrapped in
        // InvocationTargetException.
        Class<?> send = Class.forName(SEND_CLASS, true, cl);
        // A static method taking two Strings, so the receiver is null.
        send.getMethod("send", String.class, String.class).invoke(null, jid, message);
    }
}
