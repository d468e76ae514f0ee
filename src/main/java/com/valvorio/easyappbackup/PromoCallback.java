/*
 * A default-preference flag limits the dialog to one showing per install. OK opens the app's store
 * page through BackupUtils.openMarketPage, and Cancel just closes the dialog.
 */
package com.valvorio.easyappbackup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Invites the user, once only, to rate the app in the store.
 */
public class PromoCallback {

	private Activity activity;

	PromoCallback(Activity activity) {
		this.activity = activity;
	}

	protected void show() {
		if (BackupUtils.getDefaultPrefBool(activity, "promo_shown", false)) {
			return;
		}
		// The flag is set before the dialog appears, so cancelling or dismissing it still counts
		// as shown.
		BackupUtils.setDefaultPrefBool(activity, "promo_shown", true);
		new AlertDialog.Builder(activity).setIcon(R.drawable.ic_launcher)
				.setTitle(R.string.app_name).setMessage(R.string.rate_it_message)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						BackupUtils.openMarketPage(activity, activity.getPackageName());
					}
				}).setNegativeButton(R.string.cancel, null).show();
	}
}
