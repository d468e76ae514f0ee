/*
 * Preference screen that links the app's backups to a Google Drive account, sets the name of the
 * Drive backup folder and flags an icon reload. Connecting starts in connectDrive. With a stored
 * account it offers to disconnect. Without one it opens the account picker, whose result comes
 * back in onActivityResult and starts FetchFoldersTask to test access by listing root folders. If
 * that test needs consent, the consent screen's result returns to onActivityResult under
 * REQUEST_AUTHORIZATION. The account lives under "username" in the "drivecred" prefs, and the
 * accountName field carries it between these steps until access is confirmed.
 */
package com.valvorio.easyappbackup;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DrivePrefsActivity extends PreferenceActivity {

	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to tell a
	 * consent result from an account-picker result.
	 */
	private static final int REQUEST_AUTHORIZATION = 1;
	private static final int REQUEST_ACCOUNT_PICKER = 2;

	/**
	 * Loaded from prefs by connectDrive, replaced by the picker's result, then read by
	 * FetchFoldersTask on its background thread and written to prefs once access is confirmed.
	 */
	private String accountName;
	private Preference connectedPref, loadIconsPref;
	private int failureCount;
	private EditTextPreference dirPref;

	/**
	 * Built in connectDrive; DisconnectTask reads its selected account, and the disconnect dialog
	 * is only shown after connectDrive has set that account here.
	 */
	private GoogleAccountCredential credential;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.driveprefs);
		// With false, the XML defaults are applied only if they have never been applied before, so
		// user choices are not reset.
		PreferenceManager.setDefaultValues(this, R.xml.driveprefs, false);

		// Get tracker.
		try {
		((EasyAppAplication) getApplication()).getTracker(EasyAppAplication.TrackerTarget.APP_TRACKER);
		}catch(Exception e) {
		}
		
		//open on first run
		Bundle extras = getIntent().getExtras();
		// A "firstrun" extra of "true" starts the connection flow at once instead of waiting for a
		// click.
		if (extras!=null && extras.getString("firstrun").contentEquals("true")) {
			 connectDrive();
		}

		connectedPref = findPreference("drive_connected");
		
		if (connectedPref!=null){
		connectedPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				connectDrive();
				// Returning false lets the preference's own click handling still run; connectDrive
				// then sets the checkbox itself.
				return false;
			}
		});
		
		//set summary at start
		String username = BackupUtils.getPrefsString(DrivePrefsActivity.this, "drivecred", "username");
		// The checkbox is reconciled from the stored username rather than its own saved value, so
		// an empty name always shows as disconnected.
		if (!username.contentEquals("")) {
			connectedPref.setSummary(getString(R.string.connected_as, username));
			// set checked in case it wasn't
			setConnectedState("drive_connected", true);
		} else {
			// set unchecked if no acc email in prefs
			setConnectedState("drive_connected", false);
		}
		}

		dirPref = (EditTextPreference) findPreference("drive_dir");
		
		//try the stored folder name first
		String savedTxt = dirPref.getText();
		// Null text means the folder name was never set, so the default name is stored to keep
		// text and title matching.
		if (savedTxt != null){
		   dirPref.setTitle(savedTxt); 
		   dirPref.setSummary(getString(R.string.drive_backups_mess));
		} else {
			dirPref.setText(getString(R.string.default_folder));
			   dirPref.setTitle(getString(R.string.default_folder)); 
			   dirPref.setSummary(getString(R.string.drive_backups_mess));
		}

		dirPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				// For example, "  Backups " becomes title and text "Backups", while "   " falls
				// back to the default folder name.
				if (isNotBlank(newValue.toString())) {
					dirPref.setTitle(newValue.toString().trim());
					dirPref.setText(newValue.toString().trim());
				} else {
					dirPref.setText(getString(R.string.default_folder));
					dirPref.setTitle(getString(R.string.default_folder));
				}
				dirPref.setSummary(getString(R.string.drive_backups_mess));
				BackupUtils.removeDefaultPrefKeys(DrivePrefsActivity.this, new String[] { "drive_folder_id" });// clear local id
				// The name is already stored above; false keeps the preference from storing the
				// untrimmed text over it.
				return false;
			}
		});
		
		
		loadIconsPref = findPreference("load_icons");
		if (loadIconsPref!=null) {
		loadIconsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				//store to load icons
				AppState.driveListChanged = true;
				return false;
			}
		});
		}
	}

	private void connectDrive() {

		if (BackupUtils.isNetworkAvailable(DrivePrefsActivity.this)) {

			accountName = BackupUtils.getPrefsString(DrivePrefsActivity.this, "drivecred", "username");
			try {
				List<String> scopes = new ArrayList<String>();
				scopes.add("https://www.googleapis.com/auth/drive");
				credential = GoogleAccountCredential.usingOAuth2(DrivePrefsActivity.this, scopes);
				
				// A stored account means the user is already connected, so a click offers to
				// disconnect instead of picking again.
				if (!accountName.contentEquals("")) {
					credential.setSelectedAccountName(accountName);
					// set checked in case it wasn't
					setConnectedState("drive_connected", true);
					showDisconnectDialog();
					return;
				}

			} catch (Exception e) {
				// On failure the method returns before the picker, leaving the checkbox as it was.
				failureCount++;
				return;
			}
			// Reached only when no account is stored.
			try {
				// no stored account, let the user pick one
				Intent intent = credential.newChooseAccountIntent();
				startActivityForResult(intent, REQUEST_ACCOUNT_PICKER);
			}catch(Exception e){
			}

		} else {
			// device disconnected
			BackupUtils.showToast(DrivePrefsActivity.this, getString(R.string.no_connection), Gravity.CENTER, 20, Toast.LENGTH_SHORT);
			// Offline, the checkbox is set back to match whether an account is stored.
			if (BackupUtils.getPrefsString(DrivePrefsActivity.this, "drivecred", "username").contentEquals("")) {
				setConnectedState("drive_connected", false);
			} else {
				setConnectedState("drive_connected", true);
			}
		}

	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
		case REQUEST_AUTHORIZATION:

			if (resultCode == RESULT_OK) {

				// A stored username takes precedence in the summary; accountName is only the
				// fallback, and it is then saved as the username.
				String notifyText = getString(R.string.connected_as, BackupUtils.getPrefsStringOrDefault(DrivePrefsActivity.this, "drivecred", "username", accountName));
				connectedPref.setSummary(notifyText);
				setConnectedState("drive_connected", true);
				BackupUtils.setPrefsString(DrivePrefsActivity.this, "drivecred", "username", accountName);
				// On the first run a successful connection also makes Drive the backup location
				// and closes the screen.
				if (AppState.drivePrefsFirstRun) {
					AppState.drivePrefsFirstRun = false;
					AppState.driveSelected = true;
					BackupUtils.setDefaultPrefString(DrivePrefsActivity.this, "backuplocation", "drive");
					finish();
				}

			} else {
				setConnectedState("drive_connected", false);
			}

			break;

		case REQUEST_ACCOUNT_PICKER:
			if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
				accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) {
					// The picked account is not saved yet; FetchFoldersTask saves it only after
					// Drive answers.
					new FetchFoldersTask().execute();
				}
			} else {
				setConnectedState("drive_connected", false);
			}
			break;

		}

	}

	private void setConnectedState(String key, boolean checked) {
		// The null check keeps a missing preference key from throwing.
		CheckBoxPreference c = (CheckBoxPreference) findPreference(key);
		if (c != null) {
			c.setChecked(checked);
		}
	}

	@SuppressWarnings("deprecation")
	private void showDisconnectDialog() {
		AlertDialog.Builder disconnectDialog = new AlertDialog.Builder(DrivePrefsActivity.this);
		disconnectDialog.setIcon(R.drawable.ic_launcher);
		disconnectDialog.setTitle(R.string.app_name);
		disconnectDialog.setMessage(getString(R.string.disconnect_msg, getString(R.string.google_drive))).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// clear id from preferences when disconnect
				BackupUtils.removeDefaultPrefKeys(DrivePrefsActivity.this, new String[] { "drive_folder_id" });

				new DisconnectTask().execute();
				dialog.dismiss();

			}
		}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		});

		disconnectDialog.show();
	}

	private boolean isNotBlank(String name) {
		// Trimming first makes a name of only spaces count as blank.
		return !name.trim().contentEquals("");
	}

	/**
	 * Checks that the picked account can reach Drive. Its outcome is carried in failed and
	 * authIntent, written on the background thread and read in onPostExecute.
	 */
	class FetchFoldersTask extends AsyncTask<Void, Void, Void> {

		ProgressDialog progressDialog;
		boolean failed;
		Intent authIntent;

		FetchFoldersTask() {
			this.authIntent = null;
			this.failed = false;
		}

		@Override
		protected void onPostExecute(Void result) {
			showResult(result);
		}

		protected void showResult(Void result) {

			// onPostExecute already runs on the UI thread, so runOnUiThread runs this Runnable
			// right away.
			DrivePrefsActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
					} catch (Exception e) {
					}

					// A consent intent means the user must approve access; its result returns
					// under REQUEST_AUTHORIZATION, which saves the account there.
					if (authIntent != null) {
						try {
							startActivityForResult(authIntent, REQUEST_AUTHORIZATION);
						} catch (Exception e) {
						}
					} else {
						if (!failed) {
							setConnectedState("drive_connected", true);
							BackupUtils.setPrefsString(DrivePrefsActivity.this, "drivecred", "username", accountName);
							connectedPref.setSummary(getString(R.string.connected_as, accountName));
							if (AppState.drivePrefsFirstRun) {
								AppState.drivePrefsFirstRun = false;
								AppState.driveSelected = true;
								BackupUtils.setDefaultPrefString(DrivePrefsActivity.this, "backuplocation", "drive");
								finish();
							}
						}

					}

					// Covers network loss and listing errors alike: the checkbox is cleared and a
					// toast shown.
					if (failed && authIntent == null) {
						setConnectedState("drive_connected", false);
						BackupUtils.showToast(DrivePrefsActivity.this, getString(R.string.cant_access), Gravity.CENTER, 20, Toast.LENGTH_LONG);
					}
				}
			});

		}

		@Override
		protected void onPreExecute() {

			DrivePrefsActivity.this.runOnUiThread(new Runnable() {
				public void run() {

					try {

						progressDialog = new ProgressDialog(DrivePrefsActivity.this);
						progressDialog.setMessage(getString(R.string.please_wait));
						// Cancel only dismisses the dialog; the background work keeps running and
						// onPostExecute still acts on the result.
						progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

							}
						});

						progressDialog.show();

					} catch (Exception e) {

					}
				}
			});

		}

		@Override
		protected Void doInBackground(Void... params) {

			return listDriveFolders();
		}

		protected Void listDriveFolders() {
			if (BackupUtils.isNetworkAvailable(DrivePrefsActivity.this)) {

				try {
					List<String> scopes = new ArrayList<String>();
					scopes.add("https://www.googleapis.com/auth/drive");
					GoogleAccountCredential cred = GoogleAccountCredential.usingOAuth2(DrivePrefsActivity.this, scopes);
					cred.setSelectedAccountName(accountName);
					com.google.api.services.drive.Drive service = new DriveService().buildDriveService(cred);

					List<File> result = new ArrayList<File>();
					Drive.Files.List request = null;

					do {
						// Each page asks with the token that the page before it gave.
						request = service.files().list().setPageToken(request == null ? null : request.getPageToken());
						// Restricts the listing to non-trashed folders directly under the Drive
						// root.
						request.setQ("'root' in parents and mimeType='application/vnd.google-apps.folder' and trashed=false");
						FileList files = request.execute();

						result.addAll(files.getFiles());
						request.setPageToken(files.getNextPageToken());
					} while (request.getPageToken() != null && request.getPageToken().length() > 0);

					// Success returns here with failed still false.
					return null;

				} catch (UserRecoverableAuthIOException userRecoverableException) {
					// This catch must come before IOException because
					// UserRecoverableAuthIOException is a subclass of it.
					authIntent = userRecoverableException.getIntent();
					failed = true;
				} catch (IOException e) {
					failed = true;
				} catch (SecurityException e) {
					failed = true;
				}

			}
			// Only a check that failed, or that found no network, gets here.
			failed = true;
			return null;
		}

	}

	/**
	 * Revokes the token of the credential's selected account. removed becomes true only when the
	 * revoke call reports success; on an exception it stays false and the stored account is kept.
	 */
	class DisconnectTask extends AsyncTask<Void, Void, Void> {

		ProgressDialog progressDialog;
		boolean removed;
		String selectedAccount;

		DisconnectTask() {
			this.selectedAccount = null;
			this.removed = false;
		}

		protected void showResult(Void result) {

			DrivePrefsActivity.this.runOnUiThread(new Runnable() {
				public void run() {

					try {
						if (progressDialog != null) {
							progressDialog.dismiss();
						}

						// The stored username and the checkbox are cleared only after a successful
						// revoke.
						if (removed) {
							// set local stored connection state
							BackupUtils.removePrefsKeys(DrivePrefsActivity.this, "drivecred", new String[] { "username" });
							setConnectedState("drive_connected", false);
							connectedPref.setSummary(getString(R.string.connect_to_drive));

						}

					} catch (Exception e) {
					}
				}
			});

		}

		@Override
		protected void onPostExecute(Void result) {
			showResult(result);
		}

		@Override
		protected void onPreExecute() {

			DrivePrefsActivity.this.runOnUiThread(new Runnable() {
				public void run() {

					try {
						progressDialog = new ProgressDialog(DrivePrefsActivity.this);
						progressDialog.setMessage(getString(R.string.please_wait));
						progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

							}
						});

						progressDialog.show();

					} catch (Exception e) {

					}
				}
			});

		}

		@Override
		protected Void doInBackground(Void... params) {

			try {
				selectedAccount = credential.getSelectedAccountName();
				if (selectedAccount != null) {
					removed = BackupUtils.revokeGoogleToken(DrivePrefsActivity.this, selectedAccount);
				}
			} catch (IOException e) {

			} catch (GoogleAuthException e) {

			}

			return null;
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// Analytics reporting defaults to on; onStart and onStop read the same preference, so
		// start and stop reports pair up unless it changes in between.
		if (BackupUtils.getDefaultPrefBool(DrivePrefsActivity.this, "analytics", true)) {
		// Report the activity start to analytics
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
	}
	
    @Override
    public void onStop() {
        super.onStop();
        if (BackupUtils.getDefaultPrefBool(DrivePrefsActivity.this, "analytics", true)) {
        // Stop the analytics tracking
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
    }

}
