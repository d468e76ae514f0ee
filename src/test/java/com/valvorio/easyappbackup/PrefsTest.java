/*
 * Tests PrefsActivity opened from the main screen's side menu: the backup-path dialog and every
 * other preference. openSettings checks that the settings are started for result with code 1 and
 * starts them with the intent the main screen sent. The path dialog saves a folder it can create.
 * For one it cannot, it offers a folder inside the app's external files directory, or shows a
 * toast when that cannot be made either.
 */
package com.valvorio.easyappbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceActivity;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    private PreferenceActivity prefs;

    /** Opens the settings from the main screen's side menu. */
    private void openSettings() throws Exception {
        Device.mountStorage();
        Activity main = Device.launch();
        Device.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        main.findViewById(R.id.menu_button).performClick();
        main.findViewById(R.id.settings).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1, opened.requestCode);
        // Started with the main screen's own intent so the settings see the same extras.
        prefs = Device.start(PrefsActivity.class, opened.intent).get();
    }

    private boolean pref(String key) {
        // Reads a boolean preference, with false when it is unset.
        return BackupUtils.getDefaultPrefBool(prefs, key, false);
    }

    @Test
    public void backupPathDialogSavesWritableFolderAndRefusesOthers() throws Exception {
        openSettings();
        Device.tapPreference(prefs, "sdcard_backup_path");
        // The dialog opens showing the current backup folder.
        assertEquals(Device.backupFolder().getPath(), Device.pathField().getText().toString());
        File chosen = new File(Environment.getExternalStorageDirectory(), "Mine");
        Device.pathField().setText(chosen.getPath());
        Device.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Saving creates the folder, stores the path, shows it as the summary and sets RESULT_OK
        // so the main screen reloads.
        assertTrue(chosen.isDirectory());
        assertEquals(chosen.getPath(), BackupUtils.getDefaultPrefString(prefs, "sdcard_backup_path", null));
        assertEquals(chosen.getPath(), prefs.findPreference("sdcard_backup_path").getSummary());
        assertEquals(Activity.RESULT_OK, shadowOf(prefs).getResultCode());

        Device.tapPreference(prefs, "sdcard_backup_path");
        // A plain file at this path means no folder can be made beneath it.
        File blocked = new File(Environment.getExternalStorageDirectory(), "file");
        blocked.createNewFile();
        Device.pathField().setText(blocked.getPath() + "/sub");
        Device.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(chosen.getPath(), BackupUtils.getDefaultPrefString(prefs, "sdcard_backup_path", null));
        String appFolder = prefs.getExternalFilesDirs(null)[0].getPath();
        // The refusal message offers the app's external files folder; accepting it puts
        // appFolder/AppBackups in the path field.
        assertTrue(Device.latestMessage().contains(appFolder + "/"));
        Device.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(appFolder + "/AppBackups", Device.pathField().getText().toString());

        // With no app folder to offer either, the path is refused all the same.
        new File(appFolder, "AppBackups").delete();
        // Replacing the app folder with a plain file leaves no fallback folder to offer.
        new File(appFolder).delete();
        new File(appFolder).createNewFile();
        Device.pathField().setText(blocked.getPath() + "/sub");
        Device.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(chosen.getPath(), BackupUtils.getDefaultPrefString(prefs, "sdcard_backup_path", null));
        assertEquals("Cannot write to this folder.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void everyPreferenceActs() throws Exception {
        openSettings();
        Device.tapPreference(prefs, "system_apps");
        assertTrue(pref("system_apps"));
        // Changing any preference sets RESULT_OK for the main screen.
        assertEquals(Activity.RESULT_OK, shadowOf(prefs).getResultCode());
        Device.tapPreference(prefs, "autobackup");
        assertTrue(pref("autobackup"));
        Device.tapPreference(prefs, "autobackup_notify");
        // autobackup_notify and vibration_key start on, so one tap turns each off.
        assertFalse(pref("autobackup_notify"));
        Device.tapPreference(prefs, "vibration_key");
        assertFalse(pref("vibration_key"));

        Device.tapPreference(prefs, "ads");
        // The ads preference reports at once that a restart is needed.
        assertEquals("\nAds are disabled. Restart the app!\n", Device.latestMessage());
        Device.tapPreference(prefs, "disclaimer");
        assertEquals(prefs.getString(R.string.disclaimermessage), Device.latestMessage());
        Device.tapPreference(prefs, "key_about");
        assertEquals("1.0", Device.latestMessage());

        Device.tapPreference(prefs, "drive_settings");
        assertEquals(DrivePrefsActivity.class.getName(),
                shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
        Device.tapPreference(prefs, "moreapps");
        // moreapps opens a market search by publisher.
        assertEquals("market://search?q=pub:Example+Developer", shadowOf(prefs).getNextStartedActivity().getDataString());
        Device.tapPreference(prefs, "key_rate_it");
        assertEquals("https://play.google.com/store/apps/details?id=com.valvorio.easyappbackup",
                shadowOf(prefs).getNextStartedActivity().getDataString());
        Device.tapPreference(prefs, "key_feedback");
        Intent mail = shadowOf(prefs).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());

        // Turning analytics off takes effect at the next launch, which sets the analytics opt-out.
        Device.tapPreference(prefs, "analytics");
        assertFalse(BackupUtils.getDefaultPrefBool(prefs, "analytics", true));
        Device.launch();
        assertTrue(GoogleAnalytics.getInstance(prefs).getAppOptOut());
    }
}
