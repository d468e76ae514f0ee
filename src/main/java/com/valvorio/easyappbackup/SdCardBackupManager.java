/*
 * Lists installed apps in a ListView and backs them up to a folder on external storage, either one
 * app from a row's menu or every listed app at once. LoadAppsTask builds appList from the
 * PackageManager on a worker thread and adds rows through the UI thread, then sorts the list or
 * swaps in search results and binds AppListAdapter, whose rows load their icons lazily. Tapping a
 * row opens showAppMenu, whose backup entry starts SingleAppBackupTask, while backupAll starts
 * BackupAllTask. Apps whose source path ends in .apk are copied as .apk files; others get a folder
 * holding a PNG icon and a text file of their details. The tasks share fields such as appList,
 * selectedApp, dataBackup and cancelRequested, and the package scan runs only while appList is
 * null, as at first or after clearAppList.
 */
package com.valvorio.easyappbackup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SdCardBackupManager {
	private Activity activity;
	/**
	 * Null before the first load and again after clearAppList. LoadAppsTask queries the
	 * PackageManager only while it is null, so setting it to null is what forces a fresh scan.
	 * Rows are appended on the UI thread by addAppInfo, never by the worker thread itself.
	 */
	private ArrayList<AppInfo> appList;
	/**
	 * Filled from appList by filterApps when searching is true. In that case showLoadedApps binds
	 * it to the adapter instead of appList.
	 */
	private ArrayList<AppInfo> searchResults;
	private ListView listView;
	private PackageManager packageManager;
	/**
	 * Tag of the last tapped row. backupSelected and findSelectedApp match its packageName against
	 * appList to find the AppInfo behind the row.
	 */
	private AppViewHolder selectedHolder;
	private AppListAdapter adapter;
	private String searchQuery;
	/**
	 * When true, LoadAppsTask filters the already loaded list by searchQuery instead of scanning
	 * installed packages.
	 */
	private boolean searching;
	/**
	 * Reset by createProgressDialog and set by its cancel button. BackupAllTask checks it before
	 * each app, so the app being copied at that moment still finishes.
	 */
	private boolean cancelRequested;
	/**
	 * In SingleAppBackupTask it picks a folder backup (true) or an .apk copy (false). After
	 * BackupAllTask it tells showResult whether any folder backup was attempted, which decides
	 * whether the reminder dialog is shown.
	 */
	private boolean dataBackup;
	/**
	 * Count shown in the apps label. LoadAppsTask counts it up during a scan, and showLoadedApps
	 * sets it to the size of the list it binds.
	 */
	private int appCount;
	private InterstitialAd interstitialAd;
	/**
	 * Set from R.string.no_ads in LoadAppsTask.onPreExecute and read by buildAdTagList. It is
	 * null until the first load has run.
	 */
	private static String placeholderText;
	/**
	 * False for backup-all and true after a row tap. showProtectedDialog reloads the list on close
	 * only when it is false, because BackupAllTask leaves its own reload to that dialog.
	 */
	private boolean selectedFromList;
	/**
	 * App being backed up. writeBackupFiles reads every value it writes from here, and
	 * updateAppIcon finds the matching row with it.
	 */
	private AppInfo selectedApp;
	/**
	 * Set when the uninstall screen is started from the menu, so removeUninstalledApp knows which
	 * row to drop.
	 */
	private AppInfo uninstallApp;
	/**
	 * Indeterminate wait dialog shown after cancel is pressed. Each task's showResult dismisses it
	 * together with its own progress dialog.
	 */
	private ProgressDialog progressDialog;

	// COMPARATORS
	private static Comparator<AppInfo> nameComparator = new Comparator<AppInfo>() {

		@Override
		public int compare(AppInfo lhs, AppInfo rhs) {
			// Case-insensitive, so "alpha" and "Beta" sort as alpha, Beta rather than by character
			// case.
			return lhs.appName.compareToIgnoreCase(rhs.appName);
		}

	};

	private static Comparator<AppInfo> dateComparator = new Comparator<AppInfo>() {

		@Override
		public int compare(AppInfo lhs, AppInfo rhs) {
			return String.valueOf(lhs.lastModified).compareTo(
					String.valueOf(rhs.lastModified));
		}

	};

	private static Comparator<AppInfo> sizeComparator = new Comparator<AppInfo>() {

		@Override
		public int compare(AppInfo lhs, AppInfo rhs) {
			// Ascending by APK file size in bytes, smallest first.
			return Long.compare(lhs.size, rhs.size);
		}

	};

	/**
	 * Only stores the activity; nothing is loaded until reloadApps runs.
	 */
	SdCardBackupManager(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Starts a LoadAppsTask. Packages are scanned only when appList is null; otherwise the
	 * existing rows are just re-sorted and bound to a new adapter.
	 */
	protected void reloadApps() {

		// AppState.sdcardSelected is consumed: it is reset and the list is cleared, so this load
		// scans packages again.
		if (AppState.sdcardSelected) {
			AppState.sdcardSelected = false;
			clearAppList();
		}

		new LoadAppsTask().execute();
	}

	/**
	 * Preloads an interstitial ad that the result dialogs receive, then starts BackupAllTask over
	 * every row in appList.
	 */
	protected void backupAll() {
		try {
			// An ad is requested only when the "ads" preference is on (default true) and
			// AppState.defaultTextSize is below 2, and only if there is no ad yet or the last one
			// has not loaded. Any failure here is ignored so the backup still starts.
			if (BackupUtils.getDefaultPrefBool(this.activity, "ads", true)) {
				if (AppState.defaultTextSize < 2) {
					if (this.interstitialAd == null
							|| (this.interstitialAd != null && !this.interstitialAd
									.isLoaded())) {
						this.interstitialAd = new InterstitialAd(this.activity);
						this.interstitialAd
								.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
						this.interstitialAd.loadAd(BackupUtils
								.buildAdRequest());
					}
				}
			}
		} catch (Exception e) {
		}

		new BackupAllTask().execute();
	}

	/**
	 * Returns the live list, not a copy; it is null before loading and after clearAppList.
	 */
	protected ArrayList<AppInfo> getAppList() {
		return this.appList;
	}

	/**
	 * Resolves the tapped row to its AppInfo and starts a SingleAppBackupTask for it. Nothing
	 * starts when appList is null or empty or no row matches. The ad preload works as in
	 * backupAll.
	 */
	private void backupSelected() {

		try {
			if (BackupUtils.getDefaultPrefBool(this.activity, "ads", true)) {
				if (AppState.defaultTextSize < 2) {
					if (this.interstitialAd == null
							|| (this.interstitialAd != null && !this.interstitialAd
									.isLoaded())) {
						this.interstitialAd = new InterstitialAd(this.activity);
						this.interstitialAd
								.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
						this.interstitialAd.loadAd(BackupUtils
								.buildAdRequest());
					}
				}
			}
		} catch (Exception e) {
		}

		try {
			if (this.appList != null && !this.appList.isEmpty()) {
				for (AppInfo app : this.appList) {
					if (this.selectedHolder.packageName
							.contentEquals(app.packageName)) {
						this.selectedApp = app;

						// A source path ending in .apk is copied as one file; any other path gets
						// the folder backup with icon and details. For example a sourcePath ending
						// in base.apk gives dataBackup false.
						if (app.sourcePath.endsWith(".apk")) {
							dataBackup = false;

							new SingleAppBackupTask().execute();
						} else {
							dataBackup = true;

							new SingleAppBackupTask().execute();
						}
						// Package names are treated as unique, so the first match ends the search.
						break;
					}
				}

			}

		} catch (Exception ex) {
		}
	}

	/**
	 * Same lookup as backupSelected without starting a task. It returns null when nothing matches,
	 * and also when selectedHolder is null, since that exception is swallowed.
	 */
	private AppInfo findSelectedApp() {
		try {
			if (this.appList != null && !this.appList.isEmpty()) {
				for (AppInfo app : this.appList) {
					if (this.selectedHolder.packageName
							.contentEquals(app.packageName)) {
						return app;
					}
				}
			}
		} catch (Exception ex) {
		}

		return null;
	}

	/**
	 * Backs up selectedApp alone. doInBackground sets at most one outcome flag, onProgressUpdate
	 * refreshes the row's status icon, and showResult reports the outcome once the work ends.
	 */
	class SingleAppBackupTask extends AsyncTask<Void, Integer, Void> {
		Dialog progress;
		ProgressBar progressBar;
		TextView appNameToBackup;
		TextView progressPercent;
		TextView progressOutOfTotal;
		int done;
		int total;
		String appLabel;
		String path;
		/**
		 * The target .apk or folder already existed, so nothing was written.
		 */
		boolean alreadyExist;
		/**
		 * External storage was not mounted.
		 */
		boolean nostorage;
		/**
		 * The write failed and BackupUtils.isExternalStorageEmpty(0) reported true; partial files
		 * were removed.
		 */
		boolean noSpaceLeft;
		/**
		 * The write failed while BackupUtils.isExternalStorageEmpty(0) reported false.
		 */
		boolean writeFailed;

		@Override
		protected void onPreExecute() {
			// onPreExecute already runs on the UI thread, so this Runnable runs at once and the
			// views are looked up before the first progress update.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {

						progress = createProgressDialog();
						progress.show();
						
						// The views are looked up only when appList has rows; with an empty list a
						// later progress update throws and the exception is ignored.
						if (appList != null && !appList.isEmpty()) {
							total = appList.size();

							progressPercent = (TextView) progress
									.findViewById(R.id.percent);
							progressOutOfTotal = (TextView) progress
									.findViewById(R.id.progress_outoff_total);
							appNameToBackup = (TextView) progress
									.findViewById(R.id.app_to_backup);

							// A single app always counts as 1 of 1, whatever total holds.
							progressOutOfTotal.setText("0" + " / " + "1");
							progressBar = (ProgressBar) progress
									.findViewById(R.id.backup_total);
							progressBar.setProgress(0);
						}
						
					} catch (Exception ex) {
					}
				}
			});

		}

		@Override
		protected void onProgressUpdate(Integer... numbers) {
			try {

				appNameToBackup.setText(appLabel);

				progressPercent
						.setText("100 %");

				progressBar.setProgress(100);

				progressOutOfTotal.setText("1" + " / " + "1");
				
				Drawable backedUpIcon = activity.getResources().
						getDrawable(R.drawable.backupok);

				// Folder backups get the protected-and-backed-up icon, .apk copies the plain OK
				// icon.
				if (dataBackup) {
					backedUpIcon = activity.getResources().
							getDrawable(R.drawable.protectedapp_backedup);
				} else {
					backedUpIcon = activity.getResources().
							getDrawable(R.drawable.backupok);
				}
				
				// Either failure flag overrides both. The repeat publishProgress(done) after a
				// failed copy is what lets this branch run with the flag already set.
				if (noSpaceLeft || writeFailed) {
					backedUpIcon = activity.getResources().
							getDrawable(R.drawable.notbackedup);
				}
				
				updateAppIcon(backedUpIcon);
			} catch (Exception ex) {
			}

		}

		@Override
		protected void onPostExecute(Void result) {
			// run back in UI thread
			this.showResult();
		}

		/**
		 * Closes the progress and wait dialogs first, then shows one dialog, checked in the order
		 * nostorage, noSpaceLeft, writeFailed, alreadyExist, success, so an earlier flag hides any
		 * later one.
		 */
		protected void showResult() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						try {
							if (progress != null) {
								progress.dismiss();
							}
							
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
						} catch (Exception e) {
						}

						if (nostorage) {
							BackupUtils.showAdOnlyDialog(activity, activity
									.getString(R.string.no_external_storage),
									activity.getString(R.string.app_name),
									1, R.string.ok, false, true,
									interstitialAd);
						} else if (noSpaceLeft) {
							BackupUtils.showAdOnlyDialog(activity, activity
									.getString(R.string.no_space_left,
											activity.getString(R.string.sd_card)),
									activity.getString(R.string.app_name),
									1, R.string.ok, false, true,
									interstitialAd);
						} else if (writeFailed) {
							BackupUtils.showAdOnlyDialog(activity, activity
									.getString(R.string.cannot_write_to_folder),
									activity.getString(R.string.app_name),
									1, R.string.ok, false, true,
									interstitialAd);
						} else {
							if (alreadyExist) {
								BackupUtils
										.showAdOnlyDialog(
												activity,
												activity.getString(
														R.string.backup_already_exist,
														appLabel,
														activity.getString(R.string.sd_card)),
												activity.getString(
														R.string.app_name),
												1, R.string.ok,
												false, true, interstitialAd);
							} else {
								// Only a fresh backup offers the share button and refreshes the
								// free-space display.
								BackupUtils
										.showAdDialog(
												activity,
												appLabel
														+ " "
														+ activity
																.getString(
																		R.string.successfully_saved,
																		activity.getString(R.string.sd_card)),
												activity.getString(
														R.string.app_name),
												1, R.string.ok,
												R.string.share, false, true,
												interstitialAd);

								BackupUtils.updateSdCardSpace(activity);

								// A folder backup also shows the reminder dialog unless
								// "protected_dont_remind" was saved from it earlier.
								// selectedFromList is true after a row tap, so closing that dialog
								// does not reload the list.
								if (dataBackup) {
									if (!BackupUtils
											.getDefaultPrefBool(
													activity,
													"protected_dont_remind",
													false)) {
										showProtectedDialog();
									}
								}
							}

						}

						// Vibrates when the "vibration_key" preference is on (default true),
						// whatever the outcome.
						if (BackupUtils.getDefaultPrefBool(activity,
								"vibration_key", true)) {
							BackupUtils.vibrate(100, activity);
						}

						// Set after every attempt, including failed ones.
						AppState.sdcardListChanged = true;

					} catch (Exception ex) {
					}
				}
			});

		}

		@Override
		protected Void doInBackground(Void... unused) {
			// Sets the worker thread's Java priority to normal for the length of the backup.
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

			try {
				boolean mExternalStorageAvailable = BackupUtils
						.isExternalStorageMounted();

				if (mExternalStorageAvailable) {
					// A saved "sdcard_backup_path" wins; BackupUtils.getBackupFolderPath gives the
					// default. The folder is created with its parents if it does not exist.
					path = BackupUtils
							.getDefaultPrefString(
									activity,
									"sdcard_backup_path",
									BackupUtils.getBackupFolderPath(activity));

					File f = new File(path);

					if (!f.isDirectory()) {
						f.mkdirs();
					}

					// Label shown in the progress dialog, e.g. app name "Maps" with version "1.4"
					// gives "Maps 1.4".
					appLabel = selectedApp.appName + " " + selectedApp.versionName;

					// Shows the label and 100 % before the work starts.
					publishProgress(++done);

					if (dataBackup) {
						// The folder is named <path>/<package>-<versionCode>-<versionName>, e.g.
						// <path>/com.x-12-1.4 for versionCode 12 and versionName 1.4. No -sys
						// suffix is added in this branch.
						final String pathWithoutExtension = path
								+ File.separator + selectedApp.packageName + "-" + selectedApp.versionCode
								+ "-" + selectedApp.versionName;

						final File dir = new File(pathWithoutExtension);

						// An existing folder counts as already backed up; its contents are not
						// checked.
						if (!dir.isDirectory()) {

							dir.mkdir();

							if (!writeBackupFiles(pathWithoutExtension)) {

								// Partial files are removed and noSpaceLeft is set only when
								// BackupUtils.isExternalStorageEmpty(0) reports true. Other write
								// failures set writeFailed and remove the folder if it is empty.
								if (BackupUtils.isExternalStorageEmpty(0)) {
									noSpaceLeft = true;
									
									new File(pathWithoutExtension
											+ File.separator
											+ selectedApp.packageName
											+ "-"
											+ selectedApp.versionCode
											+ "-"
											+ selectedApp.versionName + ".png")
											.delete();

									new File(dir,
											selectedApp.packageName
													+ "-"
													+ selectedApp.versionCode
													+ "-"
													+ selectedApp.versionName
													+ ".txt").delete();

									new File(pathWithoutExtension).delete();
									
								} else {
									writeFailed = true;
									new File(pathWithoutExtension).delete();
								}

							}
						} else {
							alreadyExist = true;
						}

					} else {
						// Apps not drawn in white are the ones LoadAppsTask marks as system apps,
						// so their file gets a -sys suffix, e.g. com.x-12-1.4-sys.apk instead of
						// com.x-12-1.4.apk.
						final String sub = selectedApp.textColor == Color.WHITE ? ""
								: "-sys";
						final String apkBackupFile = path
								+ File.separator + selectedApp.packageName + "-" + selectedApp.versionCode
								+ "-" + selectedApp.versionName + sub + ".apk";

						// An existing file of the same name sets alreadyExist. The version code
						// and name are part of the file name, so a new version gets a new file.
						if (!new File(apkBackupFile).exists()) {

							if (!BackupUtils.copyFile(
									selectedApp.sourcePath,
									apkBackupFile)) {

								if (BackupUtils.isExternalStorageEmpty(0)) {

									noSpaceLeft = true;
									
									try {
										new File(apkBackupFile).delete();
										// Repeats the progress step so the row icon turns to
										// not-backed-up now that noSpaceLeft is set.
										publishProgress(done);
									} catch (Exception ex) {
									}

									
								} else {
									// A copy that fails with space left, e.g. to a folder that
									// can't be written, is a failure too.
									writeFailed = true;
									new File(apkBackupFile).delete();
									publishProgress(done);
								}

							}
						} else {
							alreadyExist = true;
						}
					}
				} else {
					nostorage = true;
				}
			} catch (Exception ex) {
			}

			return null;
		}
	}

	/**
	 * Backs up every row of appList in order, counting each app in done and stopping early on
	 * cancel or when storage runs out. A per-app exception is swallowed and that app is not
	 * counted; an exception outside the loop sets err.
	 */
	class BackupAllTask extends AsyncTask<Void, Integer, Void> {
		Dialog progress;
		ProgressBar progressBar;
		TextView appNameToBackup;
		TextView progressPercent;
		TextView progressOutOfTotal;
		int done;
		int total;
		String appLabel;
		String path;
		boolean nostorage;
		boolean noSpaceLeft;
		/**
		 * Set only by an exception outside the per-app loop. showResult then shows no dialog
		 * unless noSpaceLeft is set, but still vibrates.
		 */
		boolean err;

		@Override
		protected void onPreExecute() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {

						progress = createProgressDialog();
						progress.show();
						
						if (appList != null && !appList.isEmpty()) {
							total = appList.size();

							progressPercent = (TextView) progress
									.findViewById(R.id.percent);
							progressOutOfTotal = (TextView) progress
									.findViewById(R.id.progress_outoff_total);
							appNameToBackup = (TextView) progress
									.findViewById(R.id.app_to_backup);

							// total comes from the size of appList, e.g. "0 / 42" for 42 rows.
							progressOutOfTotal.setText("0" + " / " + total);
							progressBar = (ProgressBar) progress
									.findViewById(R.id.backup_total);
							progressBar.setProgress(0);
						}
						
						// dataBackup starts false and turns true once any folder backup is
						// attempted. selectedFromList false makes the reminder dialog do the
						// reload when it closes.
						dataBackup = false;
						selectedFromList = false;
					} catch (Exception ex) {
					}
				}
			});

		}

		@Override
		protected void onProgressUpdate(Integer... numbers) {
			try {

				appNameToBackup.setText(appLabel);

				// The percent is done over total: with 42 apps, after the 21st it shows 50 %.
				// Float division keeps 1 of 3 at 33 instead of 0.
				progressPercent
						.setText(String
								.valueOf((int) ((float) numbers[0] / (float) total * 100))
								+ " %");

				progressBar.setProgress((int) ((float) numbers[0]
						/ (float) total * 100));

				// The counter shows the raw number of apps done, e.g. "21 / 42".
				progressOutOfTotal.setText(numbers[0] + " / " + total);
			} catch (Exception ex) {
			}

		}

		@Override
		protected void onPostExecute(Void result) {
			// run back in UI thread
			this.showResult();
		}

		/**
		 * Closes both dialogs, then reports noSpaceLeft first. err suppresses both the no-storage
		 * and the success dialog.
		 */
		protected void showResult() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						try {
							if (progress != null) {
								progress.dismiss();
							}
							
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
						} catch (Exception e) {
						}

						if (noSpaceLeft) {
							BackupUtils.showAdOnlyDialog(activity, activity
									.getString(R.string.no_space_left,
											activity.getString(R.string.sd_card)),
									activity.getString(R.string.app_name),
									1, R.string.ok, false, true,
									interstitialAd);
						} else {
							if (!err) {
								if (nostorage) {
									BackupUtils
											.showAdOnlyDialog(
													activity,
													activity.getString(R.string.no_external_storage),
													activity.getString(R.string.app_name),
													1, R.string.ok,
													false, true, interstitialAd);
								} else {
									BackupUtils
											.showAdDialog(
													activity,
													activity.getString(R.string.backup_success),
													activity.getString(R.string.app_name),
													1, R.string.ok,
													R.string.share, false, true,
													interstitialAd);

									// On success the list is cleared, so the reload scans packages
									// again and shows the new backup status icons.
									try {
										clearAppList();
										
										AppState.sdcardListChanged = true;
									} catch (Exception ex) {
									} finally {
										
										// If folder backups were made and the reminder is still
										// enabled, the dialog's OK or back key does the reload
										// instead, since selectedFromList is false here. The
										// free-space display is refreshed in every case.
										if (dataBackup) {
											if (!BackupUtils
													.getDefaultPrefBool(
															activity,
															"protected_dont_remind",
															false)) {
												showProtectedDialog();
											} else {
												reloadApps();
											}
										} else {
											reloadApps();
										}
										
										BackupUtils.updateSdCardSpace(activity);
									}

								}
							}
						}

						if (BackupUtils.getDefaultPrefBool(activity,
								"vibration_key", true)) {
							BackupUtils.vibrate(100, activity);
						}

						
					} catch (Exception ex) {
					}
				}
			});

		}

		@Override
		protected Void doInBackground(Void... unused) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

			try {
				boolean mExternalStorageAvailable = BackupUtils
						.isExternalStorageMounted();

				if (mExternalStorageAvailable) {
					// Same path rule as the single backup: the saved preference, else the default
					// folder, created if missing.
					path = BackupUtils
							.getDefaultPrefString(
									activity,
									"sdcard_backup_path",
									BackupUtils
											.getBackupFolderPath(activity));

					File f = new File(path);

					if (!f.isDirectory()) {
						f.mkdirs();
					}

					if (appList != null && !appList.isEmpty()) {
						for (AppInfo app : appList) {
							// Checked between apps, so a cancel takes effect only after the
							// current copy has finished.
							if (cancelRequested) {
								break;
							}

							try {
								// onProgressUpdate shows this label with the count once the app is
								// done.
								this.appLabel = app.appName + " " + app.versionName;

								// Same naming rule as SingleAppBackupTask: a -sys suffix for apps
								// not drawn in white.
								final String sub = app.textColor == Color.WHITE ? ""
										: "-sys";

								final String apkBackupFile = path
										+ File.separator + app.packageName + "-" + app.versionCode
										+ "-" + app.versionName + sub + ".apk";

								// Existing .apk files are skipped but still counted as done.
								if (app.sourcePath.endsWith(".apk")) {
									if (!new File(apkBackupFile).exists()) {
										if (!BackupUtils.copyFile(
												app.sourcePath, apkBackupFile)) {
											// Only storage reported as empty by
											// BackupUtils.isExternalStorageEmpty(0) stops the
											// loop; the partial file is removed first.
											if (BackupUtils.isExternalStorageEmpty(0)) {
												noSpaceLeft = true;

												// remove the partially copied apk
												try {
													new File(apkBackupFile).delete();
												} catch (Exception ex) {
												}

												break;
											}
										}

									}

								} else {
									// Any folder backup turns on the reminder at the end.
									// selectedApp is switched to this app because writeBackupFiles
									// reads its values from there.
									dataBackup = true;
									
									selectedApp = app;
									
									// The folder name is the .apk name without its last 4
									// characters, so a system app's folder keeps the suffix:
									// com.x-12-1.4-sys.apk gives com.x-12-1.4-sys.
									final String pathWithoutExtension = apkBackupFile
											.substring(
													0,
													apkBackupFile.length() - 4);

									final File dir = new File(pathWithoutExtension);

									// An existing folder is skipped but still counted.
									if (!dir.isDirectory()) {

										dir.mkdir();

										if (!writeBackupFiles(pathWithoutExtension)) {

											// On full storage the PNG, the text file and then the
											// folder are removed before the loop stops.
											if (BackupUtils.isExternalStorageEmpty(0)) {

												noSpaceLeft = true;
												
												new File(pathWithoutExtension
														+ File.separator
														+ selectedApp.packageName
														+ "-"
														+ selectedApp.versionCode
														+ "-"
														+ selectedApp.versionName
														+ ".png").delete();

												new File(
														dir,
														selectedApp.packageName
																+ "-"
																+ selectedApp.versionCode
																+ "-"
																+ selectedApp.versionName
																+ ".txt").delete();

												new File(pathWithoutExtension)
														.delete();
												
												break;
											}

										}

									}
								}

								// Counts the app; not reached when its try block throws or a break
								// leaves the loop.
								publishProgress(++done);
							} catch (Exception ex) {
							}
						}
					}

				} else {
					nostorage = true;
				}
			} catch (Exception ex) {
				err = true;
			}

			return null;
		}
	}

	/**
	 * Either filters appList by searchQuery or, when appList is null, scans installed packages
	 * into it. showLoadedApps then binds the result and may open the storage picker.
	 */
	class LoadAppsTask extends AsyncTask<Void, Integer, Void> {
		ProgressBar loading;
		TextView appNum;

		@Override
		protected void onPreExecute() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {

						if (searchResults != null && !searchResults.isEmpty()) {
							searchResults.clear();
						}

						if (searchResults != null && !searchResults.isEmpty()) {
							searchResults.clear();
						}

						listView = (ListView) activity
								.findViewById(R.id.app_check_list);
						// The list is hidden and the spinner shown until showLoadedApps binds an
						// adapter.
						listView.setVisibility(View.GONE);

						loading = (ProgressBar) activity.findViewById(R.id.appsloading);
						loading.setVisibility(View.VISIBLE);

						appNum = (TextView) activity.findViewById(R.id.appsNum);

						if (appNum != null) {
							appNum.setText(activity
									.getString(R.string.apps, 0));
						}

						// The count restarts at 0 for every load, search included.
						appCount = 0;
						// Must be set before doInBackground, which calls buildAdTagList and
						// uses this text for excluded packages.
						placeholderText = activity.getString(R.string.no_ads);
					} catch (Exception e) {
					}
				}
			});

		}

		@Override
		protected void onProgressUpdate(Integer... numbers) {
			try {
				if (appNum != null) {
					appNum.setText(activity.getString(R.string.apps,
							appCount++));
				}
				
			} catch (Exception ex) {
			}

		}

		@Override
		protected void onPostExecute(Void unused) {
			// run back in UI thread
			this.showLoadedApps();
		}
		

		/**
		 * Binds either the search results or the sorted full list, shows the list and count,
		 * refreshes the free-space display, then checks whether a backup path has been saved.
		 */
		protected void showLoadedApps() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// With no matches nothing is bound, the list stays hidden as onPreExecute
						// left it, and the label shows the 0 set there.
						if (searching) {
							if (searchResults != null
									&& !searchResults.isEmpty()) {
								adapter = new AppListAdapter(activity,
										R.layout.app_row_checkboxes,
										searchResults);

								if (listView != null) {
									if (adapter != null) {
										listView.setCacheColorHint(Color.TRANSPARENT);
										listView.setAdapter(adapter);
									}
									// Both click listeners resolve the tapped row through its view
									// tag and findSelectedApp, which searches appList even when
									// search results are shown.
									listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

										@Override
										public void onItemClick(
												AdapterView<?> parent,
												View view, int position, long id) {
											selectedHolder = (AppViewHolder) view.getTag();
											
											if (selectedHolder != null) {
												selectedFromList = true;
												
												showAppMenu(findSelectedApp());
											}
										}
									});
								}

								try {
									listView.setVisibility(View.VISIBLE);
								} catch (Exception err) {
								}

								appCount = searchResults.size();
							}

						} else {
							if (appList != null && !appList.isEmpty()) {
								// The "sort_by" preference picks the comparator (default "name");
								// any other value leaves the rows in scan order.
								final String sortBy = BackupUtils.
										getDefaultPrefString(activity, "sort_by", "name");

								if (sortBy.contentEquals("name")) {
									Collections
											.sort(appList, nameComparator);
								}

								if (sortBy.contentEquals("date")) {
									Collections
											.sort(appList, dateComparator);
								}

								if (sortBy.contentEquals("size")) {
									Collections
											.sort(appList, sizeComparator);
								}
								
								adapter = new AppListAdapter(activity,
										R.layout.app_row_checkboxes, appList);

								if (listView != null) {
									if (adapter != null) {
										listView.setCacheColorHint(Color.TRANSPARENT);
										listView.setAdapter(adapter);
									}
									listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

										@Override
										public void onItemClick(
												AdapterView<?> parent,
												View view, int position, long id) {
											selectedHolder = (AppViewHolder) view.getTag();

											if (selectedHolder != null) {
												selectedFromList = true;
												
												showAppMenu(findSelectedApp());
											}
										}
									});
								}

								try {
									listView.setVisibility(View.VISIBLE);
								} catch (Exception err) {
								}

								appCount = appList.size();
							}
						}

						// The spinner is hidden in every case, including a search with no matches.
						loading.setVisibility(View.GONE);

						if (appNum != null) {
							appNum.setText(activity.getString(R.string.apps,
									appCount));
						}
						
						BackupUtils.updateSdCardSpace(activity);

						// A set AppState.skipStoragePathCheck is consumed here and skips the storage-path
						// check for this one load. Otherwise the picker opens when no backup path
						// has been saved yet.
						if (AppState.skipStoragePathCheck) {
							AppState.skipStoragePathCheck = false;
						} else {
							if (BackupUtils.getDefaultPrefString(activity,
									"sdcard_backup_path", null) == null) {
								showStoragePicker(BackupUtils
										.getBackupFolderPath(activity));
							}
						}
					} catch (Exception ex) {
					}
				}
			});

		}

		@Override
		protected Void doInBackground(Void... unused) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

			try {
				// A search reuses the loaded list and never queries the PackageManager.
				if (searching) {
					searchResults = filterApps(appList, searchQuery);
				} else {

					boolean storageMounted = BackupUtils.isExternalStorageMounted();

					// A non-null list is kept as is, so later loads only re-sort and rebind.
					if (appList == null) {

						// Package names seen in this scan are stored as keys so a package listed
						// twice is added once. The map starts with one key already present, so a
						// package of exactly that name is never added.
						ContentValues cv = new ContentValues();
						cv.put("some.example.net.com", "v");

						appList = new ArrayList<AppInfo>();

						packageManager = activity.getPackageManager();

						// Flags 0 give basic info for each installed package; components are
						// fetched per package below.
						List<ApplicationInfo> packageList = packageManager
								.getInstalledApplications(0);

						final Drawable phoneDrawable = activity.getResources().
								getDrawable(R.drawable.phone);
						final Drawable sdDrawable = activity.getResources().
								getDrawable(R.drawable.sdcard);

						final Drawable backupOkDrawable = activity.getResources().
								getDrawable(R.drawable.backupok);
						final Drawable notBackedUpDrawable = activity.getResources().
								getDrawable(R.drawable.notbackedup);

						final Drawable protectedAppDrawable = activity.getResources().
								getDrawable(R.drawable.protectedapp);
						final Drawable protectedByEappDrawable = activity.getResources().
								getDrawable(R.drawable.protectedapp_backedup);

						PackageInfo pkg;
						File file;
						Drawable locationDrawable;
						Drawable backedUpDrawable = backupOkDrawable;
						String backupApkFile;
						String adsInfo = "";

						boolean contains;
						// System apps are left out unless the "system_apps" preference is on
						// (default false).
						boolean show_system_apps = BackupUtils.
								getDefaultPrefBool(activity, "system_apps", false);

						String path = BackupUtils.getDefaultPrefString(activity, "sdcard_backup_path", BackupUtils.getBackupFolderPath(activity));

						for (ApplicationInfo app : packageList) {

							try {
								if (cv != null) {
									if (!cv.containsKey(app.packageName)) {
										try {
											// With storage unmounted every package is skipped,
											// which leaves an empty list.
											if (storageMounted) {
												cv.put(app.packageName, "v"); // store package name in content values to check which app is being added to list in case of duplication result

												contains = false;

												// Packages starting with any
												// AppState.EXCLUDED_PACKAGE_PREFIXES entry skip the
												// component lookup and show placeholderText as their
												// ads info.
												for (String excluded_package : AppState.EXCLUDED_PACKAGE_PREFIXES) {
													if (app.packageName.startsWith(excluded_package)) {
														contains = true;
														break;
													}
												}

												if (!contains) {
													// Activities, services and receivers are fetched so
													// buildAdTagList can match their class names.
													pkg = packageManager.getPackageInfo(app.packageName, PackageManager.GET_ACTIVITIES
															| PackageManager.GET_SERVICES
															| PackageManager.GET_RECEIVERS);
													
													adsInfo = buildAdTagList(pkg.activities, pkg.services, pkg.receivers);
												} else {
													adsInfo = placeholderText;
													
													pkg = packageManager.getPackageInfo(app.packageName, 0);
												}

												// apk file
												if (pkg.applicationInfo.publicSourceDir != null) {
													file = new File(pkg.applicationInfo.publicSourceDir);
												} else {
													file = new File(pkg.applicationInfo.sourceDir);
												}

												String appName = pkg.applicationInfo.loadLabel(packageManager).toString();
												String versionName = pkg.versionName != null ? pkg.versionName : "";

												// Expected backup name for a user app, built as
												// SingleAppBackupTask builds it, e.g.
												// <path>/com.x-12-1.4.apk.
												backupApkFile = path + File.separator + pkg.packageName + "-" + pkg.versionCode
														+ "-" + versionName + ".apk";

												// check location
												if ((pkg.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE) {
													locationDrawable = sdDrawable;
												} else {
													locationDrawable = phoneDrawable;
												}

												// check backup existence
												if (!pkg.applicationInfo.publicSourceDir.endsWith(".apk")) {
													if (new File(backupApkFile.substring(0, backupApkFile.length() - 4)).isDirectory()) {
														backedUpDrawable = protectedByEappDrawable;
													} else {
														backedUpDrawable = protectedAppDrawable;
													}
												} else {
													backedUpDrawable = notBackedUpDrawable;
												}

												// System and updated system apps are checked against
												// a -sys file name and drawn in red, which the
												// backup tasks later read as the system marker.
												if ((pkg.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM
														| ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
													if (!show_system_apps) {
														continue;
													}

													backupApkFile = path
															+ File.separator + pkg.packageName + "-"
															+ pkg.versionCode + "-" + versionName + "-sys.apk";

													// File.length is 0 for a missing file, so only an
													// existing non-empty backup marks the row as backed
													// up.
													if (new File(backupApkFile).length() != 0) {
														backedUpDrawable = backupOkDrawable;
													}

													// Title&Version, PackageName, Size&Date, Location, Backup Status, Ads Info
													addAppInfo(appName, versionName, pkg.versionCode, pkg.packageName, 
															Color.parseColor("#D62121"), file.length(), file.lastModified(), 
															adsInfo, locationDrawable, backedUpDrawable, file.getPath());

													// Each argument-less publishProgress counts one row
													// in the live total.
													this.publishProgress(); //do not delete

												} else {

													// Same check for user apps, against the name without
													// -sys.
													if (new File(backupApkFile).length() != 0) {
														backedUpDrawable = backupOkDrawable;
													}

													// Title&Version, PackageName, Size&Date, Location, Backup Status, Ads Info
													addAppInfo(appName, versionName, pkg.versionCode, pkg.packageName, Color.WHITE, 
															file.length(), file.lastModified(), adsInfo, locationDrawable, 
															backedUpDrawable, file.getPath());
													
													this.publishProgress(); //do not delete
												}

											}
										} catch (Exception ex) {

										}
									}
								}
							} catch (Exception ex) {
							}
						}

						// The seen-package keys are dropped once the scan ends.
						if (cv != null) {
							cv.clear();
						}
					}
				}
			} catch (Exception ex) {
			}

			return null;

		}
	}

	/**
	 * Builds the untitled, non-cancelable progress dialog used by both backup tasks. It resets
	 * cancelRequested, so each run starts uncancelled.
	 */
	private Dialog createProgressDialog() {
		final Dialog d = new Dialog(activity);
		
		cancelRequested = false;

		try {
			d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Exception ex) {
		}

		d.setContentView(R.layout.backup_progress);
		d.setCancelable(false);
		final Button cancelBtn = (Button) d.findViewById(R.id.cancel_backup);

		// Cancel swaps this dialog for a wait dialog and asks the running task to stop; the task's
		// showResult closes the wait dialog when it ends.
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				d.dismiss();
				
				progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.please_wait), true);

				cancelRequested = true;
			}
		});

		return d;
	}

	/**
	 * Posts the row creation to the UI thread, so appList only changes there even though the scan
	 * runs in the background. These Runnables are queued on the main thread before onPostExecute,
	 * so every row is in place when showLoadedApps binds the list.
	 */
	private void addAppInfo(final String appName, final String versionName, 
			final int versionCode, final String packageName, final int textColor,
			final long size, final long lastModified, final String adsInfo, 
			final Drawable locationIcon, final Drawable statusIcon, final String sourcePath) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					final AppInfo app = new AppInfo();
					app.appName = appName;
					app.versionName = versionName;
					app.versionCode = versionCode;
					app.packageName = packageName;
					app.textColor = textColor;
					// The display text is formatted once here: the size from
					// BackupUtils.formatSize, " | ", then the modification date as MM-dd-yyyy.
					app.sizeAndDate = BackupUtils
							.formatSize(size)
							+ " | "
							+ DateFormat.format("MM-dd-yyyy",
									lastModified);
					app.adsInfo = adsInfo;
					app.locationIcon = locationIcon;
					app.statusIcon = statusIcon;
					app.size = size;
					app.lastModified = lastModified;
					app.sourcePath = sourcePath;
					appList.add(app);

				} catch (Exception ex) {
				}
			}
		});
	}

	/**
	 * Tag kept on each row view. packageName links a row back to its AppInfo, and position tells a
	 * late icon load whether the row has been reused.
	 */
	class AppViewHolder {
		ImageView iconView;
		TextView nameView;
		TextView versionView;
		TextView sizeDateView;
		TextView adsView;
		ImageView statusView;
		ImageView locationView;
		String packageName;
		int position;
	}

	/**
	 * One row's data. size and lastModified are raw values used for sorting and the backup text
	 * file; sizeAndDate is the text shown. icon stays null until the row's icon task stores one.
	 */
	protected static class AppInfo implements Serializable {
		protected String appName;
		protected String versionName;
		protected int versionCode;
		protected String packageName;
		protected int textColor;
		protected long size;
		protected long lastModified;
		protected String sizeAndDate;
		protected String adsInfo;
		protected String sourcePath;
		protected Drawable statusIcon;
		protected Drawable locationIcon;
		protected Drawable icon;
	}

	protected class AppListAdapter extends ArrayAdapter<AppInfo> {
		private ArrayList<AppInfo> items;
		/**
		 * Shared across getView calls; each call points it at the row being bound.
		 */
		private AppViewHolder holder;
		private Drawable icon;
		private Drawable default_icon = activity.getResources().
				getDrawable(R.drawable.default_app_icon);
		/**
		 * Shared by every icon task this adapter starts.
		 */
		PackageInfo info;

		public AppListAdapter(Context context, int textViewResourceId,
				ArrayList<AppInfo> items) {
			super(context, textViewResourceId, items);

			this.items = items;
		}

		/**
		 * Reuses the given row view and its tag, or inflates a new row and tags it, binds the
		 * app's text and icons, and starts a background icon load when the app has no cached icon.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View v = convertView;

			try {
				if (v != null) {
					holder = (AppViewHolder) v.getTag();
				} else {
					LayoutInflater vi = (LayoutInflater) activity
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.app_row_checkboxes, parent, false);

					holder = new AppViewHolder();

					holder.iconView = (ImageView) v.findViewById(R.id.app_icon);
					holder.nameView = (TextView) v.findViewById(R.id.app_name);
					holder.versionView = (TextView) v
							.findViewById(R.id.app_version);
					holder.sizeDateView = (TextView) v
							.findViewById(R.id.app_size_date);
					holder.adsView = (TextView) v.findViewById(R.id.app_ads_info);
					holder.statusView = (ImageView) v
							.findViewById(R.id.app_backup_status);
					holder.locationView = (ImageView) v
							.findViewById(R.id.app_location);

					v.setTag(holder);
				}

				final AppInfo app = items.get(position);

				if (app != null) {
					holder.packageName = app.packageName;
					holder.nameView.setText(app.appName);
					holder.versionView.setText(app.versionName);
					holder.nameView.setTextColor(app.textColor);
					holder.sizeDateView.setText(app.sizeAndDate);
					holder.adsView.setText(app.adsInfo);
					holder.statusView.setBackgroundDrawable(app.statusIcon);
					holder.locationView.setBackgroundDrawable(app.locationIcon);
					// Records which position this view now shows, for the stale-result check in
					// the icon task.
					holder.position = position;

					if (app.icon != null) {
						holder.iconView.setBackgroundDrawable(app.icon);
					} else {
						holder.iconView
								.setBackgroundDrawable(default_icon);
					}

					// The icon is loaded off the UI thread and cached in app.icon so later binds
					// skip the load.
					if (app.icon == null) {
						new AsyncTask<AppViewHolder, Integer, Drawable>() {
							private AppViewHolder holder;

							@Override
							protected Drawable doInBackground(
									AppViewHolder... holders) {

								holder = holders[0];

								try {
									info = packageManager.getPackageInfo(
											holder.packageName, 0);
								} catch (Exception ex) {
									info = null;

								}

								// icon
								try {
									icon = info.applicationInfo
											.loadIcon(packageManager);

									// Icons that are not a BitmapDrawable are replaced by the
									// default icon, since showAppMenu casts the icon to
									// BitmapDrawable. A failed lookup returns null.
									if (!(icon instanceof BitmapDrawable)) {
										icon = default_icon;
									}
								} catch (Exception ex) {
									icon = null;
								}

								return icon;
							}

							@Override
							protected void onPostExecute(Drawable icon) {

								super.onPostExecute(icon);

								try {
									// position is the one this getView bound. If the view has
									// since been reused for another row, holder.position differs
									// and the icon is dropped without caching, to be loaded again
									// on the next bind.
									if (holder.position == position) {

										holder.iconView
												.setBackgroundDrawable(icon);
										app.icon = icon;
									}
								} catch (Exception e) {
								}
							}
						}.execute(holder);
					}
				}

			} catch (Exception ex) {
			}

			return v;
		}
	}

	/**
	 * True only when the PackageManager reports NameNotFoundException for the package.
	 */
	protected static boolean isPackageMissing(final String packageName,
			Activity act) {
		PackageManager pm = act.getPackageManager();
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			return true;
		}
		return false;
	}

	/**
	 * Packages without a launch intent are ignored silently.
	 */
	protected static void launchApp(Activity act, final String packageName) {
		try {
			final Intent launchIntent = act.getPackageManager().getLaunchIntentForPackage(
					packageName);
			if (launchIntent != null) {
				act.startActivity(launchIntent);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Reminder shown after a folder backup, with a "don't show again" box.
	 */
	private void showProtectedDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			// Icon
			Drawable d = activity.getResources().getDrawable(
					R.drawable.protectedapp);
			// The resource is cast to a bitmap and scaled to 100 by 100 pixels for the dialog
			// icon.
			Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
			builder.setIcon(new BitmapDrawable(null, Bitmap.createScaledBitmap(
					bitmap, 100, 100, true)));

			builder.setTitle(R.string.protected_app_title);
			builder.setMessage(R.string.protected_app_text);

			final CheckBox cb = new CheckBox(activity);
			cb.setText(activity.getString(R.string.dont_show_again));

			builder.setView(cb);

			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						@SuppressWarnings("deprecation")
						public void onClick(DialogInterface dialog, int id) {
							// A ticked box saves "protected_dont_remind", which both backup tasks
							// read before showing this dialog again.
							if (cb.isChecked()) {
								BackupUtils.setDefaultPrefBool(activity,
										"protected_dont_remind", true);
							}
							
							// Only a backup-all reloads here, since BackupAllTask left its reload
							// to this dialog.
							if (!selectedFromList) {
								reloadApps();
							}
							
							dialog.dismiss();
						}
					});

			builder.setOnKeyListener(new Dialog.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					boolean toReturn = true;
					// Back on key-up, when not cancelled, reloads like OK but does not save the
					// box; other keys are passed on.
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getAction() == KeyEvent.ACTION_UP
							&& !event.isCanceled()) {
							
						if (!selectedFromList) {
							reloadApps();
						}
							
						dialog.cancel();
					} else {
						toReturn = false;
					}
					return toReturn;
				}
			});

			builder.show();

		} catch (Exception ex) {
		}
	}

	/**
	 * Shows the row menu with the app's scaled icon and name; each entry runs one action for that
	 * app.
	 */
	protected void showAppMenu(final AppInfo appInfo) {
		try {
			// The order here fixes the switch indexes below: 0 backup, 1 uninstall, 2 app info, 3
			// store page, 4 launch, 5 share link.
			String[] items = new String[] {
					activity.getString(R.string.backup),
					activity.getString(R.string.uninstall),
					activity.getString(R.string.app_info),
					activity.getString(R.string.google_play),
					activity.getString(R.string.launch),
					activity.getString(R.string.share) + " "
							+ activity.getString(R.string.market_link) };

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			// Icon
			Bitmap bitmap = ((BitmapDrawable) appInfo.icon).getBitmap();

			int icon_size = 90;

			try {
				DisplayMetrics metrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay()
						.getMetrics(metrics);

				// The icon side is a quarter of the screen width, e.g. 1080 pixels gives 270; 90
				// is kept if the metrics can't be read.
				icon_size = metrics.widthPixels / 4;
			} catch (Exception ex) {
			}

			builder.setIcon(new BitmapDrawable(null, Bitmap.createScaledBitmap(
					bitmap, icon_size, icon_size, true)));

			builder.setTitle(appInfo.appName);

			ListAdapter adapter = new ArrayAdapter<String>(activity,
					R.layout.select_dialog_item, R.id.selectdialogtext1,
					items) {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					// User super class to create the View
					View v = super.getView(position, convertView, parent);
					TextView tv = (TextView) v
							.findViewById(R.id.selectdialogtext1);

					if (tv != null) {
						try {
							// Honeycomb Fix
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
								tv.setTextColor(Color.BLACK);
								tv.setBackgroundColor(Color.WHITE);
								tv.setBackgroundDrawable(activity.getResources().
										getDrawable(R.drawable.conversation_list_click));
							}
						} catch (Exception e) {
							tv.setTextColor(Color.BLACK);
							tv.setBackgroundColor(Color.WHITE);
							tv.setBackgroundDrawable(activity.getResources().
									getDrawable(R.drawable.conversation_list_click));
						}
					}

					return v;
				}
			};

			builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog,
						final int item) {
					switch (item) {
					case 0:
						// Uses selectedHolder, which the row tap set just before opening this
						// menu.
						backupSelected();
						
						break;

					case 1:
						try {
							uninstallApp = appInfo;
							// Request code 3 marks the uninstall screen's result; uninstallApp
							// keeps the target for removeUninstalledApp.
							activity.startActivityForResult(new Intent(
									Intent.ACTION_DELETE, Uri
											.parse("package:"
													+ appInfo.packageName)), 3);
						} catch (Exception ex) {
						}

						break;

					case 2:
						BackupUtils.openAppSettings(activity,
								appInfo.packageName);

						break;

					case 3:
						BackupUtils.openMarketPage(activity,
								appInfo.packageName);

						break;

					case 4:
						launchApp(activity, appInfo.packageName);

						break;

					case 5:
						BackupUtils.shareText(activity,
								"https://play.google.com/store/apps/details?id="
										+ appInfo.packageName, appInfo.appName);
						break;

					default:
						break;
					}
				}
			});

			builder.show();
			
		} catch (Exception ex) {
		}

	}

	/**
	 * Drops the row only if the package is really gone, so a cancelled uninstall leaves it. The
	 * count label is updated from the adapter.
	 */
	protected void removeUninstalledApp() {
		try {
			if (uninstallApp != null && isPackageMissing(uninstallApp.packageName, activity)) {
				adapter.remove(uninstallApp);
				adapter.notifyDataSetChanged();
				
				final TextView appNum = (TextView) activity.findViewById(R.id.appsNum);
				
				appNum.setText(activity.getString(R.string.apps, adapter.getCount()));

				if (searchResults != null) {
					for (int i=0;i<appList.size();i++) {
						if (appList.get(i).equals(uninstallApp)) {
							appList.remove(i);
						}
					}
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Sets the status icon of selectedApp's row in the adapter and redraws. If the app is not in
	 * the adapter, the lookup throws and is ignored.
	 */
	private void updateAppIcon(final Drawable icon) {
		try {
			final AppInfo app = adapter.getItem(adapter
					.getPosition(selectedApp));
			
			app.statusIcon = icon;
			adapter.notifyDataSetChanged();

		} catch (Exception e) {
		}
	}

	/**
	 * Empties and nulls appList, which makes the next LoadAppsTask scan again, and empties the
	 * adapter.
	 */
	protected void clearAppList() {
		try {
			
			if (appList != null) {
				appList.clear();
				appList = null;
			}
			
			if (adapter != null) {
				adapter.clear();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns the labels from AppState.AD_NETWORK_PACKAGES whose keys prefix an activity or
	 * receiver class name, or placeholderText when none match.
	 */
	protected static String buildAdTagList(ActivityInfo[] activities, ServiceInfo[] services, ActivityInfo[] receivers) {
		String adTags = placeholderText;

		try {
			ArrayList<String> adTagList = new ArrayList<String>();

			if (activities != null) {
				for (ActivityInfo activityInfo : activities) {
					if (activityInfo != null) {
						// Every key is tested against every component, so one component can add
						// several labels.
						for (Map.Entry<String, String> entry : AppState.AD_NETWORK_PACKAGES.entrySet()) {
							if (activityInfo.name.startsWith(entry.getKey())) {
								adTagList.add(entry.getValue());
							}
						}
					}
				}
			}
			
			if (receivers != null) {
				for (ActivityInfo receiver : receivers) {
					if (receiver != null) {
						for (Map.Entry<String, String> entry : AppState.AD_NETWORK_PACKAGES.entrySet()) {
							if (receiver.name.startsWith(entry.getKey())) {
								adTagList.add(entry.getValue());
							}
						}
					}
				}
			}

			if (!adTagList.isEmpty()) {

				adTagList = BackupUtils
						.removeDuplicates(adTagList);
				Collections.sort(adTagList);
				// Duplicates are removed and the labels sorted, then the brackets of the list's
				// text are cut off, e.g. [A, B] becomes "A, B".
				adTags = (adTagList.toString()
						.substring(1, adTagList.toString()
								.length() - 1));

				try {
					adTagList.clear();
				} catch (Exception ex) {
				}
			}

		} catch (Exception ex) {
		}

		return adTags;
	}

	/**
	 * Case-insensitive substring match on app names in the US locale: the query "MAP" matches
	 * "Maps". On any exception, e.g. a null query or name, the input list is returned unfiltered.
	 */
	private ArrayList<AppInfo> filterApps(ArrayList<AppInfo> appList,
			String query) {

		final ArrayList<AppInfo> filteredList = new ArrayList<AppInfo>();

		try {
			for (AppInfo app : appList) {
				final String text = app.appName.toLowerCase(Locale.US);

				if (text.contains(query.toLowerCase(Locale.US))) {
					filteredList.add(app);
				}
			}
		} catch (Exception e) {
			return appList;
		}

		return filteredList;
	}

	/**
	 * Writes <package>-<versionCode>-<versionName>.png and .txt into the folder for selectedApp.
	 * It returns true only when both files are written; the callers remove leftovers on failure.
	 * packageManager must have been set by a scan when the icon is not cached.
	 */
	private boolean writeBackupFiles(final String pathWithoutExtension) {
		OutputStream os = null;
		FileOutputStream fOut = null;

		try {
			// A row never shown has no icon yet, so it is loaded here as the list loads it.
			final Drawable appIcon = selectedApp.icon != null ? selectedApp.icon
					: packageManager.getApplicationInfo(selectedApp.packageName, 0).loadIcon(packageManager);
			final Bitmap bitmap = BackupUtils.iconBitmap(activity, appIcon);
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// PNG is lossless, so the quality value 100 has no effect on the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

			final byte[] buffer = baos.toByteArray();
			final InputStream is = new ByteArrayInputStream(buffer);
			os = new FileOutputStream(new File(
					pathWithoutExtension + File.separator + selectedApp.packageName + "-"
							+ selectedApp.versionCode + "-" + selectedApp.versionName
							+ ".png"));
			// The PNG bytes are copied from memory to the file in 1024-byte chunks.
			final byte[] buf = new byte[1024];
			int len;

			while ((len = is.read(buf)) > 0) {
				os.write(buf, 0, len);
			}

			os.close();
			is.close();

			try {
				File file = new File(new File(pathWithoutExtension), 
						selectedApp.packageName + "-" + selectedApp.versionCode + 
						"-" + selectedApp.versionName + ".txt");
				fOut = new FileOutputStream(file);
				OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
				// Eight fields joined by "~": name, versionName, versionCode, package, textColor,
				// size, lastModified, adsInfo.
				myOutWriter
						.write(selectedApp.appName + "~" + selectedApp.versionName + "~" + selectedApp.versionCode
								+ "~" + selectedApp.packageName + "~" + selectedApp.textColor + "~" + selectedApp.size + "~"
								+ selectedApp.lastModified + "~" + selectedApp.adsInfo);
				myOutWriter.flush();
				myOutWriter.close();
				
				return true;
			} catch (Exception e) {
				try { fOut.close(); } catch (Exception ignored) { }
			}

		} catch (Exception e) {
			try { os.close(); } catch (Exception ignored) { }
		}

		return false;
	}

	/**
	 * Dialog to choose the backup folder. A radio button per storage location fills the text
	 * field, and OK saves the field as "sdcard_backup_path" once the folder proves writable. With
	 * storage unmounted only a toast is shown.
	 */
	private void showStoragePicker(String path) {
		// Null, or the bare storage root, becomes the root with a trailing slash.
		if (path == null) {
			path = Environment.getExternalStorageDirectory().toString() + "/";
		}

		if (path.contentEquals(Environment.getExternalStorageDirectory()
				.toString())) {
			path = Environment.getExternalStorageDirectory().toString() + "/";
		}

		if (BackupUtils.isExternalStorageMounted()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(activity.getString(R.string.sdcard_path));

			LinearLayout ll = new LinearLayout(activity);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));

			final EditText pathInput = new EditText(activity);

			RadioGroup radioGroup = new RadioGroup(activity);
			radioGroup.setLayoutParams(new RadioGroup.LayoutParams(
					RadioGroup.LayoutParams.MATCH_PARENT,
					RadioGroup.LayoutParams.WRAP_CONTENT));
			radioGroup.setOrientation(RadioGroup.VERTICAL);

			final ArrayList<String> storageLocations = BackupUtils
					.getStorageLocations(activity);

			// Only the first three locations get buttons: default storage, then external storage 1
			// and 2. Each fills the field with <location>/<default folder name>.
			for (int x = 0; x < storageLocations.size(); x++) {

				if (x == 0) {
					RadioButton rb1 = new RadioButton(activity);
					rb1.setText(activity.getString(R.string.default_storage));
					rb1.setLayoutParams(new RadioGroup.LayoutParams(
							RadioGroup.LayoutParams.WRAP_CONTENT,
							RadioGroup.LayoutParams.WRAP_CONTENT, 1.0f));
					rb1.setTextColor(Color.WHITE);
					rb1.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							pathInput.setText(storageLocations.get(0) + "/"
									+ activity.getString(R.string.default_folder));

						}
					});
					radioGroup.addView(rb1);
					// A button is pre-checked when the current path starts with its location.
					if (path.startsWith(storageLocations.get(0))) {
						rb1.setChecked(true);
					}
				}

				if (x == 1) {
					final String ext1String = activity
							.getString(R.string.external_storage) + " 1";

					RadioButton rb = new RadioButton(activity);
					rb.setText(ext1String);
					rb.setLayoutParams(new RadioGroup.LayoutParams(
							RadioGroup.LayoutParams.WRAP_CONTENT,
							RadioGroup.LayoutParams.WRAP_CONTENT, 1.0f));
					rb.setTextColor(Color.WHITE);
					rb.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							pathInput.setText(storageLocations.get(1) + "/"
									+ activity.getString(R.string.default_folder));

						}
					});
					radioGroup.addView(rb);
					if (path.startsWith(storageLocations.get(1))) {
						rb.setChecked(true);
					}
				}

				if (x == 2) {
					final String ext2String = activity
							.getString(R.string.external_storage) + " 2";

					RadioButton rb = new RadioButton(activity);
					rb.setText(ext2String);
					rb.setLayoutParams(new RadioGroup.LayoutParams(
							RadioGroup.LayoutParams.WRAP_CONTENT,
							RadioGroup.LayoutParams.WRAP_CONTENT, 1.0f));
					rb.setTextColor(Color.WHITE);
					rb.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							pathInput.setText(storageLocations.get(2) + "/"
									+ activity.getString(R.string.default_folder));

						}
					});

					radioGroup.addView(rb);
					if (path.startsWith(storageLocations.get(2))) {
						rb.setChecked(true);
					}
				}
			}

			if (pathInput != null) {
				// The current path is put in the field only if its folder exists or can be made.
				boolean makeDirSuccesful = BackupUtils
						.ensureDirectoryExists(activity, path);
				if (makeDirSuccesful) {
					pathInput.setText(path);
				}
			}

			ll.addView(radioGroup);
			ll.addView(pathInput);

			builder.setView(ll);

			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							final String backupPath = pathInput.getText()
									.toString();
							
							try {
								// An unwritable folder leaves the saved path unchanged;
								// isFolderWritable has already shown a toast or the KitKat dialog.
								if (!isFolderWritable(backupPath)) {
									return;
								}
							} catch (Exception e) {
								// An exception reopens the picker at the storage root and shows
								// the cannot-write toast.
								showStoragePicker(null);
								
								BackupUtils.showToast(activity, activity
										.getString(R.string.cannot_write_to_folder),
										Gravity.CENTER, 40, Toast.LENGTH_LONG);
								
								return;
							}

							BackupUtils
									.setDefaultPrefString(activity,
											"sdcard_backup_path",
											backupPath);

							BackupUtils.updateSdCardSpace(activity);
						}
					});

			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}

					});

			AlertDialog alert = builder.create();

			alert.show();

			// The platform title view is looked up by its "alertTitle" id to set its size to 15;
			// if it is not found, the size is left alone.
			TextView textView = (TextView) alert.findViewById(activity.getResources().getIdentifier("alertTitle", "id", "android"));
		    if (textView != null) {
		    	textView.setTextSize(15);
		    }
		} else {
			BackupUtils.showToast(activity,
					activity.getString(R.string.no_external_storage), Gravity.BOTTOM,
					40, Toast.LENGTH_SHORT);
		}

	}

			/**
			 * Tries to write "tmpFile" in the chosen folder. Below KitKat a failure shows a toast
			 * and returns false. From KitKat on, it checks each app-specific external files dir
			 * and, at the first one that is writable, offers it in the KitKat info and returns
			 * false. If none is writable, it shows the toast and returns false. It returns true
			 * only for a folder that can be written, and passes an exception on to the caller.
			 */
			@SuppressLint("NewApi")
			private boolean isFolderWritable(String selectedFolder) {
				try {
					// Fix for KitKat
					if (!BackupUtils.canWriteToFile(activity, selectedFolder + "/tmpFile")) {
						
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
							Toast.makeText(activity, activity.getString(R.string.cannot_write_to_folder), Toast.LENGTH_LONG).show();
							
							return false;
						}
						
						// getExternalFilesDirs gives one app-specific folder per storage volume;
						// any entry that can't be written is passed over.
						final File[] folderArray = activity.getExternalFilesDirs(null);
			
						if (folderArray != null) {
							for (File fl : folderArray) {
								if (BackupUtils.canWriteToPath(activity, fl.getPath())) {
									showKitKatInfo(fl.getPath());
									
									return false;
								}
							}
						}
						Toast.makeText(activity, activity.getString(R.string.cannot_write_to_folder), Toast.LENGTH_LONG).show();
						return false;
					}
				} catch (Exception err) {
					// The caller reopens the picker and says the folder can't be written.
					throw err;
				}
				
				return true;
			}
			
			/**
			 * Explains that the chosen folder can't be written and offers the given app folder
			 * instead. OK reopens the picker at that folder plus the default folder name.
			 */
			private void showKitKatInfo(final String path) {
				try {
					String msgRaw = activity.getString(R.string.sd_card_kitkat_info) + " ";

					msgRaw += activity.getString(R.string.except_for_this_location) + ":";
					msgRaw += "<br><br><font color=\"#65C5E8\">" + path + "/</font><br><br>";
					msgRaw += activity.getString(R.string.use_to_this_location);
				
					msgRaw += "<br><br><small><font color=\"#8BAEBB\">(" + activity.getString(R.string.see_more_info_link) + ":<br>"
							+ "<a href=\"https://storage-info.example/posts/sdcard-access\">" 
							+ "https://storage-info.example/posts/sdcard-access" 
							+ "</a>)</font></small><br>";

					// Html.fromHtml turns the markup into styled text. The movement method is set
					// after show because the message view exists only then, and it makes the link
					// clickable.
					Spanned message = Html.fromHtml(msgRaw);
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);

					builder.setIcon(R.drawable.ic_launcher);
					builder.setTitle(R.string.app_name);
					builder.setMessage(message);

					builder.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									showStoragePicker(path + "/" + activity.getString(R.string.default_folder));

									dialog.dismiss();
								}
							});

					builder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});

					AlertDialog alert = builder.create();
					alert.show();

					((TextView) alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod
							.getInstance());
				} catch (Exception ex) {
				}
			}

}
