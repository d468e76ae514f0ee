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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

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
        prefs = Device.start(PrefsActivity.class, opened.intent).get();
    }

    private void click(String key) throws Exception {
        ListView list = prefs.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof android.preference.Preference
                    && key.equals(((android.preference.Preference) item).getKey())) {
                list.performItemClick(null, i, 0);
                Device.settle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private boolean pref(String key) {
        return BackupUtils.getDefaultPrefBool(prefs, key, false);
    }

    private EditText pathField() {
        LinearLayout view = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        return (EditText) view.getChildAt(1);
    }

    @Test
    public void backupPathDialogSavesWritableFolderAndRefusesOthers() throws Exception {
        openSettings();
        click("sdcard_backup_path");
        assertEquals(Device.backupFolder().getPath(), pathField().getText().toString());
        File chosen = new File(Environment.getExternalStorageDirectory(), "Mine");
        chosen.mkdirs();
        pathField().setText(chosen.getPath());
        Device.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(chosen.getPath(), BackupUtils.getDefaultPrefString(prefs, "sdcard_backup_path", null));
        assertEquals(chosen.getPath(), prefs.findPreference("sdcard_backup_path").getSummary());
        assertEquals(Activity.RESULT_OK, shadowOf(prefs).getResultCode());

        click("sdcard_backup_path");
        File blocked = new File(Environment.getExternalStorageDirectory(), "file");
        blocked.createNewFile();
        pathField().setText(blocked.getPath() + "/sub");
        Device.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(chosen.getPath(), BackupUtils.getDefaultPrefString(prefs, "sdcard_backup_path", null));
        String appFolder = prefs.getExternalFilesDirs(null)[0].getPath();
        assertTrue(Device.latestMessage().contains(appFolder + "/"));
        Device.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(appFolder + "/AppBackups", pathField().getText().toString());
    }

    @Test
    public void everyPreferenceActs() throws Exception {
        openSettings();
        click("system_apps");
        assertTrue(pref("system_apps"));
        assertEquals(Activity.RESULT_OK, shadowOf(prefs).getResultCode());
        click("autobackup");
        assertTrue(pref("autobackup"));
        click("autobackup_notify");
        assertFalse(pref("autobackup_notify"));
        click("vibration_key");
        assertFalse(pref("vibration_key"));

        click("ads");
        assertEquals("\nAds are disabled. Restart the app!\n", Device.latestMessage());
        click("disclaimer");
        assertEquals(prefs.getString(R.string.disclaimermessage), Device.latestMessage());
        click("key_about");
        assertEquals("1.0", Device.latestMessage());

        click("drive_settings");
        assertEquals(DrivePrefsActivity.class.getName(),
                shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
        click("moreapps");
        assertEquals("market://search?q=pub:Example+Developer", shadowOf(prefs).getNextStartedActivity().getDataString());
        click("key_rate_it");
        assertEquals("https://play.google.com/store/apps/details?id=com.valvorio.easyappbackup",
                shadowOf(prefs).getNextStartedActivity().getDataString());
        click("key_feedback");
        Intent mail = shadowOf(prefs).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());

        click("analytics");
        assertFalse(BackupUtils.getDefaultPrefBool(prefs, "analytics", true));
        Device.launch();
        assertTrue(GoogleAnalytics.getInstance(prefs).getAppOptOut());
    }
}
