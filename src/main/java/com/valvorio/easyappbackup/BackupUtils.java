/*
 * Static helpers used across the app's screens and background work, grouped as preferences,
 * storage, screen updates, dialogs and intents, and network and sign-in. No state is kept in
 * fields: every method works from the Context or Activity it is given, so callers need no setup.
 * The preference writers commit synchronously, so a value written here can be read back at once by
 * any code that opens the same preferences. The screen helpers look views up by id and return
 * quietly when the current layout lacks them.
 */
package com.valvorio.easyappbackup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Html;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.api.services.drive.model.About;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;

/**
 * Static helpers shared by the screens, tasks and services: preferences, storage, dialogs,
 * intents and the Drive sign-in.
 */
public class BackupUtils {

	// Preferences

	protected static String getDefaultPrefString(Context context, String key, String defValue) {
		// Every default-preference helper uses the app's default SharedPreferences file, which is
		// the one the tests read the backup path and the system-apps flag from.
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
	}

	protected static void setDefaultPrefString(Context context, String key, String value) {
		// commit() writes synchronously on the calling thread, so the value is stored before this
		// returns; its success result is ignored.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
	}

	protected static boolean getDefaultPrefBool(Context context, String key, boolean defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
	}

	protected static void setDefaultPrefBool(Context context, String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
	}

	protected static void removeDefaultPrefKeys(Context context, String[] keys) {
		// All keys are removed in one edit and one commit. Keys that are not set are ignored.
		removeKeys(PreferenceManager.getDefaultSharedPreferences(context), keys);
	}

	/**
	 * Reads a key of the named preferences file; an unset key gives "".
	 */
	protected static String getPrefsString(Context context, String file, String key) {
		return getPrefsStringOrDefault(context, file, key, "");
	}

	protected static String getPrefsStringOrDefault(Context context, String file, String key, String defValue) {
		// MODE_PRIVATE limits the file to this app. The file is created on its first write.
		return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, defValue);
	}

	protected static void setPrefsString(Context context, String file, String key, String value) {
		context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	protected static void removePrefsKeys(Context context, String file, String[] keys) {
		removeKeys(context.getSharedPreferences(file, Context.MODE_PRIVATE), keys);
	}

	private static void removeKeys(SharedPreferences prefs, String[] keys) {
		SharedPreferences.Editor editor = prefs.edit();
		for (String key : keys) {
			editor.remove(key);
		}
		editor.commit();
	}

	// Storage

	protected static boolean isExternalStorageMounted() {
		// Only the mounted read-write state counts, so read-only mounts and removed cards give
		// false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * True when external storage has no more free bytes than the given number, so a check with 0
	 * after a failed copy tells a full card from other failures.
	 */
	protected static boolean isExternalStorageEmpty(int bytes) {
		// Example: with 4096 bytes free, isExternalStorageEmpty(0) is false and
		// isExternalStorageEmpty(8192) is true.
		return new StatFs(Environment.getExternalStorageDirectory().getPath()).getAvailableBytes() <= bytes;
	}

	protected static String getBackupFolderPath(Context context) {
		// The path is the primary external storage root followed by the default_folder string; the
		// folder is not created here.
		return Environment.getExternalStorageDirectory().getPath() + "/"
				+ context.getString(R.string.default_folder);
	}

	/**
	 * The storage roots: the primary external storage first, then the root of every other volume
	 * that holds an app-specific files folder.
	 */
	protected static ArrayList<String> getStorageLocations(Context context) {
		ArrayList<String> locations = new ArrayList<String>();
		locations.add(Environment.getExternalStorageDirectory().getPath());
		for (File dir : context.getExternalFilesDirs(null)) {
			// Only paths under an Android/data folder reveal a volume root. Null entries stand for
			// volumes that are not available.
			if (dir != null && dir.getPath().contains("/Android/data/")) {
				// Example: /storage/card/Android/data/pkg/files gives /storage/card.
				String root = dir.getPath().substring(0, dir.getPath().indexOf("/Android/data/"));
				// A root already in the list, including the primary one, is not added a second
				// time.
				if (!locations.contains(root)) {
					locations.add(root);
				}
			}
		}
		return locations;
	}

	/**
	 * The icon's bitmap. An icon that is not a BitmapDrawable, such as an adaptive icon, or none
	 * at all gives the default app icon, as the app lists show it.
	 */
	protected static Bitmap iconBitmap(Context context, Drawable icon) {
		return ((BitmapDrawable) (icon instanceof BitmapDrawable ? icon
				: context.getResources().getDrawable(R.drawable.default_app_icon))).getBitmap();
	}

	protected static boolean ensureDirectoryExists(Context context, String path) {
		File dir = new File(path);
		// An existing directory needs nothing more. Otherwise mkdirs() also creates any missing
		// parents, and it gives false when a file is in the way or the storage refuses.
		return dir.isDirectory() || dir.mkdirs();
	}

	/**
	 * Makes the file's folder if needed, then writes and deletes the file to prove that the
	 * folder takes writes.
	 */
	protected static boolean canWriteToFile(Context context, String filePath) {
		try {
			File file = new File(filePath);
			// The mkdirs() result is not checked; a folder that could not be made shows up as a
			// failure of the open below, which returns false.
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			// One byte is enough to prove the folder accepts data.
			out.write(0);
			out.close();
			// The delete result is what gets returned, so a folder that takes writes but refuses
			// deletes also counts as not writable.
			return file.delete();
		} catch (IOException e) {
			return false;
		}
	}

	protected static boolean canWriteToPath(Context context, String path) {
		// A fixed probe name. An existing file with that name is overwritten and then deleted.
		return canWriteToFile(context, path + "/tmpFile");
	}

	protected static boolean copyFile(String source, String target) {
		return copyFile(new File(source), new File(target));
	}

	protected static boolean copyFile(File source, File target) {
		try {
			InputStream in = new FileInputStream(source);
			OutputStream out = new FileOutputStream(target);
			try {
				// Copies in 8 KB chunks. read() returns -1 at the end, which ends the loop.
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} finally {
				// Both streams are closed even when a read or write throws; the exception then
				// reaches the catch, which returns false.
				in.close();
				out.close();
			}
			// true means every byte was written. A partly written target may remain when false is
			// returned.
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * A folder on external storage, which other apps can read.
	 */
	protected static String getAppDataDirectory(Activity activity) {
		return activity.getExternalFilesDir(null).getPath();
	}

	protected static void clearCacheInBackground(final Activity activity) {
		// The folder is looked up on the calling thread and only the deletion runs in the
		// background, so the caller does not wait.
		final File cacheDir = activity.getCacheDir();
		new Thread("clearCache") {
			public void run() {
				File[] files = cacheDir.listFiles();
				if (files != null) {
					for (File f : files) {
						// Only direct children are deleted. delete() fails on a non-empty
						// subfolder, which then stays.
						f.delete();
					}
				}
			}
		}.start();
	}

	/**
	 * Sizes in binary units with one decimal, e.g. 3355443 gives "3.2 MB".
	 */
	protected static String formatSize(long size) {
		if (size < 1024) {
			// Below 1 KB the exact count is shown, e.g. 512 gives "512 B".
			return size + " B";
		}
		String[] units = { "KB", "MB", "GB", "TB" };
		double value = size / 1024.0;
		int unit = 0;
		// The unit stops at TB, so 2^50 bytes gives "1024.0 TB".
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		// Locale.US keeps the decimal point a dot whatever the device language is.
		return String.format(Locale.US, "%.1f %s", value, units[unit]);
	}

	protected static <T> ArrayList<T> removeDuplicates(ArrayList<T> list) {
		// LinkedHashSet drops later duplicates by equals() and keeps first-seen order, so [a, b,
		// a, c] gives [a, b, c]. The input list is left unchanged.
		return new ArrayList<T>(new LinkedHashSet<T>(list));
	}

	// Screen

	protected static void updateSdCardSpace(Activity activity) {
		try {
			StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			// Used space is total minus available, so the bar shows how full the card is. Any
			// exception, such as one from unmounted storage, leaves the display as it was.
			showSpace(activity, stat.getTotalBytes(), stat.getTotalBytes() - stat.getAvailableBytes());
		} catch (Exception e) {
		}
	}

	/**
	 * A null About, as after a failed quota request, leaves the bar and text as they are.
	 */
	protected static void updateDriveSpace(Activity activity, About about) {
		if (about == null || about.getStorageQuota() == null) {
			return;
		}
		Long limit = about.getStorageQuota().getLimit();
		Long usage = about.getStorageQuota().getUsage();
		// A missing limit or usage counts as 0, and a limit of 0 makes showSpace set the bar to 0.
		showSpace(activity, limit == null ? 0 : limit, usage == null ? 0 : usage);
	}

	private static void showSpace(Activity activity, long total, long used) {
		ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progressBarSpace);
		TextView text = (TextView) activity.findViewById(R.id.freeSpace);
		if (bar == null || text == null) {
			return;
		}
		// Percent used: 750 of 1000 bytes gives 75. Multiplying before dividing keeps the
		// fraction, and a zero total avoids a division by zero.
		bar.setProgress(total > 0 ? (int) (used * 100 / total) : 0);
		// The text reads free / total, e.g. "250 B / 1000 B".
		text.setText(formatSize(total - used) + " / " + formatSize(total));
	}

	/**
	 * Only the installed-apps screen shows the location label; the Drive loader overwrites it.
	 */
	protected static void setupMainScreen(Activity activity) {
		TextView location = (TextView) activity.findViewById(R.id.locationTextView);
		if (location != null) {
			location.setText(activity.getString(R.string.sd_card));
		}
	}

	// Dialogs and intents

	/**
	 * Icon 0 means none and 1 the app's icon; any other value is a drawable. otherRes 0 means no
	 * second button. An html message may hold tags such as <br>.
	 */
	protected static void showAlertDialog(Activity activity, String msg, String title, int icon,
			int okRes, int otherRes, boolean cancelable, boolean html) {
		// No ad is passed here, so OK only closes the dialog.
		AlertDialog.Builder builder = buildDialog(activity, msg, title, icon, okRes, cancelable, html, null);
		if (otherRes != 0) {
			// A null listener makes the button just dismiss the dialog.
			builder.setNegativeButton(otherRes, null);
		}
		builder.show();
	}

	/**
	 * The second button, unless it repeats the OK text, shares the app's store link. A loaded ad
	 * is shown when the dialog is confirmed.
	 */
	protected static void showAdDialog(final Activity activity, String msg, String title, int icon,
			int okRes, int shareRes, boolean cancelable, boolean html, InterstitialAd ad) {
		AlertDialog.Builder builder = buildDialog(activity, msg, title, icon, okRes, cancelable, html, ad);
		// Example: okRes and shareRes set to the same string give a single OK button.
		if (shareRes != 0 && shareRes != okRes) {
			builder.setNeutralButton(shareRes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					shareText(activity, "https://play.google.com/store/apps/details?id="
							+ activity.getPackageName(), activity.getString(R.string.app_name));
				}
			});
		}
		builder.show();
	}

	protected static void showAdOnlyDialog(Activity activity, String msg, String title, int icon,
			int okRes, boolean cancelable, boolean html, InterstitialAd ad) {
		buildDialog(activity, msg, title, icon, okRes, cancelable, html, ad).show();
	}

	private static AlertDialog.Builder buildDialog(Activity activity, String msg, String title,
			int icon, int okRes, boolean cancelable, boolean html, final InterstitialAd ad) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if (icon != 0) {
			// Icon 1 selects R.drawable.ic_launcher; any other non-zero value, such as
			// R.drawable.default_app_icon, is used as passed.
			builder.setIcon(icon == 1 ? R.drawable.ic_launcher : icon);
		}
		if (title != null) {
			builder.setTitle(title);
		}
		// Html.fromHtml turns the tags into styled text; without the html flag the tags would show
		// literally.
		builder.setMessage(html ? Html.fromHtml(msg) : msg);
		builder.setCancelable(cancelable);
		// Every dialog built here has this button. An ad that has not finished loading is not
		// waited for, and the dialog just closes.
		builder.setPositiveButton(okRes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (ad != null && ad.isLoaded()) {
					ad.show();
				}
			}
		});
		return builder;
	}

	protected static void showToast(Context context, String text, int gravity, int yOffset, int duration) {
		Toast toast = Toast.makeText(context, text, duration);
		// The x offset is always 0. yOffset moves the toast away from the edge that gravity
		// selects.
		toast.setGravity(gravity, 0, yOffset);
		toast.show();
	}

	protected static void vibrate(long ms, Context context) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// A device without a vibrator service gets no vibration and no error.
		if (vibrator != null) {
			vibrator.vibrate(ms);
		}
	}

	protected static void shareText(Activity activity, String text, String subject) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// The chooser lets the user pick the target app each time and is titled with the share
		// string.
		activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
	}

	protected static void openAppSettings(Activity activity, String packageName) {
		// The package: URI selects which app's settings page opens.
		activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + packageName)));
	}

	/**
	 * Opens the store app's page, or the web page when no store app is installed.
	 */
	protected static void openMarketPage(Activity activity, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
		// resolveActivity returns null when no installed app handles market: links.
		if (intent.resolveActivity(activity.getPackageManager()) == null) {
			intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
		}
		activity.startActivity(intent);
	}

	protected static void sendFeedbackEmail(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@example.com"));
		// The subject names the app and its version; the version part is empty if it cannot be
		// read.
		intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name) + " " + getVersionName(activity));
		activity.startActivity(intent);
	}

	protected static void showAboutDialog(Activity activity) {
		new AlertDialog.Builder(activity).setIcon(R.drawable.ic_launcher)
				.setTitle(R.string.app_name).setMessage(getVersionName(activity))
				.setPositiveButton(R.string.ok, null).show();
	}

	private static String getVersionName(Context context) {
		try {
			// Any lookup failure, including an unknown package, gives an empty string instead of
			// an exception.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}

	protected static AdRequest buildAdRequest() {
		// A plain request with no targeting or test-device settings.
		return new AdRequest.Builder().build();
	}

	// Network and sign-in

	protected static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection at all. A network that exists but is still
		// connecting also counts as unavailable.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Clears the account's Drive token on the device; no request goes to Google.
	 */
	protected static boolean revokeGoogleToken(Context context, String account)
			throws IOException, GoogleAuthException {
		// The token comes from the credential DriveService builds for the account and is then
		// cleared from the device cache, so the next sign-in gets a fresh token.
		String token = new DriveService().getCredential(context, account).getToken();
		GoogleAuthUtil.clearToken(context, token);
		// This is always true when no exception is thrown; failures reach the caller as
		// IOException or GoogleAuthException.
		return true;
	}
}
