/*
 * Runs the Drive archive screen against the DriveServer. openArchive signs in through
 * Device.drive, uploads backups for three apps into an AppBackups folder, installs Clock and
 * follows the main screen's Archived tab into EasyAppRestoreDriveActivity. Rows are found by name
 * through Device. Each test then reads the server's files or the app's file storage to check the
 * listing, icon loading, downloads for install and send, and deletion. The server is created in
 * openArchive and stopped after each test, so every test has to call openArchive first.
 */
package com.valvorio.easyappbackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.DriveServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class DriveArchiveTest {

    private static final String APK = "application/vnd.android.package-archive";

    private DriveServer server;
    private Activity activity;
    private ListView list;
    /**
     * 600000 bytes filled from a Random seeded with 1, so a downloaded copy can be compared byte
     * for byte; the same size is written into the Old App info name.
     */
    private byte[] oldApk = new byte[600000];
    private byte[] icon;

    @After
    public void stopServer() {
        server.stop();
    }

    /** Puts backups on the server, then opens the archive tab from the main screen. */
    private void openArchive() throws Exception {
        server = Device.drive(true);
        DriveServer.StoredFile folder = server.add("AppBackups", "application/vnd.google-apps.folder", null, new byte[0]);
        new Random(1).nextBytes(oldApk);
        icon = Files.readAllBytes(new File("src/main/res/drawable/phone.png").toPath());
        server.add("com.example.old-5-2.1.apk", APK, folder.id, oldApk);
        server.add("com.example.old-5-2.1.png", "image/png", folder.id, icon);
        // Each info file's name holds the row's fields split by ~ and its content is empty, so
        // rows come from the names alone.
        server.add("Old App~2.1~5~com.example.old~-1~600000~1700000000000~AdMob.txt", "text/plain", folder.id, new byte[0]);
        // Clock has no png, and Vault below has no apk, which gives Vault the shorter menu of a
        // data backup.
        server.add("com.example.clock-3-3.0-sys.apk", APK, folder.id, new byte[10]);
        server.add("Clock~3.0~3~com.example.clock~-2743263~10~1700000000000~no ads.txt", "text/plain", folder.id, new byte[0]);
        server.add("com.example.vault-8-0.8.png", "image/png", folder.id, icon);
        server.add("Vault~0.8~8~com.example.vault~-1~10~1700000000000~no ads.txt", "text/plain", folder.id, new byte[0]);
        // Only Clock is installed, so only its row reads installed.
        Device.install("com.example.clock", "Clock", 3, "3.0", true, "base.apk", 10);

        Activity main = Device.launch();
        Device.tapText(main, "Archived");
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        // With Drive connected, the Archived tab opens the Drive screen rather than the local one.
        assertEquals(EasyAppRestoreDriveActivity.class.getName(), opened.intent.getComponent().getClassName());
        activity = Device.start(EasyAppRestoreDriveActivity.class, opened.intent).get();
        list = (ListView) activity.findViewById(R.id.app_check_list);
    }

    private int position(String name) {
        return Device.position(list, (RestoreAppList.AppInfo app) -> app.name, name);
    }

    private RestoreAppList.AppInfo row(String name) {
        int position = position(name);
        return position < 0 ? null : (RestoreAppList.AppInfo) list.getItemAtPosition(position);
    }

    private Intent rowMenu(String name, int item) throws Exception {
        return Device.rowMenu(activity, list, position(name), item);
    }

    @Test
    public void listsBackupsFromInfoNamesAndLoadsIconsOnRequest() throws Exception {
        openArchive();
        assertEquals(3, list.getCount());
        RestoreAppList.AppInfo old = row("Old App");
        assertEquals("2.1", old.version);
        assertEquals("AdMob", old.adsInfo);
        assertEquals("", old.installInfo);
        assertEquals("com.example.old-5-2.1", old.fileName);
        assertEquals(Color.WHITE, old.color);
        RestoreAppList.AppInfo clock = row("Clock");
        assertEquals("installed", clock.installInfo);
        assertEquals("com.example.clock-3-3.0-sys", clock.fileName);
        // Icons aren't fetched by default, so each row shows the default icon resource.
        assertEquals(R.drawable.default_app_icon, shadowOf(old.icon).getCreatedFromResId());

        BackupUtils.setDefaultPrefBool(activity, "load_icons", true);
        activity.findViewById(R.id.menu_button).performClick();
        activity.findViewById(R.id.refresh).performClick();
        Device.settle();
        assertNotEquals(R.drawable.default_app_icon, shadowOf(row("Old App").icon).getCreatedFromResId());
        File[] cached = activity.getDir("easyappbackuptmp", Context.MODE_PRIVATE).listFiles();
        // Two icons are on the server, Old App's and Vault's. Both hold the same bytes, so
        // comparing the first listed file does not depend on the order listFiles returns.
        assertEquals(2, cached.length);
        assertArrayEquals(icon, Files.readAllBytes(cached[0].toPath()));
    }

    @Test
    public void installAndSendDownloadTheApk() throws Exception {
        openArchive();
        Device.tapRow(list, position("Old App"));
        Device.tapDialogItem(0);
        ShadowActivity.IntentForResult install = shadowOf(activity).getNextStartedActivityForResult();
        // Install first downloads the apk into the app's files dir and then starts the installer
        // on that local file with request code 3.
        File downloaded = activity.getFileStreamPath("com.example.old-5-2.1.apk");
        assertArrayEquals(oldApk, Files.readAllBytes(downloaded.toPath()));
        assertEquals(3, install.requestCode);
        assertEquals(Uri.parse("file://" + downloaded), install.intent.getData());
        assertEquals(APK, install.intent.getType());

        // The copy is deleted so that send has to download it again rather than reuse it.
        downloaded.delete();
        Intent send = rowMenu("Old App", 3).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("file://" + downloaded), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(oldApk, Files.readAllBytes(downloaded.toPath()));

        // Two backups of one package: the tapped row is the one installed.
        String folder = Device.stored(server, "AppBackups").id;
        server.add("com.example.old-6-2.2.apk", APK, folder, new byte[7]);
        server.add("Old App~2.2~6~com.example.old~-1~7~1700000000000~AdMob.txt", "text/plain", folder, new byte[0]);
        activity.findViewById(R.id.menu_button).performClick();
        activity.findViewById(R.id.refresh).performClick();
        Device.settle();
        // This assumes the two Old App rows sit next to each other. The expected name is read from
        // the tapped row, so the check holds whichever version comes first.
        int later = position("Old App") + 1;
        Device.tapRow(list, later);
        Device.tapDialogItem(0);
        String name = ((RestoreAppList.AppInfo) list.getItemAtPosition(later)).fileName + ".apk";
        assertEquals(Uri.parse("file://" + activity.getFileStreamPath(name)),
                shadowOf(activity).getNextStartedActivityForResult().intent.getData());
    }

    @Test
    public void menusOpenStoreShareAndDeleteEveryFileOfABackup() throws Exception {
        openArchive();
        assertEquals("market://details?id=com.example.old", rowMenu("Old App", 1).getDataString());
        Intent share = rowMenu("Old App", 4).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.old",
                share.getStringExtra(Intent.EXTRA_TEXT));
        rowMenu("Old App", 2);
        assertEquals("Delete the backup of Old App?", Device.latestMessage());
        Device.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Deleting an apk backup removes its apk, png and info file from the server.
        assertNull(Device.stored(server, "com.example.old-5-2.1.apk"));
        assertNull(Device.stored(server, "com.example.old-5-2.1.png"));
        assertNull(Device.stored(server, "Old App~2.1~5~com.example.old~-1~600000~1700000000000~AdMob.txt"));
        assertNull(row("Old App"));

        rowMenu("Clock", 2);
        Device.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Clock's backup has no png; deleting it still removes the files it does have.
        assertNull(Device.stored(server, "com.example.clock-3-3.0-sys.apk"));
        assertNull(Device.stored(server, "Clock~3.0~3~com.example.clock~-2743263~10~1700000000000~no ads.txt"));

        assertEquals("market://details?id=com.example.vault", rowMenu("Vault", 0).getDataString());
        // For Vault, item 1 of the shorter menu deletes; only its png and info file existed.
        rowMenu("Vault", 1);
        Device.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertNull(Device.stored(server, "com.example.vault-8-0.8.png"));
        assertNull(row("Vault"));
    }
}
