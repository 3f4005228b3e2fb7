/*
 * Fills the status page from build constants and the package manager. It shows this app's version,
 * the manufacturer, device and model, and the Android release with its SDK level. For com.whatsapp
 * and com.whatsapp.w4b it shows each version plus an enabled or disabled icon. Both restart
 * buttons send the same ACTION_MANUAL_RESTART broadcast. The receiver XposedEntry registers inside
 * those packages answers it.
 */
package com.dornelor.boostify.ui.fragments;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dornelor.boostify.BuildConfig;
import com.dornelor.boostify.R;
import com.dornelor.boostify.databinding.FragmentHomeBinding;
import com.dornelor.boostify.ui.fragments.base.BaseFragment;
import com.dornelor.boostify.xposed.XposedEntry;

/** Status: this app's version, the device, and whether WhatsApp and WhatsApp Business are installed. */
public class StatusFragment extends BaseFragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        FragmentHomeBinding b = FragmentHomeBinding.inflate(inflater, container, false);
        b.statusSummary.setText(getString(R.string.version_s, BuildConfig.VERSION_NAME));
        b.deviceName.setText(Build.MANUFACTURER + " " + Build.DEVICE);
        b.modelName.setText(Build.MODEL);
        // For example, release "14" with SDK 34 gives the android_version string followed by " 14
        // (SDK 34)".
        b.sdk.setText(getString(R.string.android_version) + " " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");
        showPackage("com.whatsapp", b.statusSummary1, b.statusIcon2);
        showPackage("com.whatsapp.w4b", b.statusSummary3, b.statusIcon3);
        // One listener serves both buttons. The broadcast names no package, so any running host
        // process that registered the receiver reacts.
        View.OnClickListener restart = v ->
                requireContext().sendBroadcast(new Intent(XposedEntry.ACTION_MANUAL_RESTART));
        b.rebootBtn.setOnClickListener(restart);
        b.rebootBtn2.setOnClickListener(restart);
        setHomeAsUpEnabled(true);
        return b.getRoot();
    }

    @Override
    public CharSequence getScreenTitle() {
        return getString(R.string.title_status);
    }

    private void showPackage(String pkg, TextView summary, ImageView icon) {
        try {
            // Flags 0 ask for no extra details, since only versionName is read.
            PackageInfo pi = requireContext().getPackageManager().getPackageInfo(pkg, 0);
            summary.setText(getString(R.string.version_s, pi.versionName));
            icon.setImageResource(R.drawable.wz_status_enabled);
        } catch (PackageManager.NameNotFoundException e) {
            summary.setText(R.string.not_available);
            icon.setImageResource(R.drawable.wz_status_disabled);
        }
    }
}
