/*
 * Robolectric tests that launch the main screen on a simulated device and check what the user
 * first sees. A Device helper prepares storage and packages, launches the activity and drives its
 * dialogs. Preferences are checked through BackupUtils, which reads the same default preferences.
 * The first test follows the backup-folder prompt through a refused path and then an accepted one
 * across two launches. The others cover the system-app colour, the pulse animator and the
 * custom-font views.
 */
package com.valvorio.easyappbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valvorio.easyappbackup.addons.CBoldTextView;
import com.valvorio.easyappbackup.addons.CTextView;
import com.valvorio.easyappbackup.animation.PulseAnimator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherListsInstalledAppsAndAsksForTheBackupFolder() throws Exception {
        Device.mountStorage();
        Device.install("com.example.notes", "Notes", 12, "1.2", false, "base.apk", 1000);
        Device.install("com.example.camera", "Camera", 40, "4.0", false, "base.apk", 2000);
        Device.install("com.example.clock", "Clock", 3, "3.0", true, "base.apk", 10);
        Activity activity = Device.launch();
        ListView list = (ListView) activity.findViewById(R.id.app_check_list);
        // The app itself is installed too; the system app stays hidden.
        assertEquals(3, list.getCount());
        // Position 1 must hold Camera, so a change to the list's sort order breaks this check.
        assertEquals("Camera", ((SdCardBackupManager.AppInfo) list.getItemAtPosition(1)).appName);
        // The count label reflects the same three visible entries.
        assertEquals("Apps: 3", ((TextView) activity.findViewById(R.id.appsNum)).getText().toString());

        // With no saved folder, the first start opens the folder prompt by itself, filled in with
        // the default backup folder.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Backup folder", shadowOf(picker).getTitle().toString());
        assertEquals(Device.backupFolder().getPath(), Device.pathField().getText().toString());
        // A folder that can't be written, with no app folder to offer instead, is refused.
        File appFolder = activity.getExternalFilesDirs(null)[0];
        // Deleting the folder and creating a file under the same name leaves no writable app
        // folder.
        appFolder.delete();
        appFolder.createNewFile();
        File blocked = new File(Environment.getExternalStorageDirectory(), "file");
        // A plain file as the parent makes any path below it impossible to create, so "file/sub"
        // fails.
        blocked.createNewFile();
        Device.pathField().setText(blocked.getPath() + "/sub");
        Device.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        // A refused path leaves the preference unset and is reported in a toast.
        assertNull(BackupUtils.getDefaultPrefString(activity, "sdcard_backup_path", null));
        assertEquals("Cannot write to this folder.", ShadowToast.getTextOfLatestToast());

        // The next start asks again.
        activity = Device.launch();
        // A typed folder that does not exist yet is created and saved as the backup path once
        // accepted.
        File typed = new File(Environment.getExternalStorageDirectory(), "MyApks");
        Device.pathField().setText(typed.getPath());
        Device.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(typed.isDirectory());
        assertEquals(typed.getPath(), BackupUtils.getDefaultPrefString(activity, "sdcard_backup_path", null));
    }

    @Test
    public void systemAppsShowInRedWithTheSetting() throws Exception {
        Device.mountStorage();
        // The setting is stored before launch, so the first list already includes system apps.
        BackupUtils.setDefaultPrefBool(Device.context(), "system_apps", true);
        Device.install("com.example.clock", "Clock", 3, "3.0", true, "base.apk", 10);
        Activity activity = Device.launch();
        ListView list = (ListView) activity.findViewById(R.id.app_check_list);
        // With system apps shown, Clock sits at position 1 and its row text takes the red colour.
        SdCardBackupManager.AppInfo clock = (SdCardBackupManager.AppInfo) list.getItemAtPosition(1);
        assertEquals("Clock", clock.appName);
        assertEquals(Color.parseColor("#D62121"), clock.textColor);
    }

    @Test
    public void pulseAnimatorRunsOnTargetAndNeedsOne() throws Exception {
        Activity activity = Device.launch();
        // The animator starts at once on the given view with the chosen duration and repeats
        // forever.
        ObjectAnimator anim = PulseAnimator.create().setTarget(new View(activity)).setDuration(200).animate();
        assertTrue(anim.isStarted());
        assertEquals(200, anim.getDuration());
        assertEquals(ValueAnimator.INFINITE, shadowOf(anim).getActualRepeatCount());
        // Without a target, animate() returns null instead of starting anything.
        assertNull(PulseAnimator.create().animate());
    }

    @Test
    public void fontViewsShareTheAssetTypeface() throws Exception {
        Activity activity = Device.launch();
        CTextView plain = new CTextView(activity);
        CBoldTextView bold = new CBoldTextView(activity);
        // Creating the views leaves the typeface in AppState; the plain view uses that same
        // instance and the bold view shows it in bold.
        assertNotNull(AppState.customTypeface);
        assertSame(AppState.customTypeface, plain.getTypeface());
        assertEquals(Typeface.BOLD, bold.getTypeface().getStyle());
    }
}
