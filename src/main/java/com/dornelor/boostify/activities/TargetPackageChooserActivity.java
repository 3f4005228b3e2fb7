/*
 * Asks the user to pick one of two target packages and saves the choice in the "br" preferences.
 * It then restarts BackupRestoreService as a foreground service, passing on the action and extras
 * it was given plus the chosen package.
 */
package com.dornelor.boostify.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;

import com.dornelor.boostify.services.BackupRestoreService;

/** Shows a dialog to pick the WhatsApp target, then re-launches the service. */
public class TargetPackageChooserActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AlertDialog.Builder(this)
			.setTitle("Choose target")
			.setItems(new CharSequence[]{"WhatsApp", "WhatsApp Business"}, (dialog, which) -> {
				// Item index 0 maps to com.whatsapp, and any other index maps to the w4b package.
				String pkg = (which == 0) ? "com.whatsapp" : "com.whatsapp.w4b";
				getSharedPreferences("br", MODE_PRIVATE)
					.edit()
					.putString("br_pref_target_pkg", pkg)
					.apply();

				// Re-launch the service with the original action+extras
				String action = getIntent().getStringExtra("service_action");
				Bundle extras = getIntent().getBundleExtra("service_extras");
				// If no action was forwarded, the service is started as a backup.
				if (action == null) action = "com.dornelor.boostify.BACKUP";
				Intent svc = new Intent(this, BackupRestoreService.class).setAction(action);
				if (extras != null) svc.putExtras(extras);
				// This is set after putExtras, so the chosen package replaces any target already
				// in the forwarded extras.
				svc.putExtra("com.dornelor.boostify.EXTRA_TARGET_PACKAGE", pkg);
				startForegroundService(svc);
				finish();
			})
			.setOnCancelListener(d -> finish())
			.show();
	}
}
