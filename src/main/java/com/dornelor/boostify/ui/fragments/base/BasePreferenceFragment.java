/*
 * Base for settings screens. It drives the toolbar title and Up button, and puts a search field in
 * the toolbar that hides preferences whose title, summary or key lack the query. While resumed it
 * listens to shared preferences, and on pause it sends one restart broadcast if any value changed.
 * Two result launchers are registered in onCreate; subclasses start them with launchForResult or
 * requestPermissionsCompat and override the two empty result hooks.
 */
package com.dornelor.boostify.ui.fragments.base;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.google.android.material.appbar.MaterialToolbar;
import com.dornelor.boostify.R;

import java.util.Locale;
import java.util.Map;

public abstract class BasePreferenceFragment extends PreferenceFragmentCompat {

    private boolean wantHomeAsUp = false;
    private SearchView searchView;
    /**
     * Set by restartListener on any change between onResume and onPause; cleared after the
     * broadcast.
     */
    private boolean prefsDirty = false;

    /**
     * Kept in a field because SharedPreferences holds listeners only weakly, so an unstored lambda
     * could be collected and stop firing.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener restartListener =
            (sp, key) -> prefsDirty = true;

    private androidx.activity.result.ActivityResultLauncher<Intent> startForResult;
    private androidx.activity.result.ActivityResultLauncher<String[]> requestPerms;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The launchers are registered here because registration has to happen before the fragment
        // is started; launching later uses these instances.
        super.onCreate(savedInstanceState);
        startForResult = registerForActivityResult(
                new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
                result -> onActivityResultCompat(result));
        requestPerms = registerForActivityResult(
                new androidx.activity.result.contract.ActivityResultContracts.RequestMultiplePermissions(),
                grants -> onPermissionsResultCompat(grants));
    }

    /**
     * Also rebuilds the search menu, since both steps read the current state; before attach both
     * return early through isAdded.
     */
    public void setDisplayHomeAsUpEnabled(boolean enabled) {
        wantHomeAsUp = enabled;
        applyBarState();
        attachSearchToToolbar();
    }

    public void refreshToolbarTitle() {
        applyBarState();
    }

    /** The toolbar title; defaults to the preference screen's title, else the activity's. */
    public CharSequence getScreenTitle() {
        return getCurrentTitleOrApp((AppCompatActivity) requireActivity());
    }

    /** Whether the toolbar shows Up; defaults to what setDisplayHomeAsUpEnabled set. */
    public boolean showHomeAsUp() {
        return wantHomeAsUp;
    }

    @Override
    public void onResume() {
        super.onResume();
        applyBarState();
        attachSearchToToolbar();

        // With no search open, the filter is cleared on return so every preference shows; the
        // second applyBarState restores the screen title.
        if (searchView == null || searchView.isIconified()) {
            filterPreferences("");
            applyBarState();
        }

        SharedPreferences sp = getPreferenceManager().getSharedPreferences();
        if (sp != null) {
            sp.registerOnSharedPreferenceChangeListener(restartListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering first means later writes, including ones caused by the broadcast, are no
        // longer counted.
        SharedPreferences sp = getPreferenceManager().getSharedPreferences();
        if (sp != null) {
            sp.unregisterOnSharedPreferenceChangeListener(restartListener);
        }
        if (prefsDirty) {
            Intent intent = new Intent("com.dornelor.boostify.w4b.MANUAL_RESTART");
            requireContext().sendBroadcast(intent);
            prefsDirty = false;
        }
    }

    private void applyBarState() {
        if (!isAdded()) return;
        // Matches BaseFragment's logic, but here the title and Up flag come from the overridable
        // getScreenTitle and showHomeAsUp.
        AppCompatActivity act = (AppCompatActivity) requireActivity();
        CharSequence title = getScreenTitle();

        MaterialToolbar tb = act.findViewById(R.id.toolbar);
        if (tb != null) {
            tb.setTitle(title);
            if (showHomeAsUp()) {
                tb.setNavigationIcon(com.dornelor.boostify.w4b.R.drawable.abc_ic_ab_back_material);
                int onSurface = com.google.android.material.color.MaterialColors.getColor(
                        tb, com.dornelor.boostify.w4b.R.attr.colorOnSurface, 0);
                tb.setNavigationIconTint(onSurface);
                tb.setNavigationOnClickListener(v -> act.getOnBackPressedDispatcher().onBackPressed());
            } else {
                tb.setNavigationIcon(null);
                tb.setNavigationOnClickListener(null);
            }
            return;
        }

        ActionBar ab = act.getSupportActionBar();
        if (ab != null) {
            ab.setTitle(title);
            // In the action bar path the home icon and logo are turned off, so only the Up arrow,
            // if any, shows.
            ab.setDisplayShowHomeEnabled(false);
            ab.setDisplayUseLogoEnabled(false);
            ab.setLogo(null);
            ab.setDisplayHomeAsUpEnabled(showHomeAsUp());
        }
    }

    private void attachSearchToToolbar() {
        if (!isAdded()) return;
        AppCompatActivity act = (AppCompatActivity) requireActivity();
        MaterialToolbar tb = act.findViewById(R.id.toolbar);
        if (tb == null) return;

        // The menu is cleared first because this runs on every resume and every Up change; without
        // it the search items would pile up.
        tb.getMenu().clear();
        tb.inflateMenu(R.menu.menu_prefs_search);
        final MenuItem item = tb.getMenu().findItem(R.id.action_search);
        if (item == null) return;

        searchView = (SearchView) item.getActionView();
        if (searchView == null) return;

        searchView.setQueryHint(getString(R.string.search_settings));
        searchView.setIconifiedByDefault(true);
        searchView.setSubmitButtonEnabled(false);
        // Filters on each keystroke and on submit, so results follow typing.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filterPreferences(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterPreferences(newText);
                return true;
            }
        });

        // The title is captured now; collapsing the search restores this snapshot, not a fresh
        // getScreenTitle.
        final CharSequence toolbarTitle = getScreenTitle();
        item.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // Closing the search shows everything again before restoring the title.
                filterPreferences("");
                MaterialToolbar tbLocal = act.findViewById(R.id.toolbar);
                if (tbLocal != null) {
                    tbLocal.setTitle(toolbarTitle);
                } else {
                    ActionBar ab = act.getSupportActionBar();
                    if (ab != null) ab.setTitle(toolbarTitle);
                }
                return true;
            }
        });

        // While the search is expanded the bar is left alone, so the open field is not disturbed.
        if (!item.isActionViewExpanded()) {
            applyBarState();
        }
    }

    private void filterPreferences(String query) {
        PreferenceScreen screen = getPreferenceScreen();
        if (screen == null) return;

        // A null query counts as empty. The query is trimmed and lowercased with Locale.ROOT to
        // match matches(), so "  Dark " becomes "dark".
        String q = (query == null) ? "" : query.trim().toLowerCase(Locale.ROOT);
        filterGroup(screen, q);
        // The root screen is kept visible even when nothing matches; only its children and
        // categories are hidden.
        screen.setVisible(true);
    }

    /**
     * Recurses depth first and returns whether any descendant is visible. With an empty query it
     * starts true, so everything shows, even an empty group. For example, a category holding
     * "Theme" and "Font" with q "font" hides Theme, keeps Font, and stays visible; with q "xyz"
     * the category hides itself.
     */
    private boolean filterGroup(PreferenceGroup group, String q) {
        boolean anyVisible = TextUtils.isEmpty(q);

        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);

            boolean childVisible;
            if (p instanceof PreferenceGroup) {
                childVisible = filterGroup((PreferenceGroup) p, q);
            } else {
                childVisible = TextUtils.isEmpty(q) || matches(p, q);
            }

            p.setVisible(childVisible);
            anyVisible = anyVisible || childVisible;
        }

        // Only categories hide themselves; other nested groups are hidden by their parent's loop
        // through p.setVisible.
        if (group instanceof PreferenceCategory) {
            group.setVisible(anyVisible);
        }
        return anyVisible;
    }

    /**
     * Substring test against the lowercased title, summary and key; q must already be lowercased
     * by filterPreferences.
     */
    private boolean matches(Preference p, String q) {
        CharSequence t = p.getTitle();
        CharSequence s = p.getSummary();
        String k = p.getKey();
        return (t != null && t.toString().toLowerCase(Locale.ROOT).contains(q)) ||
                (s != null && s.toString().toLowerCase(Locale.ROOT).contains(q)) ||
                (!TextUtils.isEmpty(k) && k.toLowerCase(Locale.ROOT).contains(q));
    }

    /**
     * The preference screen is null until a subclass sets one, so the activity title is used then.
     */
    private CharSequence getCurrentTitleOrApp(AppCompatActivity act) {
        return (getPreferenceScreen() != null && getPreferenceScreen().getTitle() != null)
                ? getPreferenceScreen().getTitle()
                : act.getTitle();
    }

    /**
     * Empty hook for subclasses; called with the result of launchForResult.
     */
    public void onActivityResultCompat(
            androidx.activity.result.ActivityResult result) {
    }

    /**
     * Empty hook for subclasses; the map holds each requested permission and whether it was
     * granted.
     */
    public void onPermissionsResultCompat(Map<String, Boolean> grantResults) {
    }

    public final void launchForResult(Intent intent) {
        // Calls made before onCreate has registered the launchers are dropped without notice.
        if (startForResult != null) startForResult.launch(intent);
    }

    public final void requestPermissionsCompat(String... permissions) {
        if (requestPerms != null) requestPerms.launch(permissions);
    }

}
