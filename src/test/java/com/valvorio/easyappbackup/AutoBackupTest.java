/*
 * Checks the automatic backup that a package-added broadcast triggers. packageAdded calls the
 * manifest's receivers directly, and the backup then runs on a thread of its own. The tests
 * therefore poll with Device.waitFor for the notification with id 1 or for files on the Drive
 * server. One test copies apks and data-app icons to external storage. Another shows that nothing
 * is written or notified when the preference is off, when the package is the app's own, or when
 * storage is unmounted. The last one drives UploadIntentService by hand to upload backups to
 * Drive.
 */
package com.valvorio.easyappbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import standin.DriveServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AutoBackupTest {

    /**
     * Delivers the system's broadcast to the receivers that the manifest declares for it, as the
     * host does (Robolectric's own delivery drops the filters' data schemes).
     */
    static void packageAdded(String pkg) throws Exception {
        // Receivers are created by reflection through their no-argument constructor and called on
        // the test thread, so whatever they start has to be waited for by the caller.
        Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));
        for (ResolveInfo receiver : Device.context().getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(Device.context(), intent);
        }
    }

    private static NotificationManager notifications() {
        return (NotificationManager) Device.context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The title of the notification that the backups post under id 1, or "null". */
    private static String notifiedTitle() {
        // String.valueOf lets a null content title compare through equals inside waitFor.
        return String.valueOf(shadowOf(shadowOf(notifications()).getNotification(1)).getContentTitle());
    }

    @Test
    public void newAppIsCopiedToTheSdCardAndNotified() throws Exception {
        Device.mountStorage();
        BackupUtils.setDefaultPrefBool(Device.context(), "autobackup", true);
        Device.install("com.example.radio", "Radio", 2, "2.0", false, "base.apk", 77);
        packageAdded("com.example.radio");
        File apk = new File(Device.backupFolder(), "com.example.radio-2-2.0.apk");
        // The copy runs on its own thread, so the test waits for the one notification before it
        // checks the copied file's 77 bytes.
        Device.waitFor(() -> shadowOf(notifications()).getAllNotifications().size() == 1);
        assertEquals(77, apk.length());
        Notification done = shadowOf(notifications()).getNotification(1);
        assertEquals("Radio 2.0", shadowOf(done).getContentTitle().toString());
        assertEquals("Backup finished successfully.", shadowOf(done).getContentText().toString());

        // An app whose source is no apk gets a folder with its icon, though that icon is adaptive.
        Device.install("com.example.vault", "Vault", 8, "0.8", false, "pkg.zip", 10);
        // A pkg.zip source makes this a data app: its backup is a folder holding the icon png
        // rather than a copy of the apk.
        packageAdded("com.example.vault");
        File icon = new File(Device.backupFolder(), "com.example.vault-8-0.8/com.example.vault-8-0.8.png");
        Device.waitFor(() -> "Vault 0.8".equals(notifiedTitle()));
        assertTrue(icon.length() > 0);
    }

    @Test
    public void nothingHappensWithoutAutoBackupOrStorageOrForThisApp() throws Exception {
        Device.mountStorage();
        Device.install("com.example.radio", "Radio", 2, "2.0", false, "base.apk", 77);
        // The first broadcast arrives before autobackup is on, the second is for this app itself,
        // and the third comes with storage unmounted; none of them may create the folder or post
        // anything.
        packageAdded("com.example.radio");
        BackupUtils.setDefaultPrefBool(Device.context(), "autobackup", true);
        packageAdded("com.valvorio.easyappbackup");
        // Without storage nothing is backed up, so nothing is said to be.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        packageAdded("com.example.radio");
        // settle does not count work on threads of its own, so the sleep gives such work time to
        // show up before the absence checks.
        Thread.sleep(500);
        Device.settle();
        assertFalse(Device.backupFolder().exists());
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void onDriveTheServiceUploadsTheNewApp() throws Exception {
        DriveServer server = Device.drive(true);
        // The server starts with only the target folder, whose id the app reads from
        // drive_folder_id, so the files counted later are the uploads plus this folder.
        DriveServer.StoredFile folder = server.add("AppBackups", "application/vnd.google-apps.folder", null, new byte[0]);
        BackupUtils.setDefaultPrefString(Device.context(), "drive_folder_id", folder.id);
        BackupUtils.setDefaultPrefBool(Device.context(), "autobackup", true);
        PackageInfo clock = Device.install("com.example.clock", "Clock", 3, "3.0", true, "base.apk", 10);
        PackageInfo radio = Device.install("com.example.radio", "Radio", 2, "2.0", false, "base.apk", 77);
        shadowOf(Device.context().getPackageManager()).setUnbadgedApplicationIcon("com.example.clock",
                Device.context().getResources().getDrawable(R.drawable.ic_launcher));
        // A system app, then a user app with an adaptive icon, in one lifetime of the service.
        packageAdded("com.example.clock");
        // The receiver only asks for the service to start. Robolectric records that intent, and
        // the test builds the service from it and runs onStartCommand itself with start id 1.
        ServiceController<UploadIntentService> service = Robolectric.buildService(UploadIntentService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        packageAdded("com.example.radio");
        // The same controller takes the second intent with start id 2, so both uploads happen in
        // one lifetime of the service.
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        // Seven files: the folder plus an apk, a png and an info text for each of the two apps;
        // the text's name carries, among its ~-separated fields, the size given to install and the
        // source file's modification time.
        Device.waitFor(() -> server.files().size() == 7);
        Device.waitFor(() -> "Radio 2.0".equals(notifiedTitle()));
        ArrayList<String> names = new ArrayList<String>();
        for (DriveServer.StoredFile file : server.files()) {
            names.add(file.name);
        }
        // The list is compared in order: Clock's three files come before Radio's, and each app's
        // files go apk, then png, then info text.
        assertEquals(Arrays.asList("AppBackups", "com.example.clock-3-3.0-sys.apk", "com.example.clock-3-3.0-sys.png",
                "Clock~3.0~3~com.example.clock~-2744031~10~" + new File(clock.applicationInfo.sourceDir).lastModified()
                + "~no ads.txt", "com.example.radio-2-2.0.apk", "com.example.radio-2-2.0.png",
                "Radio~2.0~2~com.example.radio~-1~77~" + new File(radio.applicationInfo.sourceDir).lastModified()
                + "~no ads.txt"), names);

        // An icon that can't be saved leaves the backup without its info file: that is no success.
        Device.install("com.example.tuner", "Tuner", 1, "1.0", false, "base.apk", 5);
        File taken = new File(Device.context().getDir("easyappbackuptmp", Context.MODE_PRIVATE), "com.example.tuner-1-1.0.png");
        // A directory at the icon's temp path keeps the png from being written there. The service
        // then posts the generic Auto backup title instead of the app's name and version.
        new File(taken, "in-use").mkdirs();
        packageAdded("com.example.tuner");
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 3);
        Device.waitFor(() -> "Auto backup".equals(notifiedTitle()));
        server.stop();
    }
}
