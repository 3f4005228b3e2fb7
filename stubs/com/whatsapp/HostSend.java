/*
 * Records each message in SENT instead of sending it.
 */
package com.whatsapp;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for WhatsApp's own send call for a chat (WhatsApp is the host and can't be had here).
 * It keeps each message it is handed, as {jid, text}.
 */
public final class HostSend {
    public static final List<String[]> SENT = new ArrayList<>();

    private HostSend() {
    }

    public static synchronized void send(String jid, String text) {
        SENT.add(new String[]{jid, text});
    }
}
