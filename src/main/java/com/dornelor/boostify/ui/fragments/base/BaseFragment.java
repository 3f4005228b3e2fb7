/*
 * Keeps the host activity's toolbar title and Up button in step with the fragment on top.
 * applyToolbarState runs on every resume and whenever setHomeAsUpEnabled changes the flag. It
 * writes to a MaterialToolbar with id toolbar when one exists, and otherwise to the support action
 * bar. getScreenTitle is the title source, and subclasses can override it.
 */
package com.dornelor.boostify.ui.fragments.base;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.MaterialToolbar;
import com.dornelor.boostify.R;

public abstract class BaseFragment extends Fragment {

    private boolean wantHomeAsUp = false;

    /**
     * Falls back to the activity's own title, or null once the fragment is detached; a null title
     * clears the bar title.
     */
    public CharSequence getScreenTitle() {
        AppCompatActivity act = (AppCompatActivity) getActivity();
        return act != null ? act.getTitle() : null;
    }

    /**
     * Takes effect right away, so calling it before attach throws, because requireActivity throws
     * when there is no host.
     */
    public void setHomeAsUpEnabled(boolean enabled) {
        wantHomeAsUp = enabled;
        applyToolbarState();
    }

    /**
     * A one-off title: the next resume puts getScreenTitle back through applyToolbarState.
     */
    public final void setToolbarTitle(CharSequence title) {
        AppCompatActivity act = (AppCompatActivity) requireActivity();
        MaterialToolbar tb = act.findViewById(R.id.toolbar);
        if (tb != null) {
            tb.setTitle(title);
        } else {
            ActionBar ab = act.getSupportActionBar();
            if (ab != null) ab.setTitle(title);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        applyToolbarState();
    }

    public void applyToolbarState() {
        AppCompatActivity act = (AppCompatActivity) requireActivity();
        CharSequence title = getScreenTitle();

        MaterialToolbar tb = act.findViewById(R.id.toolbar);
        if (tb != null) {
            tb.setTitle(title);
            if (wantHomeAsUp) {
                tb.setNavigationIcon(com.dornelor.boostify.w4b.R.drawable.abc_ic_ab_back_material);
                // Tints the back arrow with the theme's colorOnSurface; the fallback of 0 is used
                // when the attribute does not resolve.
                int onSurface = com.google.android.material.color.MaterialColors.getColor(
                        tb,
                        com.dornelor.boostify.w4b.R.attr.colorOnSurface,
                        0
                );
                tb.setNavigationIconTint(onSurface);

                // Up goes through the back dispatcher so that registered back callbacks still run.
                tb.setNavigationOnClickListener(
                        v -> act.getOnBackPressedDispatcher().onBackPressed()
                );
            } else {
                tb.setNavigationIcon(null);
                tb.setNavigationOnClickListener(null);
            }
            // The action bar is skipped once a toolbar was found.
            return;
        }

        ActionBar ab = act.getSupportActionBar();
        if (ab != null) {
            ab.setTitle(title);
            ab.setDisplayHomeAsUpEnabled(wantHomeAsUp);
        }
    }
}
