/*
 * Builds the top-level settings screen from fragment_general and turns its entries into navigation
 * links. Each listed key opens its sub-screen fragment in the main container with a back-stack
 * entry, while the about entry starts an activity instead. Unlike the sub-screens, this screen
 * disables the Up button. Two nested fragments inflate their own conversation and home-screen
 * preference files with Up enabled.
 */
package com.dornelor.boostify.ui.fragments;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.dornelor.boostify.R;
import com.dornelor.boostify.activities.AboutActivity;
import com.dornelor.boostify.ui.fragments.base.BasePreferenceFragment;

public class GeneralFragment extends BasePreferenceFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.fragment_general, rootKey);
        setDisplayHomeAsUpEnabled(false);
        refreshToolbarTitle();

        // --- Nav entries
        setupNav("nav_status_prefs",            new StatusFragment(),            "Status");
        setupNav("nav_privacy_prefs",           new PrivacyFragment(),           "Privacy");
        setupNav("nav_media_prefs",             new MediaFragment(),             "Media");
        setupNav("nav_customization_prefs",     new CustomizationFragment(),     "Customization");
        setupNav("nav_backup_restore",          new BackupRestoreFragment(),     "BackupRestore");
        setupNav("nav_imp_exp_prefs",           new ImportExportFragment(),      "ImportExport");
        setupNav("nav_general_prefs",           new GeneralPreferencesFragment(), "GeneralPreferences");

        // About: launch activity
        Preference about = findPreference("nav_about");
        // If the XML has no about key, the screen simply lacks that link.
        if (about != null) {
            about.setOnPreferenceClickListener(p -> {
                startActivity(new Intent(requireContext(), AboutActivity.class));
                return true;
            });
        }
    }

    /**
     * Navigation helper: on click, replaces the main container with the target
     * fragment and adds the transaction to the back stack.
     */
    private void setupNav(String prefKey, Fragment target, String backStackTag) {
        Preference pref = findPreference(prefKey);
        if (pref == null) return;

        pref.setOnPreferenceClickListener(p -> {
            // The tag names both the fragment placed in the container and its back-stack entry, so
            // Back returns to the previous screen.
            requireActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main_container, target, backStackTag)
                    .addToBackStack(backStackTag)
                    .commit();
            // Returning true marks the click as handled.
            return true;
        });
    }

    public static class ConversationGeneralPreference extends BasePreferenceFragment {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preference_general_conversation, rootKey);
            setDisplayHomeAsUpEnabled(true);
        }
    }

    public static class HomeScreenGeneralPreference extends BasePreferenceFragment {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preference_general_homescreen, rootKey);
            setDisplayHomeAsUpEnabled(true);
        }
    }
}
