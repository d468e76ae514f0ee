/*
 * Drives the local-storage archive screen end to end under Robolectric. openArchive fills the
 * backup folder with three built apks and one data folder, launches the main screen and follows
 * its Archived tab into EasyAppRestoreActivity. It keeps the controller, activity and list in
 * fields that each test then reads. The position, row and rowMenu helpers find rows by app name
 * through Device, so every test must call openArchive first. The tests check how rows are derived
 * from file names and contents, what each row menu item starts or deletes, and what the side menu
 * does.
 */
package com.valvorio.easyappbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {

    /**
     * Kept so a test can pause and resume the restore screen around a result it delivers by hand.
     */
    private ActivityController<EasyAppRestoreActivity> archive;
    private Activity activity;
    private ListView list;
    private File folder;

    /** Fills the backup folder, then opens the archive tab from the main screen. */
    private void openArchive() throws Exception {
        Device.mountStorage();
        folder = Device.backupFolder();
        folder.mkdirs();
        // Notes is installed at the same version as its apk below, which makes its row read
        // installed; no other archived package is installed here.
        Device.install("com.example.notes", "Notes", 12, "1.2", false, "base.apk", 10);
        Device.buildApk(new File(folder, "com.example.notes-12-1.2.apk"), "com.example.notes", 12, "1.2", "Notes", "com.example.notes.Main");
        // The activity named here is what makes the row's adsInfo read AdMob in
        // listsApksAndDataFolders.
        Device.buildApk(new File(folder, "com.example.old-5-2.1.apk"), "com.example.old", 5, "2.1", "Old App", "com.google.ads.AdActivity");
        // The -sys suffix in the file name marks a system app backup, which
        // listsApksAndDataFolders expects to show in a red name colour.
        Device.buildApk(new File(folder, "com.example.clock-3-3.0-sys.apk"), "com.example.clock", 3, "3.0", "Clock", "com.example.clock.Main");
        // A folder named package-versionCode-versionName with a png and a ~-separated info text is
        // a backup that holds no apk; its row is built from the text, so its size reads 1 from the
        // text's sixth field.
        File vault = new File(folder, "com.example.vault-8-0.8");
        vault.mkdirs();
        Files.copy(new File("src/main/res/drawable/phone.png").toPath(), new File(vault, "com.example.vault-8-0.8.png").toPath());
        Files.write(new File(vault, "com.example.vault-8-0.8.txt").toPath(),
                "Vault~0.8~8~com.example.vault~-1~1~1700000000000~no ads".getBytes());

        Activity main = Device.launch();
        // Closes with its positive button the dialog that the main screen has open after launch,
        // before the tab can be tapped.
        Device.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        Device.tapText(main, "Archived");
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        // Request code 2 marks the archive request; the same intent is then used to start the
        // screen, because Robolectric only records started activities and never runs them.
        assertEquals(2, opened.requestCode);
        archive = Device.start(EasyAppRestoreActivity.class, opened.intent);
        activity = archive.get();
        list = (ListView) activity.findViewById(R.id.app_check_list);
    }

    private int position(String name) {
        return Device.position(list, (RestoreHelper.AppEntry entry) -> entry.appName, name);
    }

    private RestoreHelper.AppEntry row(String name) {
        int position = position(name);
        // A missing name gives null rather than an exception, which lets tests assert that a row
        // is gone.
        return position < 0 ? null : (RestoreHelper.AppEntry) list.getItemAtPosition(position);
    }

    private Intent rowMenu(String name, int item) throws Exception {
        return Device.rowMenu(activity, list, position(name), item);
    }

    @Test
    public void listsApksAndDataFolders() throws Exception {
        openArchive();
        // Three apks plus the Vault folder give four rows.
        assertEquals(4, list.getCount());
        RestoreHelper.AppEntry old = row("Old App");
        assertEquals("2.1", old.version);
        assertEquals("AdMob", old.adsInfo);
        assertEquals("", old.installInfo);
        assertEquals("installed", row("Notes").installInfo);
        assertEquals(Color.parseColor("#D62121"), row("Clock").nameColor);
        RestoreHelper.AppEntry vault = row("Vault");
        assertEquals("com.example.vault", vault.packageName);
        assertEquals(1, vault.size);
        assertEquals("no ads", vault.adsInfo);
        assertEquals(Color.WHITE, vault.nameColor);
    }

    @Test
    public void apkMenuInstallsSendsSharesAndDeletes() throws Exception {
        openArchive();
        Device.tapRow(list, position("Old App"));
        Device.tapDialogItem(0);
        // In the apk menu, item 0 installs, 1 opens the store, 2 deletes, 3 sends and 4 shares, as
        // the calls below show; install runs for result with code 3 and points at the archived
        // file itself.
        ShadowActivity.IntentForResult install = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, install.requestCode);
        assertEquals("application/vnd.android.package-archive", install.intent.getType());
        assertEquals(Uri.fromFile(new File(folder, "com.example.old-5-2.1.apk")), install.intent.getData());
        // The package is installed while the screen is paused and the result is delivered before
        // resume, so the row must read installed after resume without a manual refresh.
        archive.pause();
        Device.install("com.example.old", "Old App", 5, "2.1", false, "base.apk", 10);
        shadowOf(activity).receiveResult(install.intent, Activity.RESULT_OK, null);
        archive.resume();
        assertEquals("installed", row("Old App").installInfo);

        assertEquals("market://details?id=com.example.old", rowMenu("Old App", 1).getDataString());
        // Send and share both come back wrapped in a chooser, so the real intent is read from
        // EXTRA_INTENT.
        Intent send = rowMenu("Old App", 3).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("file://" + new File(folder, "com.example.old-5-2.1.apk")),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        Intent share = rowMenu("Old App", 4).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.old",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Delete only asks first; the file stays until the positive button is tapped.
        rowMenu("Old App", 2);
        assertEquals("Delete the backup of Old App?", Device.latestMessage());
        Device.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(folder, "com.example.old-5-2.1.apk").exists());
        assertEquals(null, row("Old App"));
        assertEquals(3, list.getCount());

        // An archive whose icon is no bitmap has its menu too.
        Device.buildApk(new File(folder, "com.example.radio-1-1.0.apk"), "com.example.radio", 1, "1.0", "Radio",
                "com.example.radio.Main", false);
        activity.findViewById(R.id.menu_button).performClick();
        // Refresh rescans the folder in the background, so settle is needed before the new row can
        // be found.
        activity.findViewById(R.id.refresh).performClick();
        Device.settle();
        assertEquals("market://details?id=com.example.radio", rowMenu("Radio", 1).getDataString());
    }

    @Test
    public void folderMenuOpensStoreSharesAndDeletes() throws Exception {
        openArchive();
        // A folder row's menu is shorter: item 0 opens the store, 1 deletes and 2 shares.
        assertEquals("market://details?id=com.example.vault", rowMenu("Vault", 0).getDataString());
        Intent share = rowMenu("Vault", 2).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.vault",
                share.getStringExtra(Intent.EXTRA_TEXT));
        rowMenu("Vault", 1);
        Device.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Deleting a folder backup removes the whole folder, with its png and info text.
        assertFalse(new File(folder, "com.example.vault-8-0.8").exists());
        assertEquals(null, row("Vault"));
    }

    @Test
    public void sideMenuSortsRefreshesAndLeaves() throws Exception {
        openArchive();
        activity.findViewById(R.id.menu_button).performClick();
        activity.findViewById(R.id.menu_sort_by).performClick();
        // Sort option 2 is asserted to put Vault, the only folder row, at the top.
        Device.tapDialogItem(2);
        assertEquals("Vault", ((RestoreHelper.AppEntry) list.getItemAtPosition(0)).appName);

        Device.buildApk(new File(folder, "com.example.radio-1-1.0.apk"), "com.example.radio", 1, "1.0", "Radio", "com.example.radio.Main");
        activity.findViewById(R.id.menu_button).performClick();
        activity.findViewById(R.id.refresh).performClick();
        Device.settle();
        assertTrue(row("Radio") != null);

        activity.findViewById(R.id.menu_button).performClick();
        activity.findViewById(R.id.settings).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PrefsActivity.class.getName(), settings.intent.getComponent().getClassName());
        // Settings opens PrefsActivity for result with request code 1.
        assertEquals(1, settings.requestCode);

        activity.findViewById(R.id.menu_button).performClick();
        activity.findViewById(R.id.menu_share).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.valvorio.easyappbackup",
                share.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.menu_button).performClick();
        activity.findViewById(R.id.view_apps).performClick();
        // View apps goes back to the main screen by finishing this one.
        assertTrue(activity.isFinishing());
    }
}
