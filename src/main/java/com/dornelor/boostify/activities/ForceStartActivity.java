/*
 * Opens the launch entry of the app named by the "pkg" extra, then closes itself. If the extra is
 * missing or that package has no launch intent, it only closes.
 */
package com.dornelor.boostify.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class ForceStartActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final PackageManager packageManager = getPackageManager();
		final String pkg = getIntent().getStringExtra("pkg");
		if(pkg != null)
		{
			final Intent intent = packageManager.getLaunchIntentForPackage(pkg);
			if(intent != null)
			{
				// Lets the launched app run in its own task, apart from this short-lived activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}
		finish();
	}
}
