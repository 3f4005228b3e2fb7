/*
 * Shows the privacy settings screen from fragment_privacy, enables the toolbar Up button and
 * refreshes the toolbar title through the shared base fragment helpers.
 */
package com.dornelor.boostify.ui.fragments;

import android.os.Bundle;

import com.dornelor.boostify.R;
import com.dornelor.boostify.ui.fragments.base.BasePreferenceFragment;

public class PrivacyFragment extends BasePreferenceFragment {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.fragment_privacy, rootKey);
        setDisplayHomeAsUpEnabled(true);
        refreshToolbarTitle();
    }
}
