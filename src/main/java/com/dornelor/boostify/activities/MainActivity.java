/*
 * Builds the launcher screen: it writes preference defaults, attaches the pager, and watches the
 * fragment back stack. While the stack has any entry, a screen sits pushed in main_container. The
 * listener then hides the pager and caps its current page at STARTED. When the stack empties, the
 * pager shows again and the page may resume. onPostCreate runs the same listener once for a back
 * stack restored with the activity.
 */
package com.dornelor.boostify.activities;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.widget.ViewPager2;

import com.dornelor.boostify.R;
import com.dornelor.boostify.adapter.MainPagerAdapter;

/**
 * Launcher: the toolbar over main_container, which holds the pager of the five main pages.
 * Screens pushed into main_container hide the pager and pause its current page until Back.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Kept as a field so onPostCreate can call the same listener directly.
     */
    private FragmentManager.OnBackStackChangedListener pushedState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults are written before any screen listens, so only a user's change asks for a restart.
        for (int xml : new int[]{R.xml.preference_general_home, R.xml.fragment_backup_restore, R.xml.fragment_import_export}) {
            // With readAgain true each XML's defaults are read on every start, but a value already
            // stored is never overwritten.
            PreferenceManager.setDefaultValues(this, xml, true);
        }
        setContentView(R.layout.activity_main);
        ViewPager2 pager = findViewById(com.dornelor.boostify.w4b.R.id.main_pager);
        pager.setAdapter(new MainPagerAdapter(this));

        FragmentManager fm = getSupportFragmentManager();
        pushedState = () -> {
            // Any entry counts as pushed; the count itself does not matter.
            boolean pushed = fm.getBackStackEntryCount() > 0;
            pager.setVisibility(pushed ? View.GONE : View.VISIBLE);
            // FragmentStateAdapter tags each page "f" + its item id.
            Fragment page = fm.findFragmentByTag("f" + pager.getCurrentItem());
            // The page is null until the adapter has created it, and then there is nothing to cap.
            if (page != null) {
                // STARTED pauses the hidden page without stopping it. RESUMED lifts the cap once
                // Back empties the stack.
                fm.beginTransaction()
                        .setMaxLifecycle(page, pushed ? Lifecycle.State.STARTED : Lifecycle.State.RESUMED)
                        .commit();
            }
        };
        fm.addOnBackStackChangedListener(pushedState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A back stack restored at creation (rotation, dark mode) calls no listener. The pager has its
        // pages back by now, and its adapter resumes the current one on its first update: run that first.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            ((ViewPager2) findViewById(com.dornelor.boostify.w4b.R.id.main_pager)).getAdapter().notifyDataSetChanged();
            // This runs after notifyDataSetChanged, so the cap set here comes after the adapter's
            // own resume and wins.
            pushedState.onBackStackChanged();
        }
    }
}
