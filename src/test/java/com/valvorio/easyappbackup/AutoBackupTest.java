package com.valvorio.easyappbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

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
}
