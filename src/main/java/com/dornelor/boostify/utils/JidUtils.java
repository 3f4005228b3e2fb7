/*
 * Turns free-form user or group identifiers into JID strings by testing trimmed input against
 * patterns in a fixed order; the first match keeps it, adds a group suffix, or reduces it to
 * digits with a user suffix.
 */
package com.dornelor.boostify.utils;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * Normalizes user/group identifiers to WhatsApp JID strings.
 */
public final class JidUtils {

    private static final Pattern GROUP_NO_DOMAIN = Pattern.compile("^\\+?\\d{5,}-\\d{5,}$");
    private static final Pattern GROUP_WITH_DOMAIN = Pattern.compile("^.+@g\\.us$");
    private static final Pattern FULL_USER_JID = Pattern.compile("^\\d{5,}@s\\.whatsapp\\.net$");
    private static final Pattern USER_DIGITS = Pattern.compile("^\\+?\\d{5,}$");

    private JidUtils() {
    }

    private static String digitsOnly(String raw) {
        if (raw == null) return "";
        return raw.replaceAll("\\D+", "");
    }

    /**
     * Converts input to full JID form, or returns a stripped version if already full.
     */
    public static String normalizeToFullJid(String userInput) {
        // Null or empty input yields an empty string, not a JID.
        if (TextUtils.isEmpty(userInput)) return "";
        String in = userInput.trim();

        if (GROUP_WITH_DOMAIN.matcher(in).matches()) {
            return in;
        }
        if (FULL_USER_JID.matcher(in).matches()) {
            return in;
        }
        if (GROUP_NO_DOMAIN.matcher(in).matches()) {
            return in + "@g.us";
        }
        if (in.endsWith("@g.us")) {
            return in;
        }
        if (USER_DIGITS.matcher(in).matches()) {
            return digitsOnly(in) + "@s.whatsapp.net";
        }
        if (GROUP_NO_DOMAIN.matcher(in.replaceAll("\\s+", "")).matches()) {
            return in.replaceAll("\\s+", "") + "@g.us";
        }
        return digitsOnly(in) + "@s.whatsapp.net";
    }

    public static boolean isGroupJid(String jid) {
        return jid != null && jid.endsWith("@g.us");
    }
}
