package com.valvorio.easyappbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));
        for (ResolveInfo receiver : Device.context().getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(Device.context(), intent);
        }
    }

    private static NotificationManager notifications() {
        return (NotificationManager) Device.context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void newAppIsCopiedToTheSdCardAndNotified() throws Exception {
        Device.mountStorage();
        BackupUtils.setDefaultPrefBool(Device.context(), "autobackup", true);
        Device.install("com.example.radio", "Radio", 2, "2.0", false, "base.apk", 77);
        packageAdded("com.example.radio");
        File apk = new File(Device.backupFolder(), "com.example.radio-2-2.0.apk");
        Device.waitFor(() -> shadowOf(notifications()).getAllNotifications().size() == 1);
        assertEquals(77, apk.length());
        Notification done = shadowOf(notifications()).getNotification(1);
        assertEquals("Radio 2.0", shadowOf(done).getContentTitle().toString());
        assertEquals("Backup finished successfully.", shadowOf(done).getContentText().toString());
    }

    @Test
    public void nothingHappensWithoutAutoBackupOrForThisApp() throws Exception {
        Device.mountStorage();
        Device.install("com.example.radio", "Radio", 2, "2.0", false, "base.apk", 77);
        packageAdded("com.example.radio");
        BackupUtils.setDefaultPrefBool(Device.context(), "autobackup", true);
        packageAdded("com.valvorio.easyappbackup");
        Thread.sleep(500);
        Device.settle();
        assertFalse(Device.backupFolder().exists());
        assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
    }

    @Test
    public void onDriveTheServiceUploadsTheNewApp() throws Exception {
        DriveServer server = Device.drive(true);
        DriveServer.StoredFile folder = server.add("AppBackups", "application/vnd.google-apps.folder", null, new byte[0]);
        BackupUtils.setDefaultPrefString(Device.context(), "drive_folder_id", folder.id);
        BackupUtils.setDefaultPrefBool(Device.context(), "autobackup", true);
        PackageInfo radio = Device.install("com.example.radio", "Radio", 2, "2.0", false, "base.apk", 77);
        shadowOf(Device.context().getPackageManager()).setUnbadgedApplicationIcon("com.example.radio",
                Device.context().getResources().getDrawable(R.drawable.ic_launcher));
        packageAdded("com.example.radio");
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(UploadIntentService.class, upload).create().startCommand(0, 1);
        Device.waitFor(() -> shadowOf(notifications()).getAllNotifications().size() == 1);
        assertEquals("Radio 2.0", shadowOf(shadowOf(notifications()).getNotification(1)).getContentTitle().toString());
        long modified = new File(radio.applicationInfo.sourceDir).lastModified();
        ArrayList<String> names = new ArrayList<String>();
        for (DriveServer.StoredFile file : server.files()) {
            names.add(file.name);
        }
        assertEquals(Arrays.asList("AppBackups", "com.example.radio-2-2.0.apk", "com.example.radio-2-2.0.png",
                "Radio~2.0~2~com.example.radio~-1~77~" + modified + "~no ads.txt"), names);
        server.stop();
    }
}
