package de.robv.android.xposed;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Xposed framework's read-only view of a module app's default preferences
 * ("<package>_preferences"), read here through the running application, which is the module app
 * under Robolectric.
 */
public final class XSharedPreferences implements SharedPreferences {
    private final SharedPreferences prefs;

    public XSharedPreferences(String packageName) {
        // Unlike the Xposed class, which reads the package's preferences file from disk, this goes
        // through the running application's own SharedPreferences, so it sees only what the
        // current app stored, and it offers no reload or hasFileChanged.
        prefs = ActivityThread.currentApplication()
                .getSharedPreferences(packageName + "_preferences", Context.MODE_PRIVATE);
    }

    @Override public Map<String, ?> getAll() { return prefs.getAll(); }
    @Override public String getString(String key, String defValue) { return prefs.getString(key, defValue); }
    @Override public Set<String> getStringSet(String key, Set<String> defValues) { return prefs.getStringSet(key, defValues); }
    @Override public int getInt(String key, int defValue) { return prefs.getInt(key, defValue); }
    @Override public long getLong(String key, long defValue) { return prefs.getLong(key, defValue); }
    @Override public float getFloat(String key, float defValue) { return prefs.getFloat(key, defValue); }
    @Override public boolean getBoolean(String key, boolean defValue) { return prefs.getBoolean(key, defValue); }
    @Override public boolean contains(String key) { return prefs.contains(key); }

    @Override public Editor edit() { throw new UnsupportedOperationException("read-only"); }

    @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) {
        throw new UnsupportedOperationException("read-only");
    }
}
