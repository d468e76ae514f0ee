/*
 * Robolectric tests of backing apps up to external storage, driven through the app's own screens.
 * Each test mounts storage and installs packages through Device, then calls launch(), and backUp
 * taps an app's row and the first item of the dialog that opens. Results are checked in three
 * places: the files under Device.backupFolder(), the text of Device.latestMessage(), and the
 * drawable that the row's statusIcon was created from. Back-up-all work runs off the main thread,
 * so those tests call Device.settle() before checking.
 */
package com.valvorio.easyappbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class SdCardBackupTest {

    private Activity activity;
    private ListView list;

    /**
     * Every test mounts storage and installs its apps before calling this, so the list is built
     * from them.
     */
    private void launch() throws Exception {
        activity = Device.launch();
        list = (ListView) activity.findViewById(R.id.app_check_list);
        // The first start asks for the backup folder; OK keeps the one offered.
        Device.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Finds the row by app name through position, then reads the AppInfo that the list holds at
     * that index.
     */
    private SdCardBackupManager.AppInfo row(String name) {
        return (SdCardBackupManager.AppInfo) list.getItemAtPosition(position(name));
    }

    private int position(String name) {
        return Device.position(list, (SdCardBackupManager.AppInfo app) -> app.appName, name);
    }

    /**
     * These tests rely on the first item of the row's dialog being the backup action.
     */
    private void backUp(String name) throws Exception {
        Device.tapRow(list, position(name));
        Device.tapDialogItem(0);
    }

    @Test
    public void backUpOneAppCopiesItsApkAndMarksItsRow() throws Exception {
        Device.mountStorage();
        Device.install("com.example.notes", "Notes", 12, "1.2", false, "base.apk", 1234);
        launch();
        backUp("Notes");
        // The name joins package, version code and version name with hyphens, as in
        // com.example.notes-12-1.2.apk; the length 1234 is the size given to install.
        File apk = new File(Device.backupFolder(), "com.example.notes-12-1.2.apk");
        assertEquals(1234, apk.length());
        assertEquals("Notes 1.2 successfully saved to SD card.", Device.latestMessage());
        assertEquals(R.drawable.backupok, shadowOf(row("Notes").statusIcon).getCreatedFromResId());

        // A second backup of the same version is refused with a message rather than written again.
        backUp("Notes");
        assertEquals("A backup of Notes 1.2 already exists on SD card.", Device.latestMessage());
    }

    @Test
    public void systemAppsGetSysNamesAndDataAppsAFolder() throws Exception {
        Device.mountStorage();
        // This is set before launch because the system app installed next must appear in the list.
        BackupUtils.setDefaultPrefBool(Device.context(), "system_apps", true);
        Device.install("com.example.clock", "Clock", 3, "3.0", true, "base.apk", 10);
        // Vault's file is pkg.zip rather than base.apk, and the asserts below expect it saved as a
        // folder holding a png icon and a txt info file, with the protected-app message.
        Device.install("com.example.vault", "Vault", 8, "0.8", false, "pkg.zip", 10);
        launch();
        backUp("Clock");
        assertTrue(new File(Device.backupFolder(), "com.example.clock-3-3.0-sys.apk").exists());

        backUp("Vault");
        File folder = new File(Device.backupFolder(), "com.example.vault-8-0.8");
        assertTrue(new File(folder, "com.example.vault-8-0.8.png").length() > 0);
        // The info file's first line holds "~"-separated fields; index 0 is the app name, 3 the
        // package and 5 the size given to install.
        String[] info = Files.readAllLines(new File(folder, "com.example.vault-8-0.8.txt").toPath()).get(0).split("~");
        assertEquals("Vault", info[0]);
        assertEquals("com.example.vault", info[3]);
        assertEquals("-1", info[4]);
        assertEquals("10", info[5]);
        assertEquals(activity.getString(R.string.protected_app_text), Device.latestMessage());
    }

    @Test
    public void backUpWithoutStorageSpaceOrAWritableFolderSaysSo() throws Exception {
        Device.mountStorage();
        Device.install("com.example.notes", "Notes", 12, "1.2", false, "base.apk", 10);
        launch();
        // Storage is unmounted after launch, so only the backup step sees it missing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        backUp("Notes");
        assertEquals("No external storage is available.", Device.latestMessage());

        Device.mountStorage();
        // "full" is created as a plain file, not a directory, so a backup path pointing at it
        // cannot be written to.
        File full = new File(Environment.getExternalStorageDirectory(), "full");
        full.createNewFile();
        BackupUtils.setDefaultPrefString(activity, "sdcard_backup_path", full.getPath());
        backUp("Notes");
        assertEquals("Cannot write to this folder.", Device.latestMessage());
        assertEquals(R.drawable.notbackedup, shadowOf(row("Notes").statusIcon).getCreatedFromResId());
        // With 100 blocks and 0 free or available, the card has no space; the path still points at
        // "full", yet the message changes, so the space check comes before the folder check.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
        backUp("Notes");
        assertEquals("No space left on SD card.", Device.latestMessage());
        assertEquals(R.drawable.notbackedup, shadowOf(row("Notes").statusIcon).getCreatedFromResId());
    }

    @Test
    public void backUpAllFromButtonAndSideMenu() throws Exception {
        Device.mountStorage();
        Device.install("com.example.notes", "Notes", 12, "1.2", false, "base.apk", 10);
        Device.install("com.example.maps", "Maps", 5, "5.0", false, "base.apk", 20);
        launch();
        // imagesbutton2 starts backing up every listed app.
        activity.findViewById(R.id.imagesbutton2).performClick();
        Device.settle();
        assertEquals("Backup finished successfully.", Device.latestMessage());
        assertTrue(new File(Device.backupFolder(), "com.example.notes-12-1.2.apk").exists());
        assertTrue(new File(Device.backupFolder(), "com.example.maps-5-5.0.apk").exists());
        assertEquals(R.drawable.backupok, shadowOf(row("Maps").statusIcon).getCreatedFromResId());

        // Deleting one backup lets the side-menu route show that it writes the file again.
        new File(Device.backupFolder(), "com.example.maps-5-5.0.apk").delete();
        activity.findViewById(R.id.menu_button).performClick();
        activity.findViewById(R.id.backup_all).performClick();
        Device.settle();
        assertTrue(new File(Device.backupFolder(), "com.example.maps-5-5.0.apk").exists());
    }

    @Test
    public void backUpAllSavesTheIconOfADataAppWhoseRowWasNeverShown() throws Exception {
        Device.mountStorage();
        // Twenty apps are listed ahead of Vault, so its row is never drawn and its icon is still
        // null, as the assert below checks.
        for (int i = 10; i < 30; i++) {
            Device.install("com.example.app" + i, "App " + i, 1, "1.0", false, "base.apk", 10);
        }
        Device.install("com.example.vault", "Vault", 8, "0.8", false, "pkg.zip", 10);
        launch();
        assertEquals(null, row("Vault").icon);
        activity.findViewById(R.id.imagesbutton2).performClick();
        Device.settle();
        File folder = new File(Device.backupFolder(), "com.example.vault-8-0.8");
        assertTrue(new File(folder, "com.example.vault-8-0.8.png").length() > 0);
        assertTrue(new File(folder, "com.example.vault-8-0.8.txt").exists());
    }

    @Test
    public void cancelStopsBackUpAll() throws Exception {
        Device.mountStorage();
        Device.install("com.example.notes", "Notes", 12, "1.2", false, "base.apk", 10);
        launch();
        // The latch holds background tasks back until countDown, so cancel is pressed before any
        // copying starts.
        CountDownLatch held = Device.holdBackgroundTasks();
        activity.findViewById(R.id.imagesbutton2).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("0 / 2", ((android.widget.TextView) progress.findViewById(R.id.progress_outoff_total)).getText().toString());
        progress.findViewById(R.id.cancel_backup).performClick();
        held.countDown();
        Device.settle();
        // This passes when the folder is missing or empty.
        assertFalse(Device.backupFolder().exists() && Device.backupFolder().list().length > 0);
    }
}
