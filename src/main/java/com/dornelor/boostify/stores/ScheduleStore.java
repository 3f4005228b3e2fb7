/*
 * Keeps scheduled send-later items as one JSON array string in a private preferences entry, each
 * item holding id, jid, message and at. Each change is a read-modify-write: getAll parses the
 * stored string, the caller builds a new array, and saveAll writes it back. Every method is static
 * synchronized, so two calls in this class cannot interleave their read and write. migrateLegacy
 * rewrites old records so that they carry a canonical jid.
 */
package com.dornelor.boostify.stores;

import android.content.Context;
import android.util.Log;

import com.dornelor.boostify.utils.JidUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleStore {
    private static final String PREF = "sendlater_store";
    private static final String KEY  = "items";

    // Adds an item, replacing any existing item with the same id
    public static synchronized void add(Context c, int id, String jid, String message, long at) {
        try {
            JSONArray arr = getAll(c);
            JSONArray out = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // Entries that are not JSON objects are dropped from the rewritten array.
                if (o == null) continue;
                // Dropping the old entry and appending the new one moves a replaced item to the
                // end: with ids [1, 2], adding id 1 yields [2, new 1].
                if (o.optInt("id", -1) == id) continue; // avoid dupes
                out.put(o);
            }
            JSONObject o = new JSONObject();
            o.put("id", id);
            o.put("jid", jid);
            o.put("message", message);
            o.put("at", at);
            out.put(o);
            saveAll(c, out);
        } catch (JSONException ignored) {}
    }

    // Removes the item with this id
    public static synchronized void remove(Context c, int id) {
        JSONArray arr = getAll(c);
        JSONArray out = new JSONArray();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            // Non-object entries are dropped along with the matching id; an unknown id writes back
            // the remaining objects in their original order.
            if (o != null && o.optInt("id", -1) != id) out.put(o);
        }
        saveAll(c, out);
    }

    /**
     * Migration: for records that have legacy `jid_full` or phone
     * (`number`/`numIn`/`num`) but no `jid`, write canonical `jid` and drop the legacy keys.
     * Returns number of records updated.
     */
    public static synchronized int migrateLegacy(Context c) {
        JSONArray arr = getAll(c);
        JSONArray out = new JSONArray();
        int changed = 0;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;

            boolean modified = false;

            // If no canonical jid, derive from legacy fields
            if (!o.has("jid")) {
                // Sources are tried in the order jid_full, number, numIn, num; an empty value
                // counts as absent, so the first non-empty one wins.
                String src = o.optString("jid_full", null);
                if (src == null || src.isEmpty()) src = o.optString("number", null);
                if (src == null || src.isEmpty()) src = o.optString("numIn", null);
                if (src == null || src.isEmpty()) src = o.optString("num", null);

                if (src != null && !src.isEmpty()) {
                    String jid = JidUtils.normalizeToFullJid(src);
                    // A source that normalizes to an empty string leaves the record untouched and
                    // uncounted.
                    if (!jid.isEmpty()) {
                        try {
                            o.put("jid", jid);
                            // Clean legacy keys
                            o.remove("jid_full");
                            o.remove("number");
                            o.remove("numIn");
                            o.remove("num");
                            modified = true;
                        } catch (JSONException ignored) {}
                    }
                }
            }

            // Object records are kept whether changed or not, so only migrated records differ in
            // the saved array.
            out.put(o);
            if (modified) changed++;
        }
        // Nothing is written when no record changed, so running the migration again is a no-op.
        if (changed > 0) {
            saveAll(c, out);
            Log.i("Boostify/SendLater", "MIGRATED legacy \u2192 jid for " + changed + " item(s)");
        }
        return changed;
    }

    public static synchronized JSONArray getAll(Context c) {
        // A missing key yields "[]" and unparsable text yields an empty array, so callers always
        // get a usable array.
        String raw = c.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .getString(KEY, "[]");
        try { return new JSONArray(raw); }
        catch (JSONException e) { return new JSONArray(); }
    }

    private static synchronized void saveAll(Context c, JSONArray arr) {
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so a
        // following getAll already sees the new array.
        c.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit().putString(KEY, arr.toString()).apply();
    }
}
