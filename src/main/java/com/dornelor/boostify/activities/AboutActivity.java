/*
 * Shows the About screen from a view-binding layout. The title is the only text set in code.
 */
package com.dornelor.boostify.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.dornelor.boostify.BuildConfig;
import com.dornelor.boostify.R;
import com.dornelor.boostify.databinding.ActivityAboutBinding;

/** About: the app's name and version, what it does, installation, licence and support. */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityAboutBinding binding = ActivityAboutBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        // The app name and the build's version name are joined by a single space.
        binding.tvTitle.setText(getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME);
    }
}
