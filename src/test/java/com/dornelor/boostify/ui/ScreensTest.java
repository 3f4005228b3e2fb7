/*
 * Robolectric tests that launch MainActivity through the TestHost helpers and drive its screens.
 * They cover the five-page pager under the toolbar, the General entries that push a full screen
 * (pager hidden, up icon shown) and pop on Back, the About activity, toolbar search, restart
 * requests and the generated view bindings. Each test gets a freshly launched activity and its
 * toolbar from start(). The toolbar's title and navigation icon are read as the visible sign of
 * which screen is on top.
 */
package com.dornelor.boostify.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.TwoStatePreference;
import androidx.viewpager2.widget.ViewPager2;

import com.dornelor.boostify.BuildConfig;
import com.dornelor.boostify.R;
import com.dornelor.boostify.activities.AboutActivity;
import com.dornelor.boostify.activities.MainActivity;
import com.dornelor.boostify.databinding.*;
import com.dornelor.boostify.ui.fragments.GeneralFragment;
import com.dornelor.boostify.ui.fragments.StatusFragment;
import com.google.android.material.appbar.MaterialToolbar;

import static com.dornelor.boostify.TestHost.*;

import com.dornelor.boostify.TestHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Relaunched before every test, so no screen pushed in one test is still on top in the next.
     */
    private MainActivity activity;
    /**
     * Tied to activity; a test that builds another activity must look up that activity's toolbar
     * instead, as the recreation case does.
     */
    private MaterialToolbar toolbar;

    @Before
    public void start() {
        // Runs before launch so that the activity is created with its effect already in place.
        TestHost.grantAccess();
        activity = launch();
        toolbar = activity.findViewById(R.id.toolbar);
    }

    /**
     * Counts the visible leaf rows under g: a visible nested group adds its own visible rows
     * rather than 1, and a hidden group adds nothing whatever its children say. For a screen
     * holding one visible row and a visible category with two of three rows visible, the count is
     * 3.
     */
    private int visibleRows(PreferenceGroup g) {
        int n = 0;
        for (int i = 0; i < g.getPreferenceCount(); i++) {
            Preference p = g.getPreference(i);
            if (p.isVisible()) n += (p instanceof PreferenceGroup) ? visibleRows((PreferenceGroup) p) : 1;
        }
        return n;
    }

    @Test
    public void launcherShowsGeneralInThePagerOfFivePages() {
        assertEquals("General", toolbar.getTitle().toString());
        // The General page's screen has eight top-level entries; the search test expects the same
        // eight back once the query is cleared.
        assertEquals(8, page(activity).getPreferenceScreen().getPreferenceCount());
        // No up icon on the pager's root pages; it appears only once a screen is pushed.
        assertNull(toolbar.getNavigationIcon());
        ViewPager2 pager = activity.findViewById(com.dornelor.boostify.w4b.R.id.main_pager);
        String[] titles = {"General", "Privacy", "Status", "Media", "Customization"};
        for (int i = 0; i < titles.length; i++) {
            // Jumping without the scroll animation and then running idle() lets the page change
            // and any retitling finish before the title is read; titles are expected in this order
            // for pager positions 0 to 4.
            pager.setCurrentItem(i, false);
            idle();
            assertEquals(titles[i], toolbar.getTitle().toString());
        }
    }

    @Test
    public void everyGeneralEntryOpensItsScreenWithTitleAndUpAndBackReturns() {
        // Each pair is a preference key on the General page and the toolbar title its screen must
        // show.
        String[][] entries = {
                {"nav_general_prefs", "General Preferences"}, {"nav_status_prefs", "Status"},
                {"nav_privacy_prefs", "Privacy"}, {"nav_media_prefs", "Media"},
                {"nav_customization_prefs", "Customization"}, {"nav_backup_restore", "Backup & Restore"},
                {"nav_imp_exp_prefs", "Import / Export"}};
        View pager = activity.findViewById(com.dornelor.boostify.w4b.R.id.main_pager);
        for (String[] e : entries) {
            // The key doubles as the failure message, so a missing entry names itself.
            assertNotNull(e[0], tap(activity, e[0]));
            assertEquals(e[1], toolbar.getTitle().toString());
            assertNotNull(e[0], toolbar.getNavigationIcon());
            assertEquals(View.GONE, pager.getVisibility());
            // One Back pops the pushed screen and must restore the root state in full: General
            // title, no up icon and the pager shown again.
            back(activity);
            assertEquals("General", toolbar.getTitle().toString());
            assertNull(toolbar.getNavigationIcon());
            assertEquals(View.VISIBLE, pager.getVisibility());
        }
    }

    @Test
    public void generalPreferencesOpensHomeScreenAndConversationPages() {
        tap(activity, "nav_general_prefs");
        // Each sub-entry opens its own fragment class, checked by type, and Back from it lands on
        // General Preferences rather than on the root.
        assertTrue(tap(activity, "home_screen") instanceof GeneralFragment.HomeScreenGeneralPreference);
        assertEquals("Home screen", toolbar.getTitle().toString());
        back(activity);
        assertTrue(tap(activity, "conversation") instanceof GeneralFragment.ConversationGeneralPreference);
        assertEquals("Conversation", toolbar.getTitle().toString());
        back(activity);
        assertEquals("General Preferences", toolbar.getTitle().toString());

        // Recreated (rotation, dark mode) with the screen still pushed, then Back.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        tap(c.get(), "nav_general_prefs");
        // The recreation happens while General Preferences is still pushed, so the stack has to
        // survive it.
        c.recreate();
        idle();
        // The field still points at the old activity's toolbar, which recreation discarded.
        toolbar = c.get().findViewById(R.id.toolbar);
        assertEquals("General Preferences", toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());
        assertEquals(View.GONE, c.get().findViewById(com.dornelor.boostify.w4b.R.id.main_pager).getVisibility());
        // The pager page under the pushed screen is expected to sit at STARTED, not RESUMED, while
        // it is covered.
        assertEquals(Lifecycle.State.STARTED, page(c.get()).getLifecycle().getCurrentState());
        back(c.get());
        assertEquals("General", toolbar.getTitle().toString());
        assertEquals(View.VISIBLE, c.get().findViewById(com.dornelor.boostify.w4b.R.id.main_pager).getVisibility());
    }

    @Test
    public void aboutOpensWithNameAndVersion() {
        page(activity).findPreference("nav_about").performClick();
        // Robolectric only records the started intent, so the test builds AboutActivity from it by
        // hand.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        // The layout's root is the first child of the content frame, and that is the view the
        // binding is bound to.
        ActivityAboutBinding b = ActivityAboutBinding.bind(
                ((android.view.ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0));
        assertTrue(b.tvTitle.getText().toString().contains(BuildConfig.VERSION_NAME));
    }

    @Test
    public void searchFiltersRowsByTitleSummaryOrKeyAndClearingShowsAll() {
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        PreferenceGroup screen = page(activity).getPreferenceScreen();
        // Passing false sets the text without submitting, so filtering has to follow the text
        // change itself.
        search.setQuery("backup", false);
        assertEquals(1, visibleRows(screen));
        // Upper case still finds the customization entry, so matching ignores case and reaches
        // past the entry's title.
        search.setQuery("APPEARANCE", false);
        assertTrue(page(activity).findPreference("nav_customization_prefs").isVisible());
        assertEquals(1, visibleRows(screen));
        // A key alone is enough to match.
        search.setQuery("nav_about", false);
        assertTrue(page(activity).findPreference("nav_about").isVisible());
        assertEquals(1, visibleRows(screen));
        // An empty query brings back all eight rows counted at launch.
        search.setQuery("", false);
        assertEquals(8, visibleRows(screen));
    }

    @Test
    public void changingAPreferenceAndLeavingSendsOneRestartRequest() {
        // Opening and leaving with nothing changed must send no restart request; only leaving
        // after a change sends one, and only one.
        PreferenceFragmentCompat prefs = (PreferenceFragmentCompat) tap(activity, "nav_general_prefs");
        back(activity);
        assertEquals(0, restarts());
        // The earlier fragment was popped, so the reference is taken afresh from the new tap.
        prefs = (PreferenceFragmentCompat) tap(activity, "nav_general_prefs");
        ((TwoStatePreference) prefs.findPreference("tasker")).setChecked(true);
        back(activity);
        assertEquals(1, restarts());
    }

    @Test
    public void statusShowsVersionDeviceAndInstallsAndRebootRequestsRestart() {
        // Only the w4b package is installed, so the status shows one app as not installed and the
        // other with this version name.
        PackageInfo w4b = new PackageInfo();
        w4b.packageName = "com.whatsapp.w4b";
        w4b.versionName = "2.24.1";
        shadowOf(activity.getPackageManager()).installPackage(w4b);
        Fragment f = tap(activity, "nav_status_prefs");
        assertTrue(f instanceof StatusFragment);
        FragmentHomeBinding b = FragmentHomeBinding.bind(f.requireView());
        assertTrue(b.statusSummary.getText().toString().contains(BuildConfig.VERSION_NAME));
        assertEquals("Not installed", b.statusSummary1.getText().toString());
        assertTrue(b.statusSummary3.getText().toString().contains("2.24.1"));
        // The device line reports the SDK level the test runner emulates.
        assertTrue(b.sdk.getText().toString().contains("SDK 35"));
        // The reboot button sends a restart request directly, without leaving a screen.
        b.rebootBtn2.performClick();
        assertEquals(1, restarts());
    }

    @Test
    public void everyBindingInflatesItsLayout() {
        LayoutInflater inf = LayoutInflater.from(activity);
        assertNotNull(ActivityAboutBinding.inflate(inf).tvSupportDetails);
        assertNotNull(ActivityContactPickerBinding.inflate(inf).contactListView);
        assertNotNull(BaseFragmentBinding.inflate(inf).fragContainer);
        assertNotNull(FragmentHomeBinding.inflate(inf).nestedScrollView);
        assertNotNull(ListItemSuggestionBinding.inflate(inf).suggestItemTextView);
        assertNotNull(PrefFloatSeekbarBinding.inflate(inf).seekbarValue);
        assertNotNull(PrefProgressBinding.inflate(inf).progressPercent);
        assertNotNull(PreferenceCategoryWaBinding.inflate(inf).title);
        assertNotNull(PreferenceThemeBinding.inflate(inf).importThemeButton);
    }
}
