/*
 * Calls DriveService's query helpers directly, with a credential for the device account, to check
 * the filters the backup lists depend on. One query finds the backup folder by name among root
 * folders. Another lists only apk and text files inside that folder, leaving out the png and the
 * apk stored in root. A credential for an account not on the device shows that failed calls return
 * null.
 */
package com.valvorio.easyappbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DriveServer;

import java.util.ArrayList;
import java.util.List;

/** The Drive queries that the lists rest on, through the real client and the project's JSON factory. */
@RunWith(RobolectricTestRunner.class)
public class DriveServiceTest {

    private DriveServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Keeps the order the server returned, so the list assertions also check ordering.
     */
    private static List<String> names(List<File> files) {
        List<String> names = new ArrayList<String>();
        for (File file : files) {
            names.add(file.getName());
        }
        return names;
    }

    @Test
    public void backupListingsKeepToTheFolderAndTheBackupTypes() throws Exception {
        server = Device.drive(true);
        DriveServer.StoredFile folder = server.add("AppBackups", "application/vnd.google-apps.folder", null, new byte[0]);
        // A second root folder that only the name clause keeps out of the folder query.
        server.add("Other", "application/vnd.google-apps.folder", null, new byte[0]);
        server.add("a-1-1.apk", "application/vnd.android.package-archive", folder.id, new byte[1]);
        server.add("a-1-1.png", "image/png", folder.id, new byte[1]);
        server.add("A~1~1~a~-1~1~1~no ads.txt", "text/plain", folder.id, new byte[0]);
        // It has the apk type but no parent folder, so only the "in parents" clause excludes it.
        server.add("b-1-1.apk", "application/vnd.android.package-archive", null, new byte[1]);
        DriveService helper = new DriveService();
        Drive drive = helper.buildDriveService(helper.getCredential(Device.context(), Device.ACCOUNT));

        assertEquals(List.of("AppBackups"), names(helper.listDriveFiles(drive, "'root' in parents and "
                + "mimeType='application/vnd.google-apps.folder' and trashed=false and name = 'AppBackups'")));
        assertEquals(List.of("a-1-1.apk", "A~1~1~a~-1~1~1~no ads.txt"), names(helper.listDriveFiles(drive,
                "'" + folder.id + "' in parents and (mimeType='application/vnd.android.package-archive' or "
                + "mimeType='text/plain') and trashed=false")));
        // Fetches by id; the png was the fourth file added and is expected under f4.
        assertEquals("a-1-1.png", helper.getDriveFile(drive, "f4").getName());

        // An account that is not on the device gets no token: the calls fail, which the lists tell
        // from an empty folder.
        Drive refused = helper.buildDriveService(helper.getCredential(Device.context(), "nobody@example.com"));
        // A failure yields null rather than an empty list, which is how callers tell it from an
        // empty folder.
        assertNull(helper.listDriveFiles(refused, null));
        assertNull(helper.createDriveFile(refused, "x", null, folder.id, "text/plain", null));
    }
}
