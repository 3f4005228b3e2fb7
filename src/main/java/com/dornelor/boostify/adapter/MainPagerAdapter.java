/*
 * Supplies the five settings pages to a ViewPager2 and creates a new fragment for each page index
 * the pager asks for.
 */
package com.dornelor.boostify.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.dornelor.boostify.ui.fragments.CustomizationFragment;
import com.dornelor.boostify.ui.fragments.GeneralFragment;
import com.dornelor.boostify.ui.fragments.MediaFragment;
import com.dornelor.boostify.ui.fragments.PrivacyFragment;
import com.dornelor.boostify.ui.fragments.StatusFragment;

public class MainPagerAdapter extends FragmentStateAdapter {

	public MainPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
		super(fragmentActivity);
	}

	@NonNull
	@Override
	public Fragment createFragment(int position) {
		switch (position) {
			case 0: return new GeneralFragment();
			case 1: return new PrivacyFragment();
			case 2: return new StatusFragment();
			case 3: return new MediaFragment();
			case 4: return new CustomizationFragment();
			// Positions outside 0 to 4 fall back to the status page, though the pager only asks
			// for indices below getItemCount.
			default: return new StatusFragment();
		}
	}

	@Override
	public int getItemCount() {
		// This must match the cases above; raising it without adding a new case repeats the status
		// page.
		return 5;
	}
}
