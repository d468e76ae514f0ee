/*
 * Lists app backups found in the backup folder on external storage and lets the user install,
 * delete or share each one. A backup is either an APK archive, read through PackageManager, or a
 * directory holding a .png icon and a '~'-separated .txt info file. LoadAppsTask builds appList
 * off the main thread, hands entries to the main thread through addApp and addAppWithIcon, and
 * then sorts and binds the list to AppListAdapter. Tapping a row sets selectedApp, which the
 * option dialogs and the delete and remove methods read afterwards. AppState flags tell this
 * helper when to rescan and mark the SD-card list as touched.
 */
package com.valvorio.easyappbackup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map.Entry;

public class RestoreHelper {

	/**
	 * Activity supplying resources, views, dialogs and the package manager; every UI call here
	 * goes through it.
	 */
	private Activity activity;
	/**
	 * Adapter currently bound to the list, wrapping filteredList after a search or appList
	 * otherwise; replaced on every onPostExecute that has entries.
	 */
	private AppListAdapter adapter;
	private ListView listView;
	private PackageManager packageManager;
	/**
	 * appList caches the scan result; null means the next task run rescans the folder.
	 * filteredList holds the search subset.
	 */
	private ArrayList<AppEntry> appList, filteredList;

	/**
	 * Entry last tapped in the list; the dialogs, deletes and status update all act on it.
	 */
	private AppEntry selectedApp;
	/**
	 * Number shown in the apps counter; onProgressUpdate raises it during a scan and onPostExecute
	 * resets it to the list size.
	 */
	private int appCount;
	private String searchQuery;
	/**
	 * When true, the task filters appList by searchQuery instead of scanning the folder.
	 */
	private boolean searching;

	RestoreHelper(Activity activity) {
		this.activity = activity;
	}

	/**
	 * When sdcardListChanged is set, the cached list is dropped so the task rescans the folder. Otherwise
	 * the task reuses the existing appList.
	 */
	protected void reload() {
		if (AppState.sdcardListChanged) {
			AppState.sdcardListChanged = false;
			clearLists();
		}

		// A fresh task each time, since an AsyncTask instance can execute only once.
		new LoadAppsTask().execute();
	}

	/**
	 * Opens the system installer on the archive through ACTION_VIEW with the package-archive MIME
	 * type and a file URI, using request code 3; any failure to start it is ignored.
	 */
	private void installApk(String filePath) {
		try {
			File file = new File(filePath);
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			activity.startActivityForResult(intent, 3);
		} catch (Exception ex) {
		}
	}

	/**
	 * Called from the background scan; the entry is built and appended on the main thread, so
	 * appList is only mutated there while the list may be bound to it.
	 */
	protected void addApp(final String appName, final String version, final int versionCode, final String packageName, final int nameColor, final long size, final long date, final String adsInfo, final String installInfo, final String filePath) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					AppEntry entry = new AppEntry();
					entry.appName = appName;
					entry.version = version;
					entry.versionCode = versionCode;
					entry.packageName = packageName;
					entry.nameColor = nameColor;
					// The display string joins the formatted size with the date in month-day-year
					// form, e.g. a file modified on 5 March 2021 yields "<size> | 03-05-2021".
					entry.sizeDate = BackupUtils.formatSize(size) + " | " + DateFormat.format("MM-dd-yyyy", date);
					entry.adsInfo = adsInfo;
					entry.size = size;
					entry.date = date;
					entry.installInfo = installInfo;
					entry.filePath = filePath;
					appList.add(entry);
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Same as addApp but with an icon already loaded from a backup directory, so the adapter never
	 * has to pull one from an archive.
	 */
	protected void addAppWithIcon(final String appName, final String version, final int versionCode, final String packageName, final Drawable icon, final int nameColor, final long size, final long date, final String adsInfo, final String installInfo, final String filePath) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					AppEntry entry = new AppEntry();
					entry.icon = icon;
					entry.appName = appName;
					entry.version = version;
					entry.versionCode = versionCode;
					entry.packageName = packageName;
					entry.nameColor = nameColor;
					entry.sizeDate = BackupUtils.formatSize(size) + " | " + DateFormat.format("MM-dd-yyyy", date);
					entry.adsInfo = adsInfo;
					entry.size = size;
					entry.date = date;
					entry.installInfo = installInfo;
					entry.filePath = filePath;
					appList.add(entry);
				} catch (Exception e) {
				}
			}
		});
	}

	/**
	 * Shows the actions for an APK backup in selectedApp; the position of each string in options
	 * is the case number the click handler switches on.
	 */
	protected void showApkOptions() {
		try {
			String installFromSDCard = activity.getString(R.string.install_from, activity.getString(R.string.sd_card));
			String installFromGP = activity.getString(R.string.install_from, activity.getString(R.string.google_play));
			String delete = activity.getString(R.string.delete);
			String sendFile = activity.getString(R.string.send);

			// Order is install from SD card, install from Google Play, delete, send file, share
			// store link; reordering requires changing the switch cases below.
			final String[] options = new String[] { installFromSDCard, installFromGP, delete, sendFile, activity.getString(R.string.share) + " " + activity.getString(R.string.market_link), };

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// An icon that is not a BitmapDrawable, or has not loaded yet, gives the default icon.
			Bitmap bm = BackupUtils.iconBitmap(activity, selectedApp.icon);
			// Fallback edge length of 90 pixels when display metrics can't be read; otherwise a
			// quarter of the screen width, e.g. 1080 px wide gives a 270 px icon.
			int sz = 90;
			try {
				DisplayMetrics dm = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
				sz = dm.widthPixels / 4;
			} catch (Exception e) {
			}
			BitmapDrawable bd = new BitmapDrawable(null, Bitmap.createScaledBitmap(bm, sz, sz, true));
			builder.setIcon(bd);
			builder.setTitle(selectedApp.appName);

			// Rows use a custom item layout; below Honeycomb the text is forced to black on white
			// with a click-state background.
			ArrayAdapter<String> dialogAdapter = new ArrayAdapter<String>(activity, R.layout.select_dialog_item, R.id.selectdialogtext1, options) {
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					TextView textView = (TextView) view.findViewById(R.id.selectdialogtext1);
					if (textView != null) {
						try {
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
								textView.setTextColor(Color.BLACK);
								textView.setBackgroundColor(Color.WHITE);
								textView.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.conversation_list_click));
							}
						} catch (Exception ex) {
							textView.setTextColor(Color.BLACK);
							textView.setBackgroundColor(Color.WHITE);
							textView.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.conversation_list_click));
						}
					}
					return view;
				}
			};

			builder.setAdapter(dialogAdapter, new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						// Install and store actions are skipped when the backup is this app's own
						// package.
						if (!selectedApp.packageName.contentEquals("com.valvorio.easyappbackup"))
							installApk(selectedApp.filePath);
						break;
					case 1:
						if (!selectedApp.packageName.contentEquals("com.valvorio.easyappbackup")) {
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + selectedApp.packageName));
								intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
								activity.startActivityForResult(intent, 3);
							} catch (Exception ex) {
							}
						}
						break;
					case 2:
						confirmDeleteFile();
						break;
					case 3:
						ShareLinksSender.shareApk(selectedApp.filePath, activity);
						break;
					case 4:
						// Shares the web store URL as plain text, titled with the app name.
						BackupUtils.shareText(activity, "https://play.google.com/store/apps/details?id=" + selectedApp.packageName, selectedApp.appName);
						break;
					}
				}
			});

			builder.show();

		} catch (Exception e) {
		}
	}

	/**
	 * Actions for a directory backup: open in store, delete the directory, share the store link.
	 * The icon is cast to BitmapDrawable, so any other drawable type throws and the outer catch
	 * shows no dialog at all.
	 */
	protected void showInstalledOptions(final AppEntry entry) {
		try {
			String installFromGP = activity.getString(R.string.install_from, activity.getString(R.string.google_play));
			String delete = activity.getString(R.string.delete);

			final String[] options = new String[] { installFromGP, delete, activity.getString(R.string.share) + " " + activity.getString(R.string.market_link), };

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);

			Bitmap bm = ((BitmapDrawable) entry.icon).getBitmap();
			int sz = 90;
			try {
				DisplayMetrics dm = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
				// Smaller icon here, a sixth of the width, e.g. 1080 px gives 180 px.
				sz = dm.widthPixels / 6;
			} catch (Exception e) {
			}
			BitmapDrawable bd = new BitmapDrawable(null, Bitmap.createScaledBitmap(bm, sz, sz, true));
			builder.setIcon(bd);

			builder.setTitle(entry.appName);

			ArrayAdapter<String> dialogAdapter = new ArrayAdapter<String>(activity, R.layout.select_dialog_item, R.id.selectdialogtext1, options) {
				public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					TextView textView = (TextView) view.findViewById(R.id.selectdialogtext1);
					if (textView != null) {
						try {
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
								textView.setTextColor(Color.BLACK);
								textView.setBackgroundColor(Color.WHITE);
								textView.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.conversation_list_click));
							}
						} catch (Exception ex) {
							textView.setTextColor(Color.BLACK);
							textView.setBackgroundColor(Color.WHITE);
							textView.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.conversation_list_click));
						}
					}
					return view;
				}
			};

			builder.setAdapter(dialogAdapter, new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						if (!entry.packageName.contentEquals("com.valvorio.easyappbackup")) {
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + entry.packageName));
								intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
								activity.startActivityForResult(intent, 3);
							} catch (Exception ex) {
							}
						}
						break;
					case 1:
						// confirmDeleteDirectory reads selectedApp, which the list click listener
						// sets to this same entry before opening this dialog.
						confirmDeleteDirectory();
						break;
					case 2:
						BackupUtils.shareText(activity, "https://play.google.com/store/apps/details?id=" + entry.packageName, entry.appName);
						break;
					}
				}
			});

			builder.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Rechecks whether the selected package is installed, presumably after returning from an
	 * install or store screen, and marks the row "installed" if so; the refresh and SD-card flag
	 * happen even when it is not.
	 */
	protected void updateSelectedStatus() {
		try {
			if (selectedApp != null) {
				if (!SdCardBackupManager.isPackageMissing(selectedApp.packageName, activity)) {
					// getPosition finds the selected object in the adapter and getItem returns
					// that same object, so the edit changes the entry shown in the row.
					AppEntry entry = adapter.getItem(adapter.getPosition(selectedApp));
					entry.installInfo = activity.getString(R.string.installed);
				}
				adapter.notifyDataSetChanged();
				AppState.sdcardSelected = true;
			}
		} catch (Exception e) {
		}
	}

	// Lists the known ad networks found among the activities and receivers; services are not checked.
	private String describeComponents(ActivityInfo[] activities, ServiceInfo [] services, ActivityInfo[] receivers) {
		// Empty string means no known ad network was found; the caller swaps it for the "no ads"
		// text.
		String adsInfo = "";

		try {
			ArrayList<String> adNames = new ArrayList<String>();

			if (activities != null) {
				for (ActivityInfo ac : activities) {
					if (ac != null) {
						for (Entry<String, String> entry : AppState.AD_NETWORK_PACKAGES.entrySet()) {
							// Each map key is a class-name prefix; every key that prefixes a
							// component name adds its display name, so one network may be added
							// many times.
							if (ac.name.startsWith(entry.getKey())) {
								adNames.add(entry.getValue());
							}
						}
					}
				}
			}

			if (receivers != null) {
				for (ActivityInfo rec : receivers) {
					if (rec != null) {
						for (Entry<String, String> entry : AppState.AD_NETWORK_PACKAGES.entrySet()) {
							if (rec.name.startsWith(entry.getKey())) {
								adNames.add(entry.getValue());
							}
						}
					}
				}
			}

			if (!adNames.isEmpty()) {
				ArrayList<String> filtered = BackupUtils.removeDuplicates(adNames);
				Collections.sort(filtered);
				// Strips the brackets from the list's toString, e.g. [A, B] becomes "A, B".
				adsInfo = filtered.toString().substring(1, filtered.toString().length() - 1);
				try {
					filtered.clear();
				} catch (Exception ex) {
				}
			}

		} catch (Exception e) {
		}

		return adsInfo;
	}

	/**
	 * Case-insensitive, so "alpha" and "Beta" sort as a, b regardless of capitals.
	 */
	private static Comparator<AppEntry> nameComparator = new Comparator<AppEntry>() {
		public int compare(AppEntry entry1, AppEntry entry2) {
			return entry1.appName.compareToIgnoreCase(entry2.appName);
		}
	};

	private static Comparator<AppEntry> dateComparator = new Comparator<AppEntry>() {
		public int compare(AppEntry entry1, AppEntry entry2) {
			String date1 = String.valueOf(entry1.date);
			String date2 = String.valueOf(entry2.date);
			return date1.compareTo(date2);
		}
	};

	/**
	 * Ascending by file or backup size in bytes.
	 */
	private static Comparator<AppEntry> sizeComparator = new Comparator<AppEntry>() {
		public int compare(AppEntry entry1, AppEntry entry2) {
			return Long.compare(entry1.size, entry2.size);
		}
	};

	/**
	 * Keeps entries whose name contains the query, ignoring case under Locale.US; an empty query
	 * keeps every entry. Any exception, such as a null query or name, returns the input list
	 * itself instead of a subset.
	 */
	private static ArrayList<AppEntry> filterApps(ArrayList<AppEntry> unfiltered, String query) {
		ArrayList<AppEntry> filtered = new ArrayList<AppEntry>();
		try {
			for (AppEntry entry : unfiltered) {
				String name = entry.appName;
				if (name.toLowerCase(Locale.US).contains(query.toLowerCase(Locale.US))) {
					filtered.add(entry);
				}
			}
		} catch (Exception ex) {
			return unfiltered;
		}
		return filtered;
	}

	/**
	 * Yes deletes the archive, vibrates for 100 ms unless the vibration preference is off, then
	 * removes the row.
	 */
	private void confirmDeleteFile() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(activity.getString(R.string.ask_to_delete, selectedApp.appName));

			builder.setPositiveButton(R.string.yes, new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					try {
						File file = new File(selectedApp.filePath);
						file.delete();
						if (BackupUtils.getDefaultPrefBool(activity, "vibration_key", true))
							BackupUtils.vibrate(100, activity);

					} catch (Exception ex) {
					} finally {
						// In finally so the row disappears even if the file delete threw.
						removeSelectedApp();
					}
				}
			});

			builder.setNegativeButton(R.string.no, new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Deletes each direct child of the backup directory, then the directory; subdirectories are
	 * not descended into.
	 */
	private void confirmDeleteDirectory() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(activity.getString(R.string.ask_to_delete, selectedApp.appName));

			builder.setPositiveButton(R.string.yes, new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					try {
						File dir = new File(selectedApp.filePath);
	                    for (File child : dir.listFiles())
	                    	child.delete();
	                	dir.delete();
						if (BackupUtils.getDefaultPrefBool(activity, "vibration_key", true))
							BackupUtils.vibrate(100, activity);

					} catch (Exception ex) {
					} finally {
						// Runs even if listing or deleting failed, so the row is always dropped
						// once the user confirms.
						removeSelectedApp();
					}
				}
			});

			builder.setNegativeButton(R.string.no, new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.show();
		} catch (Exception e) {
		}
	}

	/**
	 * Drops selectedApp from the adapter, updates the counter and flags the SD-card list as
	 * changed.
	 */
	protected void removeSelectedApp() {
		try {
			if (selectedApp != null) {
				adapter.remove(selectedApp);
				adapter.notifyDataSetChanged();
				TextView countView = (TextView) activity.findViewById(R.id.appsNum);
				countView.setText(activity.getString(R.string.apps, adapter.getCount()));
				AppState.sdcardSelected = true;
				// After a search the adapter wraps filteredList, so the entry must also be taken
				// out of appList or it would return when the full list is shown again; without a
				// search the adapter already wraps appList.
				if (filteredList != null) {
					for (int i = 0; i < appList.size(); i++) {
						if (appList.get(i).equals(selectedApp)) {
							appList.remove(i);
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Setting appList to null is what makes the next LoadAppsTask rescan, since doInBackground
	 * returns early while a cached list exists.
	 */
	protected void clearLists() {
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

	// The info file holds the app's fields on its first line, separated by '~'.
	private String[] readInfoFile(String infoFilePath) {
		BufferedReader reader = null;
		String[] fields = null;

		try {
			File file = new File(infoFilePath);

			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			String line = "";

			// Only the first line is split; the loop exits after it.
			while ((line = reader.readLine()) != null) {
				try {
					fields = line.split("\\~");
					break;
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
			}
		}
		return fields;
	}

	/**
	 * Loads or filters the list: onPreExecute hides the list and shows progress, doInBackground
	 * scans or filters, onPostExecute sorts, binds the adapter and restores the views.
	 */
	class LoadAppsTask extends AsyncTask<Void, Integer, Void> {

		TextView countView;
		ProgressBar progressBar;

		/**
		 * Resets the counter to 0 and shows the spinner before any entries arrive.
		 */
		protected void onPreExecute() {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (filteredList != null) {
							if (!filteredList.isEmpty())
								filteredList.clear();
						}

						if (filteredList != null) {
							if (!filteredList.isEmpty())
								filteredList.clear();
						}

						listView = (ListView) activity.findViewById(R.id.app_check_list);
						listView.setVisibility(View.GONE);

						progressBar = (ProgressBar) activity.findViewById(R.id.appsloading);
						progressBar.setVisibility(View.VISIBLE);

						countView = (TextView) activity.findViewById(R.id.appsNum);
						if (countView != null)
							countView.setText(activity.getString(R.string.apps, 0));

						appCount = 0;
					} catch (Exception e) {
					}
				}
			});

		}

		/**
		 * Three outcomes: a search filters the cached appList; a missing card or an existing
		 * appList returns without scanning; otherwise the backup folder is scanned into a new
		 * appList.
		 */
		protected Void doInBackground(Void... arg0) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);

			try {
				if (searching) {
					filteredList = RestoreHelper.filterApps(appList, searchQuery);
					return null;
				} else if (!BackupUtils.isExternalStorageMounted())
					return null;
				if (appList != null)
					return null;

				appList = new ArrayList<AppEntry>();
				packageManager = activity.getPackageManager();

				String strInstalled = activity.getString(R.string.installed);
				String strNoAds = activity.getString(R.string.no_ads);

				// Folder comes from the "sdcard_backup_path" preference, defaulting to the app's
				// backup folder.
				String backupPath = BackupUtils.getDefaultPrefString(activity, "sdcard_backup_path", BackupUtils.getBackupFolderPath(activity));

				File root = new File(backupPath);
				if (root == null)
					return null;
				if (root.listFiles() == null)
					return null;

				File[] files = root.listFiles();

				for (File file : files) {
					try {
						// Any entry that is not a directory, or whose name ends in .apk, is read
						// as an archive; remaining directories are read as icon-plus-info backups.
						if (file.getName().endsWith(".apk") || !file.isDirectory()) {
							boolean shouldInclude = true;
							String adsInfo = strNoAds;

							// Packages with an excluded name prefix are still listed but skip the
							// ad scan and keep the "no ads" text.
							for (String prefix : AppState.EXCLUDED_PACKAGE_PREFIXES) {
								if (file.getName().startsWith(prefix)) {
									shouldInclude = false;
									adsInfo = strNoAds;
									break;
								}
							}

							// Activities, receivers and services are requested so
							// describeComponents can match their class names.
							PackageInfo packageInfo = packageManager.getPackageArchiveInfo(file.getPath(), PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS | PackageManager.GET_SERVICES);
							if (packageInfo != null) {
								if (shouldInclude)
									adsInfo = RestoreHelper.this.describeComponents(packageInfo.activities, packageInfo.services, packageInfo.receivers);
								if (adsInfo.contentEquals(""))
									adsInfo = strNoAds;

								// Pointing the source paths at the archive lets loadLabel read the
								// label from the uninstalled APK's resources.
								packageInfo.applicationInfo.sourceDir = file.getPath();
								packageInfo.applicationInfo.publicSourceDir = file.getPath();
								String name = packageInfo.applicationInfo.loadLabel(packageManager).toString();
								String version = packageInfo.versionName;
								if (version == null)
									version = "";

								String installInfo = "";
								if (!SdCardBackupManager.isPackageMissing(packageInfo.packageName, activity))
									installInfo = strInstalled;

								int nameColor = Color.WHITE;
								// Archives named with a -sys.apk suffix get a red name.
								if (file.getName().endsWith("-sys.apk"))
									nameColor = Color.parseColor("#D62121");

								addApp(name, version, packageInfo.versionCode, packageInfo.packageName, nameColor, file.length(), file.lastModified(), adsInfo, installInfo, file.getPath());
								// Each publishProgress raises the on-screen count by one. addApp
								// posts to the same main-thread queue that later delivers
								// onPostExecute, so the entries are appended before the sort runs.
								publishProgress();
							}

						} else {
							// Directory backup: the last .png found becomes the icon and the last
							// .txt supplies the fields.
							Drawable icon = null;
							String[] info = null;
							for (File f : file.listFiles()) {
								if (f == null)
									continue;
								if (f.getPath().endsWith(".png"))
									icon = Drawable.createFromPath(f.getPath());
								if (f.getPath().endsWith(".txt"))
									info = RestoreHelper.this.readInfoFile(f.getPath());
							}
							String installInfo = "";
							if (!SdCardBackupManager.isPackageMissing(info[3], activity))
								installInfo = strInstalled;

							// Directories lacking either the icon or the info file are not listed;
							// numeric fields that fail to parse throw and the directory is skipped
							// by the per-file catch.
							if (info != null && icon != null) {
								RestoreHelper.this.addAppWithIcon(info[0], info[1], Integer.valueOf(info[2]), info[3], icon, Integer.valueOf(info[4]), Long.valueOf(info[5]), Long.valueOf(info[6]), info[7], installInfo, file.getPath());
							}
						}

					} catch (Exception e) {
					}

				}

			} catch (Exception e) {

			}
			return null;
		}

		/**
		 * Runs on the main thread once per archive entry added.
		 */
		protected void onProgressUpdate(Integer... arg1) {
			try {
				if (countView != null)
					countView.setText(activity.getString(R.string.apps, ++appCount));
			} catch (Exception e) {
			}
		}

		/**
		 * Posted again to the main thread although onPostExecute already runs there; any failure
		 * leaves the spinner showing.
		 */
		protected void onPostExecute(Void result) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					try {
						if (searching) {
							if (filteredList != null) {
								if (!filteredList.isEmpty()) {
									adapter = new AppListAdapter(activity, R.layout.app_row_restore, filteredList);

									if (listView != null) {
										if (adapter != null) {
											listView.setCacheColorHint(Color.TRANSPARENT);
											listView.setAdapter(adapter);
										}
										
										listView.setOnItemClickListener(new OnItemClickListener() {
											public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
												ViewHolder holder = (ViewHolder) view.getTag();
												if (holder != null) {
													selectedApp = (AppEntry) holder.nameView.getTag();
													// The file path tells the two kinds apart: .apk
													// paths get the archive dialog, directory paths the
													// installed-style dialog.
													if (selectedApp.filePath.endsWith(".apk"))
														showApkOptions();
													else
														RestoreHelper.this.showInstalledOptions(selectedApp);
												}
											}
										});
										
									}
									
									try {
										listView.setVisibility(View.VISIBLE);
									} catch (Exception ex) {
									}
									// An empty search result leaves the previous adapter and the
									// list view hidden, while the counter still shows appCount.
									appCount = filteredList.size();
								}
							}
						} else {
							if (appList != null) {
								if (!appList.isEmpty()) {
									// Sort preference "name", "date" or "size"; any other value
									// keeps scan order.
									String sort = BackupUtils.getDefaultPrefString(activity, "sort_by", "name");
									if (sort.contentEquals("name"))
										Collections.sort(appList, nameComparator);
									if (sort.contentEquals("date"))
										Collections.sort(appList, dateComparator);
									if (sort.contentEquals("size"))
										Collections.sort(appList, sizeComparator);
									adapter = new AppListAdapter(activity, R.layout.app_row_restore, appList);

									if (listView != null) {
										if (adapter != null) {
											listView.setCacheColorHint(Color.TRANSPARENT);
											listView.setAdapter(adapter);
										}
										
										listView.setOnItemClickListener(new OnItemClickListener() {
											public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
												ViewHolder holder = (ViewHolder) view.getTag();
												if (holder != null) {
													selectedApp = (AppEntry) holder.nameView.getTag();
													if (selectedApp.filePath.endsWith(".apk"))
														showApkOptions();
													else
														RestoreHelper.this.showInstalledOptions(selectedApp);
												}
											}
										});	
										
									}
									
									try {
										listView.setVisibility(View.VISIBLE);
									} catch (Exception ex) {
									}
									appCount = appList.size();
								}
							}
						}

						progressBar.setVisibility(View.GONE);
						if (countView != null)
							countView.setText(activity.getString(R.string.apps, appCount));

						// Refreshes the free-space display once loading has finished.
						BackupUtils.updateSdCardSpace(activity);
					} catch (Exception e) {
					}
				}
			});

		}
	}

	/**
	 * Cached row views; position lets the icon task tell whether the row was recycled for another
	 * item.
	 */
	class ViewHolder {
		ImageView icon;
		TextView nameView;
		TextView versionView;
		TextView sizeDateView;
		TextView adsView;
		TextView installView;
		int position;
		String packageName;
	}

	/**
	 * One backup as shown in the list; icon is null for archives until the adapter loads it.
	 */
	protected static class AppEntry {
		protected Drawable icon;
		protected String appName;
		protected String version;
		protected int versionCode;
		protected String packageName;
		protected int nameColor;
		/**
		 * Precomputed display string, so getView does no formatting.
		 */
		protected String sizeDate;
		protected String adsInfo;
		protected String installInfo;
		protected long size;
		protected long date;
		protected String filePath;
	}

	protected class AppListAdapter extends ArrayAdapter<AppEntry> {

		PackageInfo packageInfo;
		private ViewHolder holder;
		private ArrayList<AppEntry> items;
		/**
		 * Shown until an archive's icon loads, or permanently if it never does.
		 */
		private Drawable defaultIcon = activity.getResources().getDrawable(R.drawable.default_app_icon);

		public AppListAdapter(Context context, int layoutid, ArrayList<AppEntry> objects) {
			super(context, layoutid, objects);
			this.items = objects;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;

			try {
				// Recycled rows reuse their holder so findViewById runs only when a row is
				// inflated.
				if (view != null) {
					holder = (ViewHolder) view.getTag();
				} else {
					LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					view = inflater.inflate(R.layout.app_row_restore, parent, false);

					holder = new ViewHolder();
					holder.icon = (ImageView) view.findViewById(R.id.app_icon);
					holder.nameView = (TextView) view.findViewById(R.id.app_name);
					holder.versionView = (TextView) view.findViewById(R.id.app_version);
					holder.sizeDateView = (TextView) view.findViewById(R.id.app_size_date);
					holder.adsView = (TextView) view.findViewById(R.id.app_ads_info);
					holder.installView = (TextView) view.findViewById(R.id.install_info);
					view.setTag(holder);
				}
				final AppEntry entry = items.get(position);
				if (entry != null) {
					holder.packageName = entry.packageName;
					holder.nameView.setText(entry.appName);
					holder.versionView.setText(entry.version);
					holder.nameView.setTextColor(entry.nameColor);
					holder.sizeDateView.setText(entry.sizeDate);
					holder.adsView.setText(entry.adsInfo);
					holder.installView.setText(entry.installInfo);
					// The entry is stored on the name view, which is where the click listener
					// reads selectedApp from.
					holder.nameView.setTag(entry);
					holder.position = position;

					if (entry.icon != null)
						holder.icon.setBackgroundDrawable(entry.icon);
					else
						holder.icon.setBackgroundDrawable(defaultIcon);

					// Load the icon from the APK in the background; apply it only if the row was not reused.
					if (entry.icon == null) {
						new AsyncTask<ViewHolder, Integer, Drawable>() {

							private ViewHolder holder;

							protected Drawable doInBackground(ViewHolder... holders) {
								Drawable icon = null;
								holder = holders[0];
								try {
									// Flag 0 fetches only basic package data, enough to load the
									// icon from the archive path.
									packageInfo = packageManager.getPackageArchiveInfo(entry.filePath, 0);
									if (packageInfo == null)
										return null;
									packageInfo.applicationInfo.sourceDir = entry.filePath;
									packageInfo.applicationInfo.publicSourceDir = entry.filePath;
								} catch (Exception e) {
								}
								icon = packageInfo.applicationInfo.loadIcon(packageManager);
								return icon;
							}

							protected void onPostExecute(Drawable icon) {
								super.onPostExecute(icon);
								// If the row now shows a different position, the icon is discarded
								// and not cached.
								if (holder.position == position) {
									holder.icon.setBackgroundDrawable(icon);
									// Caching the icon on the entry stops later getView calls from
									// starting another load and lets showApkOptions use it.
									entry.icon = icon;
								}
							}
						}.execute(holder);
					}
				}
			} catch (Exception ex) {
			}
			return view;
		}
	}

}
