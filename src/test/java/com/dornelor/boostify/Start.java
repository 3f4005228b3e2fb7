/*
 * A Robolectric smoke run. It takes MainActivity through create, start, post-create and resume,
 * drains the main looper, then prints the toolbar title and every row of the first pager page. It
 * asserts nothing and fails only if a step throws or a cast does not hold.
 */
package com.dornelor.boostify;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.dornelor.boostify.activities.MainActivity;
import com.google.android.material.appbar.MaterialToolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app in its host, Robolectric, from the launcher activity and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Pager pages are added by posted work, so "f0" may not exist until the looper is drained.
        ShadowLooper.idleMainLooper();
        MaterialToolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("[" + toolbar.getTitle() + "]");
        // "f0" is the tag FragmentStateAdapter gives item id 0. The cast expects the first page to
        // be a preference screen.
        PreferenceScreen screen = ((PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentByTag("f0")).getPreferenceScreen();
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference p = screen.getPreference(i);
            System.out.println("  " + p.getTitle() + " - " + p.getSummary());
        }
    }
}
