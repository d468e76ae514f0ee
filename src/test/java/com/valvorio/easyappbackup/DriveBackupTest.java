/*
 * Runs the Google Drive backup flow end to end through the main screen. Each test starts a server
 * with Device.drive, seeds files, installs packages, launches the activity and reads list rows as
 * DriveBackupManager.AppInfo. backUp taps a row and picks the dialog's first item. Assertions then
 * read Device.latestMessage, the files the server holds and the stored preferences. Every test
 * assigns server, and stopServer stops it after each test.
 */
package com.valvorio.easyappbackup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DriveServer;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DriveBackupTest {

    /**
     * The MIME type the apk backups carry; the first test seeds a backup of this type so the Notes
     * row reads as already backed up.
     */
    private static final String APK = "application/vnd.android.package-archive";

    private DriveServer server;
    private Activity activity;
    private ListView list;

    @After
    public void stopServer() {
        // Runs after every test even when an assertion failed, so each test gets a server of its
        // own.
        server.stop();
    }

    /**
     * Each call starts a fresh main activity and re-reads its list, so activity and list always
     * point at the newest screen; the first test relaunches to make the app look the folder up
     * again.
     */
    private void launch() throws Exception {
        activity = Device.launch();
        list = (ListView) activity.findViewById(R.id.app_check_list);
    }

    /**
     * Resolves the row through position, so it only works for an app whose label is in the list.
     */
    private DriveBackupManager.AppInfo row(String name) {
        return (DriveBackupManager.AppInfo) list.getItemAtPosition(position(name));
    }

    private int position(String name) {
        return Device.position(list, (DriveBackupManager.AppInfo app) -> app.name, name);
    }

    /**
     * Item 0 of the row dialog is the backup action; its outcome is read afterwards from the
     * latest dialog message.
     */
    private void backUp(String name) throws Exception {
        Device.tapRow(list, position(name));
        Device.tapDialogItem(0);
    }

    @Test
    public void mainScreenFindsOrCreatesTheFolderAndShowsStatuses() throws Exception {
        server = Device.drive(true);
        DriveServer.StoredFile folder = server.add("AppBackups", "application/vnd.google-apps.folder", null, new byte[0]);
        server.add("com.example.notes-12-1.2.apk", APK, folder.id, new byte[1000]);
        Device.install("com.example.notes", "Notes", 12, "1.2", false, "base.apk", 10);
        Device.install("com.example.maps", "Maps", 5, "5.0", false, "base.apk", 10);
        launch();
        // The folder found on launch has its id saved under drive_folder_id, so later backups skip
        // the lookup.
        assertEquals(folder.id, BackupUtils.getDefaultPrefString(activity, "drive_folder_id", null));
        // Notes has a file named package-versionCode-versionName.apk in the folder, here
        // com.example.notes-12-1.2.apk, so it is marked backed up; Maps has none.
        assertEquals(R.drawable.backupok, shadowOf(row("Notes").statusIcon).getCreatedFromResId());
        assertEquals(R.drawable.notbackedup, shadowOf(row("Maps").statusIcon).getCreatedFromResId());
        assertEquals("Google Drive", ((TextView) activity.findViewById(R.id.locationTextView)).getText().toString());
        assertEquals("15.0 GB / 15.0 GB", ((TextView) activity.findViewById(R.id.freeSpace)).getText().toString());

        // A name with a quote is created beside the other root folder, then found again.
        BackupUtils.removeDefaultPrefKeys(activity, new String[] { "drive_folder_id" });
        // With the saved id cleared and a new drive_dir, launch must search by name, and a name
        // containing a quote must still make a valid query.
        BackupUtils.setDefaultPrefString(activity, "drive_dir", "Mia's apps");
        launch();
        DriveServer.StoredFile created = Device.stored(server, "Mia's apps");
        assertEquals("application/vnd.google-apps.folder", created.mimeType);
        assertEquals(created.id, BackupUtils.getDefaultPrefString(activity, "drive_folder_id", null));
        // Clearing the id again forces a second lookup by name, which must find the folder it
        // created rather than make another.
        BackupUtils.removeDefaultPrefKeys(activity, new String[] { "drive_folder_id" });
        launch();
        assertEquals(created.id, BackupUtils.getDefaultPrefString(activity, "drive_folder_id", null));
        // The two seeded files plus the one created folder: a second folder would make this 4.
        assertEquals(3, server.files().size());
    }

    @Test
    public void backUpOneAppUploadsApkIconAndInfo() throws Exception {
        server = Device.drive(true);
        // The size 600000 reappears later as a field of the info file's name.
        Device.install("com.example.notes", "Notes", 12, "1.2", false, "base.apk", 600000);
        // Keeps the Maps apk path so it can be deleted after launch while the Maps row still
        // exists.
        File gone = new File(Device.install("com.example.maps", "Maps", 5, "5.0", false, "base.apk", 10)
                .applicationInfo.sourceDir);
        launch();
        // An apk that can't be uploaded is a failure, and leaves no icon or info on Drive.
        gone.delete();
        backUp("Maps");
        assertEquals("Could not connect to Google Drive. Please try again.", Device.latestMessage());
        // Only the backup folder made on launch is stored: the failed upload left no icon or info
        // file behind.
        assertEquals(1, server.files().size());
        backUp("Notes");
        assertEquals("Notes 1.2 successfully saved to Google Drive.", Device.latestMessage());
        String folder = BackupUtils.getDefaultPrefString(activity, "drive_folder_id", null);
        // The apk is stored under package-12-1.2.apk with the installed file's exact bytes and the
        // backup folder as its first parent.
        DriveServer.StoredFile apk = Device.stored(server, "com.example.notes-12-1.2.apk");
        assertArrayEquals(Files.readAllBytes(new File(row("Notes").filePath).toPath()), apk.bytes);
        assertEquals(folder, apk.parents.get(0));
        assertNotNull(Device.stored(server, "com.example.notes-12-1.2.png"));
        DriveBackupManager.AppInfo notes = row("Notes");
        // The info file name joins label, version name, version code, package, -1, size, modified
        // time and "no ads" with tildes, then adds .txt.
        assertNotNull(Device.stored(server, "Notes~1.2~12~com.example.notes~-1~600000~" + notes.modified + "~no ads.txt"));
        assertEquals(R.drawable.backupok, shadowOf(notes.statusIcon).getCreatedFromResId());

        // A second backup of the same version is refused because its apk name is already in the
        // folder.
        backUp("Notes");
        assertEquals("A backup of Notes 1.2 already exists on Google Drive.", Device.latestMessage());

        // With drive_connected false, the backup reports a connection failure whatever Drive
        // holds.
        BackupUtils.setDefaultPrefBool(activity, "drive_connected", false);
        backUp("Notes");
        assertEquals("Could not connect to Google Drive. Please try again.", Device.latestMessage());
    }

    @Test
    public void systemAndDataAppsGetTheirOwnNames() throws Exception {
        server = Device.drive(true);
        // system_apps must be on before launch, or Clock, installed as a system app, would have no
        // row.
        BackupUtils.setDefaultPrefBool(Device.context(), "system_apps", true);
        Device.install("com.example.clock", "Clock", 3, "3.0", true, "base.apk", 10);
        Device.install("com.example.vault", "Vault", 8, "0.8", false, "pkg.zip", 10);
        launch();
        backUp("Clock");
        // System apps get a -sys suffix before the extension on both the apk and the icon.
        assertNotNull(Device.stored(server, "com.example.clock-3-3.0-sys.apk"));
        assertNotNull(Device.stored(server, "com.example.clock-3-3.0-sys.png"));
        // Vault's source file is pkg.zip, not an apk, so only its icon is uploaded and the
        // protected-app text is shown.
        backUp("Vault");
        assertNull(Device.stored(server, "com.example.vault-8-0.8.apk"));
        assertNotNull(Device.stored(server, "com.example.vault-8-0.8.png"));
        assertEquals(activity.getString(R.string.protected_app_text), Device.latestMessage());
    }

    @Test
    public void backUpAllCountsSuccessesAndFailures() throws Exception {
        server = Device.drive(true);
        Device.install("com.example.notes", "Notes", 12, "1.2", false, "base.apk", 10);
        File gone = new File(Device.install("com.example.maps", "Maps", 5, "5.0", false, "base.apk", 10)
                .applicationInfo.sourceDir);
        launch();
        gone.delete();
        // imagesbutton2 backs up every row; settle lets the uploads finish before the summary is
        // read.
        activity.findViewById(R.id.imagesbutton2).performClick();
        Device.settle();
        // Three rows are counted, the two installed apps and the app's own package, and only Maps
        // fails, because its apk was deleted.
        assertEquals("Successful: 2\nFailed: 1\n", Device.latestMessage());
        assertNotNull(Device.stored(server, "com.example.notes-12-1.2.apk"));
        assertNull(Device.stored(server, "com.example.maps-5-5.0.apk"));
        assertEquals(R.drawable.backupok, shadowOf(row("Notes").statusIcon).getCreatedFromResId());
    }
}
