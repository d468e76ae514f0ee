/*
 * Backs up one installed app, named by the intent's "packageName" extra, to the configured Google
 * Drive folder on a background thread. The service first checks the network, the "drive_connected"
 * flag and the folder id. It then reads the package, lists the folder, and skips the upload when
 * the joined file names already contain a prefix of label, version, package, color and APK size.
 * Otherwise it uploads the APK (when the path ends in ".apk"), a PNG icon and an empty text file
 * whose name carries the backup details. Any failure sets an error flag, and the finally block
 * posts a success or error notification if "autobackup_notify" allows it.
 */
package com.valvorio.easyappbackup;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class UploadIntentService extends IntentService {
    /**
     * These fields are set for each intent in onHandleIntent and read later by uploadBackup and
     * the finally block. IntentService handles one intent at a time on its worker thread.
     */
    private PackageManager packageManager;
    private PackageInfo packageInfo;

    /**
     * systemColor holds a color int written as a string, "-1" for non-system apps. It becomes one
     * field of the info file name.
     */
    private String systemColor="-1", adNetworkName="", systemSuffix="";
    private File apkFile = null;

    public UploadIntentService() {
        super("UploadIntentService");
    }

    /**
     * Only delegates; IntentService queues the intent and later passes it to onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        synchronized(this) {
            // These two flags pick the notification in finally: neither set means success,
            // fileExists alone means nothing is shown, and driveError means the error notice.
            boolean fileExists = false,
                    driveError = false;

            try {
                boolean networkAvailable = BackupUtils.isNetworkAvailable(this);

                boolean driveConnected = BackupUtils.getDefaultPrefBool
                        (this, "drive_connected", false);

                String driveFolderID = BackupUtils.getDefaultPrefString
                        (this, "drive_folder_id", null);

                // A missing network, an unconnected Drive or an unset folder id is treated as an
                // error, so the error notification follows.
                if (networkAvailable && driveConnected && driveFolderID!=null) {
                    String packageName = intent.getExtras().getString("packageName");

                    this.packageManager = getPackageManager();

                    try {
                        // If the package is not found, packageInfo is cleared. The next line then
                        // throws and the run ends as a Drive error.
                        this.packageInfo = packageManager.getPackageInfo(packageName,
                                PackageManager.GET_ACTIVITIES
                                        | PackageManager.GET_RECEIVERS
                                        | PackageManager.GET_SERVICES
                        );
                    } catch (PackageManager.NameNotFoundException ignored) {
                        this.packageInfo = null;
                    }

                    // System and updated-system apps get a "-sys" suffix on the APK name and a red
                    // color value in the info name. Color.parseColor("#D62121") is the negative
                    // int -2744031, written as "-2744031".
                    if ((packageInfo.applicationInfo.flags & (ApplicationInfo.FLAG_UPDATED_SYSTEM_APP |
                            ApplicationInfo.FLAG_SYSTEM)) != 0) {
                        systemSuffix = "-sys";
                        systemColor = String.valueOf(Color.parseColor("#D62121"));
                    } else {
                        systemSuffix = "";
                        systemColor = "-1";
                    }

                    // Get .apk file.
                    if (packageInfo.applicationInfo.publicSourceDir != null){
                        apkFile = new File(packageInfo.applicationInfo.publicSourceDir);
                    } else {
                        apkFile = new File(packageInfo.applicationInfo.sourceDir);
                    }

                    String noAds = getString(R.string.no_ads);

                    // Build info file.
                    adNetworkName = SdCardBackupManager.buildAdTagList(packageInfo.activities,
                            packageInfo.services, packageInfo.receivers);
                    // A null or empty ad list is replaced by the localized no-ads text, so that
                    // field is never blank.
                    if (adNetworkName == null) adNetworkName = noAds;
                    if (adNetworkName != null && adNetworkName.contentEquals("")) adNetworkName = noAds;

                    ArrayList<String> backupFiles = new ArrayList<>();
                    backupFiles.add("some.example.net.com"); // Add a non-existent filename on first pos.

                    // Authorize access to Google Drive account
                    String cred_id = BackupUtils.getPrefsStringOrDefault
                            (this, "drivecred","username","");
                    DriveService driveService = new DriveService();
                    GoogleAccountCredential credential = driveService.getCredential(this, cred_id);
                    Drive drive = driveService.buildDriveService(credential);
                    // Build list of available backups on Drive.
                    String query = "'"+driveFolderID+"' in parents and "
                            +"(mimeType='application/vnd.android.package-archive' or "
                            + "mimeType='application/vnd.google-apps.folder' or "
                            + "mimeType='image/png' or "
                            + "mimeType='text/plain')"
                            + " and trashed=false";
                    List<com.google.api.services.drive.model.File> appFiles =
                            driveService.listDriveFiles(drive, query);
                    // A null listing means the request threw IOException; nothing is uploaded and
                    // the error notice follows.
                    if(appFiles==null) {
                        driveError = true;
                    }
                    else {
                        for (com.google.api.services.drive.model.File appFile : appFiles) {
                            backupFiles.add(appFile.getName());
                        }

                        // Fields are joined by "~" and the name ends in ".txt". For example, label
                        // Notes, version 2.1, code 21, package com.example.notes, color -1, size
                        // 5000 bytes, modified 123456, and the no-ads text give
                        // "Notes~2.1~21~com.example.notes~-1~5000~123456~<no-ads text>.txt".
                        String backupInfoFile = packageInfo.applicationInfo.loadLabel(packageManager).toString()
                                + "~" + packageInfo.versionName
                                + "~" + packageInfo.versionCode
                                + "~" + packageInfo.packageName
                                + "~" + systemColor
                                + "~" + apkFile.length()
                                + "~" + apkFile.lastModified()
                                + "~" + adNetworkName
                                + ".txt";

                        // The prefix leaves out the modified time and the ad list, so any earlier
                        // backup of the same label, version, package, color and size counts as
                        // existing. The test is a substring match on the list's toString, such as
                        // "[some.example.net.com, Notes~2.1~21~...]".
                        String backupInfoPrefix = packageInfo.applicationInfo.loadLabel
                                (packageManager).toString()
                                + "~" + packageInfo.versionName
                                + "~" + packageInfo.versionCode
                                + "~" + packageInfo.packageName
                                + "~" + systemColor
                                + "~" + apkFile.length() + "~";

                        // When the public path does not end in ".apk", no APK is uploaded; only
                        // the icon and the info file are, and the backup name has no system
                        // suffix.
                        if (!packageInfo.applicationInfo.publicSourceDir.endsWith(".apk")) {
                            String backupName = packageInfo.packageName
                                    + "-" + packageInfo.versionCode
                                    + "-" + packageInfo.versionName;
                            String backupNames = backupFiles.toString();
                            if (!backupNames.contains(backupInfoPrefix)) {
                                if (!uploadBackup(drive, driveService, backupName,
                                        driveFolderID, backupInfoFile)) {
                                    driveError = true;
                                }
                            } else {
                                // A backup already exists, so nothing is uploaded; fileExists
                                // suppresses the success notification.
                                driveError = false;
                                fileExists = true;
                                // Backup exists on Drive.
                            }
                        } else { // Normal apk file
                            String backupName = packageInfo.packageName
                                    + "-" + packageInfo.versionCode
                                    + "-" + packageInfo.versionName + systemSuffix;
                            String backupNames = backupFiles.toString();
                            if (!backupNames.contains(backupInfoPrefix)) {
                                com.google.api.services.drive.model.File apkUpload = driveService.createDriveFile(drive,
                                        backupName + ".apk", null, driveFolderID,
                                        "application/vnd.android.package-archive", apkFile.getPath());
                                // A failed APK upload marks an error, but the icon and info file
                                // are still uploaded. A failed icon or info upload is an error too.
                                if (apkUpload == null){
                                    driveError = true;
                                }
                                if (!uploadBackup(drive, driveService, backupName,
                                        driveFolderID, backupInfoFile)) {
                                    driveError = true;
                                }
                            } else {
                                driveError = false;
                                fileExists = true;
                                // Backup exists on Drive.
                            }
                        }
                    }
                    if (backupFiles!=null)
                        backupFiles.clear();
                }
                else {
                    driveError=true;
                }

            } catch (OutOfMemoryError m) {
                // Catching OutOfMemoryError as well turns a failure on a large package into the
                // error notification instead of a crash.
                driveError = true;
            } catch (Exception e){
                driveError = true;
            } finally {
                try{
                    // This branch runs only when no error was recorded, so packageInfo and
                    // packageManager were set earlier in this run.
                    if(!fileExists && !driveError &&
                            BackupUtils.getDefaultPrefBool(this, "autobackup_notify", true)) {
                        NotificationHelper notificationHelper = new NotificationHelper(this);
                        notificationHelper.showNotification(getString(R.string.backup_success),
                            packageInfo.applicationInfo.loadLabel(packageManager).toString()
                                    + " " + packageInfo.versionName,
                            getString(R.string.backup_success), 1);
                    }

                    // The error notice uses the no-connection text whatever caused the failure.
                    if(driveError &&
                            BackupUtils.getDefaultPrefBool(this, "autobackup_notify", true)) {
                        NotificationHelper notificationHelper = new NotificationHelper(this);
                        notificationHelper.showNotification(getString(R.string.auto_backup),
                                getString(R.string.auto_backup), getString(R.string.no_connection), 1);
                    }
                }catch(Exception e){}
            }
        }
    }

    /**
     * Deletes leftover PNGs from the private "easyappbackuptmp" directory, writes the app icon
     * there as fileName.png, uploads it, and then creates an empty text file named infoFileName.
     * Returns false when the icon cannot be written or when either upload returns null.
     */
    private boolean uploadBackup(Drive service, DriveService driveService, String fileName, String driveFolderID, String infoFileName){
        try{
            File dir = this.getDir("easyappbackuptmp", Context.MODE_PRIVATE);
            // If the directory cannot be listed, the outer catch skips the cleanup and the method
            // carries on.
            for(File f:dir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    if(name.endsWith(".png")) return true;
                    return false;}
            }))
            {
                try{
                    f.delete();
                }catch(Exception e){}
            }
        }catch(Exception e){}

        File iconFile = null;
        OutputStream out = null;

        try{
            iconFile = new File(this.getDir("easyappbackuptmp", Context.MODE_PRIVATE), fileName+".png");

            // Icons that are not a BitmapDrawable, such as adaptive icons, give the default icon,
            // as in the app list.
            Bitmap appIcon = BackupUtils.iconBitmap(this, packageInfo.applicationInfo.loadIcon(packageManager));
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so Android ignores the quality value of 100 here.
            appIcon.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[]iconData = stream.toByteArray();

            InputStream in = new ByteArrayInputStream(iconData);
            out = new FileOutputStream(iconFile);

            // Copies the encoded bytes to the temporary file in 1024-byte chunks. The upload then
            // reads them from that path.
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.close();
            in.close();
        } catch( Exception e ) {
            try{ out.close(); }catch(Exception ignored){}
            return false;
        } finally {
            // This block runs even after the icon write failed and the catch returned false, so
            // the uploads are still attempted. A false returned here replaces the pending result.
            // If both uploads succeed, a pending false from the catch still stands.
            try{
                com.google.api.services.drive.model.File icon = driveService.createDriveFile(service, fileName+".png",
                        null, driveFolderID, "image/png", iconFile.getPath());
                if (icon==null){
                    return false;
                }
                // The info file has no content; passing a null path makes a metadata-only file
                // whose name carries the details.
                com.google.api.services.drive.model.File infoUpload = driveService.createDriveFile(service, infoFileName,
                        null, driveFolderID, "text/plain", null);
                if (infoUpload==null){
                    return false;
                }
            }catch(Exception e){}
        }

        // Reached when the icon was written and the finally block did not return false. An
        // exception thrown during the uploads is swallowed inside finally and also ends here.
        return true;
    }
}
