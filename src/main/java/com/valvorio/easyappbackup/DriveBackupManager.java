/*
 * Lists the installed apps against the contents of one Google Drive folder and uploads chosen apps
 * to it. Each backup is the APK, a PNG of the icon, and a text file whose name carries the app's
 * metadata. AppListLoaderTask finds or creates the folder, records the names of the APK and text
 * files listed there in backedUpFiles, then scans installed packages into apps and marks each row
 * by whether its expected Drive file name is among them. A row click opens showAppMenu, whose
 * backup entry runs SingleBackupTask for one app, while startBatchBackup runs BatchBackupTask over
 * every entry in apps. Both tasks use the driveService and driveFolderId that the loader sets, so
 * a list load has to run first, and both reload the list afterwards so the status icons follow
 * Drive. Apps whose installed file does not end in .apk take a protected path where only the icon
 * and text file are uploaded.
 */
package com.valvorio.easyappbackup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.InterstitialAd;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Wrapper class that contain all object references and methods needed for Google Drive backup
 */
@SuppressLint("StringFormatMatches")
public class DriveBackupManager
{
  /**
   * Hosting screen, used for resources, preferences, views and for posting work from the
   * background tasks to the UI thread.
   */
  private Activity activity;
  private PackageManager packageManager;
  /**
   * Full list of installed apps shown on screen. Null means no scan has been done, which makes
   * AppListLoaderTask rescan packages; a non-null list is kept as it is by the loader.
   */
  protected ArrayList<AppInfo> apps;
  private ListView appListView;
  /**
   * Counter shown in the apps label while the loader adds rows; onPostExecute replaces it with the
   * final list size.
   */
  private int appCount;
  /**
   * Adapter currently set on the list view; it wraps apps, or searchResults when the loader ran in
   * search mode.
   */
  protected AppListAdapter adapter;
  /**
   * Holder of the last clicked row; its packageName is how findSelectedApp and startSingleBackup
   * find the matching AppInfo.
   */
  private ViewHolder selectedHolder;
  /**
   * Both task references are kept so the cancel button of the progress dialog can stop whichever
   * backup is running.
   */
  private AsyncTask<Void, Integer, Void> batchTask;
  private AsyncTask<Void, Integer, Void> singleTask;
  /**
   * Name and version of the app being uploaded, written by the background loops and read by
   * onProgressUpdate and the upload listener.
   */
  private String currentLabel;
  private InterstitialAd interstitialAd;
  /**
   * App targeted by SingleBackupTask and setSelectedIcon; BatchBackupTask also points it at each
   * protected app it handles.
   */
  private AppInfo selectedApp;
  /**
   * Status line of the open progress dialog; the upload listener writes the running percentage
   * into it.
   */
  private TextView statusText;
  /**
   * Set by the cancel button and cleared each time a progress dialog is created; BatchBackupTask
   * checks it before each app and the upload listener stops updating once it is set.
   */
  private boolean cancelled;
  /**
   * False when a batch starts and true after a row click; showProtectedAppDialog reloads the list
   * only while it is false, because the single backup path reloads on its own.
   */
  private boolean dialogDismissed;
  /**
   * App handed to the system uninstall screen, checked by removeUninstalledApp when that screen
   * returns.
   */
  private AppInfo pendingUninstallApp;
  /**
   * True when the current backup handled an app without an .apk file; it picks the protected
   * status icon and may bring up showProtectedAppDialog afterwards.
   */
  private boolean protectedBackup;
  /**
   * Helper that builds the Drive client and lists or creates Drive files.
   */
  private DriveService driveHelper;
  /**
   * Drive client built by AppListLoaderTask from the stored account name; null until a load finds
   * a network and the drive_connected preference set.
   */
  private Drive driveService;
  /**
   * Latest Drive listing: briefly the folder search result, then the APK and text files of the
   * backup folder.
   */
  private List<File> driveFiles;
  /**
   * Id of the backup folder, cached in the drive_folder_id preference; uploads are placed in it
   * when it is set.
   */
  private String driveFolderId;
  /**
   * Names of files already in the Drive folder, used as a set whose values are always "v"; a row
   * counts as backed up when its expected APK name or metadata name is a key here.
   */
  private ContentValues backedUpFiles;
  /**
   * When searchMode is set, the loader only filters apps by searchQuery into searchResults and the
   * list shows that subset.
   */
  private ArrayList<AppInfo> searchResults;
  private String searchQuery;
  private boolean searchMode;

  /**
   * One list row: the display values, the installed file to upload, and every field the metadata
   * file name is built from.
   */
  protected static class AppInfo
  {
    protected String name;
    protected String versionName;
    protected int versionCode;
    protected String packageName;
    protected Drawable icon;
    /**
     * Backup status icon: backed up, not backed up, or one of the two protected variants.
     */
    protected Drawable statusIcon;
    protected Drawable locationIcon;
    /**
     * Text colour for the name, -1 (white) for user apps and a red colour for system or updated
     * system apps; it also decides the -sys file name suffix and is part of the metadata name.
     */
    protected int systemFlag;
    /**
     * Formatted size, " | ", and the modified time as MM-dd-yyyy, shown under the name.
     */
    protected String infoText;
    /**
     * Comma separated ad tags from buildAdTagList, or the no_ads string when nothing matched.
     */
    protected String adTags;
    /**
     * Length in bytes and last-modified time in milliseconds of the installed file, as
     * java.io.File returns them; both go into the metadata name.
     */
    protected long size;
    protected long modified;
    /**
     * Path of the installed file; whether it ends in .apk decides between a full APK upload and
     * the protected path.
     */
    protected String filePath;
  }

  /**
   * Views of one row, kept in the row's tag so a recycled view skips findViewById; packageName and
   * position tell which app the row currently shows.
   */
  class ViewHolder
  {
    ImageView iconView;
    TextView nameView;
    TextView versionView;
    TextView sizeView;
    TextView adsView;
    ImageView statusView;
    ImageView locationView;
    String packageName;
    /**
     * Position the row was last bound to; the icon loader compares it to see whether the row was
     * recycled while loading.
     */
    int position;
  }

  /**
   * Binds AppInfo items to rows and loads icons that are not cached yet off the UI thread.
   */
  protected class AppListAdapter extends ArrayAdapter<AppInfo>
  {
    private Drawable loadedIcon;
    private ArrayList<AppInfo> items;
    /**
     * Holder of the row being bound; reassigned on every getView call.
     */
    private ViewHolder holder;
    PackageInfo packageInfo;
    /**
     * Placeholder shown until an icon loads, also used for icons that are not a BitmapDrawable; it
     * is read when the adapter is constructed.
     */
    private Drawable defaultIcon = activity.getResources().getDrawable(R.drawable.default_app_icon);

    public AppListAdapter(Context context, int textViewResourceId, ArrayList<AppInfo> items)
    {
      super(context, textViewResourceId, items);
      this.items = items;
    }

    /**
     * Inflates or reuses a row, fills it from the item at position and, when the item has no icon
     * yet, starts a task to load it. Any exception leaves the row filled as far as it got.
     */
    public View getView(final int position, View convertView, ViewGroup parent)
    {
      View view = convertView;
      try
      {
        if (view == null)
        {
          LayoutInflater vi = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          view = vi.inflate(R.layout.app_row_checkboxes, parent, false);
          holder = new ViewHolder();
          holder.iconView = (ImageView) view.findViewById(R.id.app_icon);
          holder.nameView = (TextView) view.findViewById(R.id.app_name);
          holder.versionView = (TextView) view.findViewById(R.id.app_version);
          holder.sizeView = (TextView) view.findViewById(R.id.app_size_date);
          holder.adsView = (TextView) view.findViewById(R.id.app_ads_info);
          holder.statusView = (ImageView) view.findViewById(R.id.app_backup_status);
          holder.locationView = (ImageView) view.findViewById(R.id.app_location);
          view.setTag(holder);
        }
        else
        {
          holder = (ViewHolder)view.getTag();
        }
        final AppInfo app = items.get(position);
        if (app != null)
        {
          holder.packageName = app.packageName;
          holder.nameView.setText(app.name);
          holder.versionView.setText(app.versionName);
          // systemFlag is a colour int, so user apps are drawn in white and system apps in red.
          holder.nameView.setTextColor(app.systemFlag);
          holder.sizeView.setText(app.infoText);
          holder.adsView.setText(app.adTags);
          holder.statusView.setBackgroundDrawable(app.statusIcon);
          holder.locationView.setBackgroundDrawable(app.locationIcon);
          holder.position = position;
          if (app.icon != null)
          {
            holder.iconView.setBackgroundDrawable(app.icon);
          }
          else
          {
            holder.iconView.setBackgroundDrawable(defaultIcon);
          }
          // Only apps without a cached icon start a load; once onPostExecute stores the result in
          // app.icon, later binds use it directly.
          if (app.icon == null)
          {
            new AsyncTask<ViewHolder, Integer, Drawable>()
            {
              private ViewHolder holder;

              protected Drawable doInBackground(ViewHolder... params)
              {
                holder = params[0];
                try
                {
                  packageInfo = packageManager.getPackageInfo(holder.packageName, 0);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                  packageInfo = null;
                }
                try
                {
                  // A package that is gone leaves packageInfo null, the dereference throws and the
                  // result is null; a non-bitmap icon is replaced by defaultIcon.
                  loadedIcon = packageInfo.applicationInfo.loadIcon(packageManager);
                  if (!(loadedIcon instanceof BitmapDrawable))
                  {
                    loadedIcon = defaultIcon;
                  }
                }
                catch (Exception e)
                {
                  loadedIcon = null;
                }
                return loadedIcon;
              }

              protected void onPostExecute(Drawable result)
              {
                super.onPostExecute(result);
                // holder here is the task's own field; if the row view was rebound to another
                // position before the load finished, the icon is dropped instead of drawn on the
                // wrong app, and app.icon stays null so a later bind tries again.
                if (holder.position == position)
                {
                  holder.iconView.setBackgroundDrawable(result);
                  app.icon = result;
                }
              }
            }.execute(holder);
          }
        }
      }
      catch (Exception e)
      { // ignore
      }
      return view;
    }
  }

  /**
   * Preloads an interstitial ad when the ads preference is on, AppState.defaultTextSize is below 2
   * and no ad is loaded yet, then starts BatchBackupTask. Ad errors are swallowed so the backup
   * starts in any case.
   */
  protected void startBatchBackup()
  {
    try
    {
      if (BackupUtils.getDefaultPrefBool(activity, "ads", true))
      {
        if (AppState.defaultTextSize < 2 && (interstitialAd == null || (interstitialAd != null && !interstitialAd.isLoaded())))
        {
          interstitialAd = new InterstitialAd(activity);
          interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
          interstitialAd.loadAd(BackupUtils.buildAdRequest());
        }
      }
    }
    catch (Exception e)
    { // ignore
    }
    batchTask = new BatchBackupTask().execute();
  }

  protected ArrayList<AppInfo> getAppList()
  {
    // Returns the live list, which is null before the first scan and after clearAppList.
    return apps;
  }

  /**
   * Load Google Drive backup batch operation task.
   */
  class BatchBackupTask extends AsyncTask<Void, Integer, Void>
  {
    Dialog dialog;
    /**
     * Number of apps in the batch, the denominator of the percentage.
     */
    int total;
    /**
     * Index of the app being handled; the loop pre-increments it, so the first app reports 1.
     */
    int progress;
    TextView percent;
    ProgressBar progressBar;
    TextView progressOutofTotal;
    /**
     * Counted only for APK uploads and for exceptions in one app's step; protected apps and apps
     * already on Drive add to neither count.
     */
    int successes;
    int failures;
    String fileName;
    /**
     * Set when there is no network, Drive is not marked connected, or the whole loop throws;
     * onPostExecute then shows the connection error instead of counts.
     */
    boolean connectionProblem;
    /**
     * Account info fetched after the loop, passed to BackupUtils.updateDriveSpace.
     */
    About about;

    @Override
    protected void onPreExecute()
    {
      // onPreExecute already runs on the UI thread, so this runnable runs at once and the dialog
      // views exist before doInBackground publishes progress.
      activity.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            dialog = createProgressDialog();
            dialog.show();
            // The dialog views are looked up only when apps has entries; with none, the loop
            // returns before any progress is published.
            if (driveFiles != null)
            {
              driveFiles.clear();
            }
            if (apps != null)
            {
              if (!apps.isEmpty())
              {
                total = apps.size();
                percent = (TextView) dialog.findViewById(R.id.percent);
                progressOutofTotal = (TextView) dialog.findViewById(R.id.progress_outoff_total);
                statusText = (TextView) dialog.findViewById(R.id.app_to_backup);
                // Starts the counter at, for twelve apps, 0 / 12.
                progressOutofTotal.setText("0" + " / " + String.valueOf(total));
                progressBar = (ProgressBar) dialog.findViewById(R.id.backup_total);
                progressBar.setProgress(0);
              }
            }
            // Both flags are reset per batch; protectedBackup turns true if any app in the loop
            // takes the protected path.
            protectedBackup = false;
            dialogDismissed = false;
          }
          catch (Exception e)
          {
          }
        }
      });
    }

    @Override
    protected Void doInBackground(Void... params)
    {
      Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
      try
      {
        boolean networkOK = BackupUtils.isNetworkAvailable(activity);
        boolean driveConnected = BackupUtils.getDefaultPrefBool(activity, "drive_connected", false);
        // Drive connectivity comes from the drive_connected preference, not from a request; either
        // check failing ends the task with connectionProblem.
        if (!networkOK || !driveConnected)
        {
          connectionProblem = true;
          return null;

        }
        failures = 0;
        successes = 0;
        if (apps == null || apps.isEmpty())
        {
          return null;
        }
        for (AppInfo app : apps)
        {
          // Cancelling does not break the loop; remaining apps are iterated but skipped. As the
          // task is cancelled, AsyncTask calls onCancelled instead of onPostExecute, so no result
          // dialog or reload follows.
          if (!cancelled)
          {
            try
            {
              currentLabel = app.name + " " + app.versionName;
              // Percentage example: the 3rd of 8 apps gives (3 / 8) * 100 = 37.5, shown as 37 %
              // after the int cast.
              publishProgress(++progress);
              // Same suffix rule as the loader: a user app com.example.notes with code 7 and
              // version 2.1 uploads as com.example.notes-7-2.1.apk, a system app as
              // com.example.notes-7-2.1-sys.apk.
              String suffix = app.systemFlag == -1 ? "" : "-sys";
              fileName = app.packageName + "-" + app.versionCode + "-" + app.versionName + suffix;
              // Metadata name, e.g. Notes~2.1~7~com.example.notes~-1~2048~1000~TagA.txt; it has to
              // be built from the same fields in the same order as in the loader and
              // uploadAppBackup, or an app already backed up would not be recognised.
              String meta = app.name + "~" + app.versionName + "~" + app.versionCode + "~" + app.packageName + "~" + app.systemFlag + "~" + app.size + "~" + app.modified + "~" + app.adTags + ".txt";
              // Apps whose metadata file is already in the folder are skipped without counting as
              // success or failure.
              if (!backedUpFiles.containsKey(meta))
              {
                if (app.filePath.endsWith(".apk"))
                {
                  File backupFile = null;
                  try
                  {
                    try
                    {
                      // One-second pause before the upload; another follows it in the finally
                      // block.
                      Thread.sleep(1000); // 1 seconds
                    }
                    catch (Exception e)
                    {
                    }
                    java.io.File uploadFile = new java.io.File(app.filePath);
                    File driveFile = new File();
                    driveFile.setName(fileName + ".apk");
                    driveFile.setMimeType("application/vnd.android.package-archive");
                    // Without a folder id no parent is set, and Drive places the file in the root
                    // of My Drive.
                    if (driveFolderId != null)
                    {
                      driveFile.setParents(Arrays.asList(driveFolderId));
                    }
                    // The length is set explicitly so the uploader knows the total size, which it
                    // needs to report progress as a fraction.
                    InputStreamContent content = new InputStreamContent("application/vnd.android.package-archive", new BufferedInputStream(new FileInputStream(uploadFile)));
                    content.setLength(uploadFile.length());
                    Drive.Files.Create insert = driveService.files().create(driveFile, content);
                    insert.getMediaHttpUploader().setProgressListener(new UploadProgressListener());
                    // Uploads in 256 KiB (262144 byte) chunks; the progress listener is told about
                    // each chunk sent.
                    insert.getMediaHttpUploader().setChunkSize(256 * 1024);
                    // execute returns the created file's metadata; any exception leaves backupFile
                    // null and the app counts as a failure.
                    backupFile = insert.execute();
                  }
                  catch (Exception e)
                  {
                  }
                  finally
                  {
                    try
                    {
                      Thread.sleep(1000); // 1 second
                    }
                    catch (Exception e)
                    {
                    }
                    finally
                    {
                      // Only an APK that reached Drive gets its icon and metadata text, and the
                      // metadata name is what later marks the app as backed up.
                      if (backupFile == null)
                      {
                        failures++;
                      }
                      else
                      {
                        successes++;
                        uploadAppBackup(driveService, fileName, app);
                      }
                    }
                  }
                }
                else
                {
                  // Protected apps have no APK to send: only the icon and metadata text are
                  // uploaded, under a file name built without the -sys suffix.
                  protectedBackup = true;
                  selectedApp = app;
                  fileName = selectedApp.packageName + "-" + selectedApp.versionCode + "-" + selectedApp.versionName;
                  uploadAppBackup(driveService, fileName, app);
                }
              }
            }
            catch (Exception e)
            {
              failures++;
            }
          }
        }
        try
        {
          // Refreshes the quota figures shown after the batch; a failure leaves about null.
          about = driveService.about().get().execute();
        }
        catch (Exception e)
        {
        } // ignore
      }
      catch (Exception e)
      { // ignore
        connectionProblem = true;
        return null;
      }
      return null;
    }

    @Override
    protected void onProgressUpdate(Integer... updateitems)
    {
      try
      {
        statusText.setText(currentLabel);
        // Same truncated percentage as the bar, e.g. 37 % for the 3rd of 8.
        percent.setText(String.valueOf((int) (((float) updateitems[0] / (float) total) * 100)) + " %");
        progressBar.setProgress((int) (((float) updateitems[0] / (float) total) * 100));
        progressOutofTotal.setText(String.valueOf(updateitems[0]) + " / " + String.valueOf(total));
      }
      catch (Exception e)
      {
      } // ignore
    }

    @Override
    protected void onPostExecute(Void result)
    {
      activity.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            if (dialog != null)
            {
              dialog.dismiss();
            }
          }
          catch (Exception e)
          {
          }
          try
          {
            // A connection problem shows only the error, skipping counts, the list reload and the
            // Drive space update.
            if (connectionProblem)
            {
              BackupUtils.showAdOnlyDialog(activity, activity.getString(R.string.connection_error, activity.getString(R.string.google_drive)), activity.getString(R.string.app_name), 1, R.string.ok, false, true, interstitialAd);
            }
            else
            {
              // With no failures the success dialog offers Share; otherwise it shows the
              // successful and failed labels with their counts, separated by <br> line breaks.
              if (failures == 0)
              {
                BackupUtils.showAdDialog(activity, activity.getString(R.string.backup_success), activity.getString(R.string.app_name), 1, R.string.ok, R.string.share, false, true, interstitialAd);
              }
              else
              {
                BackupUtils.showAdDialog(activity, 
                    activity.getString(R.string.successful) + ": " + successes + "<br>" +
                    activity.getString(R.string.failed) + ": " + failures + "<br>", 
                    activity.getString(R.string.backup_completed), 1, R.string.ok, R.string.ok, false, true, interstitialAd);
              }
              try
              {
                // apps becomes null so the reload below rescans packages and recomputes every
                // status icon from the new Drive listing.
                clearAppList();
                AppState.driveListChanged = true;
              }
              catch (Exception e)
              {
              }
              finally
              {
                // When a protected app was handled and the reminder is on, the dialog's OK or back
                // key does the reload, since dialogDismissed was reset to false when the batch
                // began.
                if (protectedBackup)
                {
                  if (!BackupUtils.getDefaultPrefBool(activity, "protected_dont_remind", false))
                  {
                    showProtectedAppDialog();
                  }
                  else
                  {
                    reloadAppList();
                  }
                } else
                {
                  reloadAppList();
                }
                BackupUtils.updateDriveSpace(activity, about);
              }
            }
            // Vibrates on completion unless the vibration_key preference is off.
            if (BackupUtils.getDefaultPrefBool(activity, "vibration_key", true))
            {
              BackupUtils.vibrate(100, activity);
            }
          }
          catch (Exception e)
          {
          }
        }
      });
    }
  }// class ends

  /**
   * Load Google Drive single backup operation task.
   */
  class SingleBackupTask extends AsyncTask<Void, Integer, Void>
  {
    Dialog dialog;
    int total;
    int progress;
    TextView percent;
    ProgressBar progressBar;
    TextView progressOutofTotal;
    String fileName;
    /**
     * Set when the metadata name is already in backedUpFiles; the task then returns before
     * uploading and onPostExecute reports the existing backup.
     */
    boolean alreadyExist;
    boolean connectionProblem;
    /**
     * Account info for the Drive space display after a successful upload.
     */
    About about;

    @Override
    protected void onPreExecute()
    {
      // Runs at once on the UI thread, so the dialog views exist before the first publishProgress.
      activity.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            dialog = createProgressDialog();
            dialog.show();
            if (driveFiles != null)
            {
              driveFiles.clear();
            }
            if (apps != null)
            {
              if (!apps.isEmpty())
              {
                total = apps.size();
                percent = (TextView) dialog.findViewById(R.id.percent);
                progressOutofTotal = (TextView) dialog.findViewById(R.id.progress_outoff_total);
                statusText = (TextView) dialog.findViewById(R.id.app_to_backup);
                // A single backup always shows 0 / 1 and later 1 / 1, whatever total holds.
                progressOutofTotal.setText("0" + " / " + "1");
                progressBar = (ProgressBar) dialog.findViewById(R.id.backup_total);
                progressBar.setProgress(0);
              }
            }
          }
          catch (Exception e)
          {
          }
        }
      });
    }

    @Override
    protected Void doInBackground(Void... params)
    {
      Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
      try
      {
        boolean networkOK = BackupUtils.isNetworkAvailable(activity);
        boolean driveConnected = BackupUtils.getDefaultPrefBool(activity, "drive_connected", false);
        if (!networkOK || !driveConnected)
        {
          connectionProblem = true;
          return null;

        }
        // Unlike the batch, the -sys suffix is applied here to protected apps too.
        currentLabel = selectedApp.name + " " + selectedApp.versionName;
        publishProgress(++progress);
        String suffix = selectedApp.systemFlag == -1 ? "" : "-sys";
        fileName = selectedApp.packageName + "-" + selectedApp.versionCode + "-" + selectedApp.versionName + suffix;
        String meta = selectedApp.name + "~" + selectedApp.versionName + "~" + selectedApp.versionCode + "~" + selectedApp.packageName + "~" + selectedApp.systemFlag + "~" + selectedApp.size + "~" + selectedApp.modified + "~" + selectedApp.adTags + ".txt";
        // Protected path: the existence check uses the metadata name, then the icon and metadata
        // text are uploaded straight away.
        if (protectedBackup)
        {
          if (backedUpFiles.containsKey(meta))
          {
            alreadyExist = true;
            return null;
          }
          uploadAppBackup(driveService, fileName, selectedApp);
        }
        else
        {
          // APK path: the APK is uploaded first, and any failure, or a null result, ends the task
          // as a connection problem.
          if (!backedUpFiles.containsKey(meta))
          {
            File backupFile = null;
            try
            {
              java.io.File uploadFile = new java.io.File(selectedApp.filePath);
              File driveFile = new File();
              driveFile.setName(fileName + ".apk");
              driveFile.setMimeType("application/vnd.android.package-archive");
              if (driveFolderId != null)
              {
                driveFile.setParents(Arrays.asList(driveFolderId));
              }
              InputStreamContent content = new InputStreamContent("application/vnd.android.package-archive", new BufferedInputStream(new FileInputStream(uploadFile)));
              content.setLength(uploadFile.length());
              // Same upload request as in the batch: folder parent when known, explicit length,
              // 256 KiB chunks and the progress listener.
              Drive.Files.Create insert = driveService.files().create(driveFile, content);
              insert.getMediaHttpUploader().setProgressListener(new UploadProgressListener());
              insert.getMediaHttpUploader().setChunkSize(256 * 1024);
              backupFile = insert.execute();
              if (backupFile == null)
              {
                connectionProblem = true;
                return null;
              }
            }
            catch (Exception e)
            {
              connectionProblem = true;
              return null;
            }
            finally
            {
              try
              {
                Thread.sleep(1000); // 1 second
              }
              catch (Exception e)
              {
              }
              finally
              {
                // The icon and metadata follow only an APK that reached Drive.
                if (backupFile != null)
                {
                  uploadAppBackup(driveService, fileName, selectedApp);
                }
              }
            }
          } else
          {
            alreadyExist = true;
            return null;
          }
        }
        // Records the new metadata name so backing up the same app again before a rescan reports
        // that it already exists.
        backedUpFiles.put(meta, "v");
        try
        {
          // Quota refresh; a failure leaves about null and does not affect the result.
          about = driveService.about().get().execute();
        }
        catch (Exception e)
        {
        } // ignore
      }
      catch (Exception e)
      {
        connectionProblem = true;
        return null;
      }
      return null;
    }

    @Override
    protected void onProgressUpdate(Integer... updateitems)
    {
      try
      {
        statusText.setText(currentLabel);
        percent.setText("100 %");
        progressBar.setProgress(100);
        progressOutofTotal.setText("1" + " / " + "1");
        // Runs once, right after the first publish and before any upload, when connectionProblem
        // is still false, so the row shows backed up from the start, in the protected variant if
        // protectedBackup.
        Drawable backedUpDrawable = protectedBackup ? activity.getResources().getDrawable(R.drawable.protectedapp_backedup) : activity.getResources().getDrawable(R.drawable.backupok);
        Drawable statusDrawable = connectionProblem ? activity.getResources().getDrawable(R.drawable.notbackedup) : backedUpDrawable;
        setSelectedIcon(statusDrawable);
      }
      catch (Exception e)
      {
      } // ignore
    }

    @Override
    protected void onPostExecute(Void result)
    {
      activity.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            if (dialog != null)
            {
              dialog.dismiss();
            }
          }
          catch (Exception e)
          {
          }
          try
          {
            if (connectionProblem)
            {
              BackupUtils.showAdOnlyDialog(activity, activity.getString(R.string.connection_error, activity.getString(R.string.google_drive)), activity.getString(R.string.app_name), 1, R.string.ok, false, true, interstitialAd);
              // The progress update marked the app as backed up before the upload started.
              if (progress > 0)
              {
                setSelectedIcon(activity.getResources().getDrawable(R.drawable.notbackedup));
              }
            }
            else if (alreadyExist)
            {
              BackupUtils.showAdOnlyDialog(activity, activity.getString(R.string.backup_already_exist, currentLabel, activity.getString(R.string.google_drive)), activity.getString(R.string.app_name), 1, R.string.ok, false, true, interstitialAd);
            }
            else
            {
              BackupUtils.showAdDialog(activity, currentLabel + " " + activity.getString(R.string.successfully_saved, activity.getString(R.string.google_drive)), activity.getString(R.string.app_name), 1, R.string.ok, R.string.share, false, true, interstitialAd);
              BackupUtils.updateDriveSpace(activity, about);
              // dialogDismissed is true after the row click that started this backup, so the
              // protected dialog does not reload; the reloadAppList at the end of this runnable
              // does.
              if (protectedBackup)
              {
                if (!BackupUtils.getDefaultPrefBool(activity, "protected_dont_remind", false))
                {
                  showProtectedAppDialog();
                }
              }
              AppState.driveListChanged = true;
            }
            if (BackupUtils.getDefaultPrefBool(activity, "vibration_key", true))
            {
              BackupUtils.vibrate(100, activity);
            }
            // apps is not cleared here, so unless AppState.driveSelected is set the loader keeps
            // the rows and only refreshes the Drive listing; the row's status comes from
            // setSelectedIcon.
            reloadAppList();
          }
          catch (Exception e)
          {
          }
        }
      });
    }
  }// class ends

  /**
   * Create Google Drive progress dialog.
   */
  private Dialog createProgressDialog()
  {
    // Each new dialog clears cancelled, so an earlier cancel does not affect the next backup.
    final Dialog dialog = new Dialog(activity);
    cancelled = false;
    try
    {
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
    catch (Exception e)
    {
    } // ignore
    dialog.setContentView(R.layout.backup_progress);
    // Back and outside touches cannot close it; only the cancel button or the task's onPostExecute
    // does.
    dialog.setCancelable(false);
    Button cancel = (Button) dialog.findViewById(R.id.cancel_backup);
    cancel.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        dialog.dismiss();
        // After this flag is set the upload listener stops writing to the status line;
        // cancel(true) also interrupts the worker thread.
        cancelled = true;
        try
        {
          if (batchTask != null && batchTask.getStatus() == AsyncTask.Status.RUNNING)
          {
            batchTask.cancel(true);
          }
          if (singleTask != null && singleTask.getStatus() == AsyncTask.Status.RUNNING)
          {
            singleTask.cancel(true);
          }
        }
        catch (Exception e)
        {
        } // ignore
      }
    });
    return dialog;
  }

  /**
   * Asynchronous Google Drive reload list of apps operation task. Loads
   * installed list of apps to the list on the screen using async task.
   */
  class AppListLoaderTask extends AsyncTask<Void, Integer, Void>
  {
    TextView countText;
    ProgressBar loadingBar;
    /**
     * Set when the network or Drive check fails; installed apps are still listed, none matched to
     * Drive files, and a toast reports it.
     */
    boolean noNetwork;
    /**
     * Set only on OutOfMemoryError during the load; onPostExecute then shows the reconnect advice.
     */
    boolean driveError;
    /**
     * Account info for the Drive space display; stays null when Drive is not reached.
     */
    About about;

    @Override
    protected void onPreExecute()
    {
      activity.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            if (searchResults != null)
            {
              if (!searchResults.isEmpty())
              {
                searchResults.clear();
              }
            }
            if (searchResults != null)
            {
              if (!searchResults.isEmpty())
              {
                searchResults.clear();
              }
            }
            // driveFiles is kept in search mode because a search never queries Drive.
            if (driveFiles != null)
            {
              if (!searchMode)
              {
                driveFiles.clear();
              }
            }
            appListView = (ListView) activity.findViewById(R.id.app_check_list);
            appListView.setVisibility(View.GONE);
            loadingBar = (ProgressBar) activity.findViewById(R.id.appsloading);
            loadingBar.setVisibility(View.VISIBLE);
            countText = (TextView) activity.findViewById(R.id.appsNum);
            if (countText != null)
            {
              countText.setText(activity.getString(R.string.apps, 0));
            }
            // The counter restarts at 0 and rises with each row the loader publishes.
            appCount = 0;
            TextView locationTextView = (TextView) activity.findViewById(R.id.locationTextView);
            if (locationTextView != null)
            {
              locationTextView.setText(activity.getString(R.string.google_drive));
            }
          }
          catch (Exception e)
          {
          }
        }
      });
    }

    @Override
    protected Void doInBackground(Void... params)
    {
      Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
      try
      {
        // A search only filters the apps already loaded; Drive and the package manager are not
        // touched.
        if (searchMode)
        {
          searchResults = filterApps(apps, searchQuery);
          return null;
        }
        boolean networkOK = BackupUtils.isNetworkAvailable(activity);
        boolean driveConnected = BackupUtils.getDefaultPrefBool(activity, "drive_connected", false);
        if (networkOK && driveConnected)
        {
          // A cached folder id skips the folder lookup; otherwise the folder is found by name
          // under the root or created there.
          driveFolderId = BackupUtils.getDefaultPrefString(activity, "drive_folder_id", null);
          String username = BackupUtils.getPrefsStringOrDefault(activity, "drivecred", "username", "");
          // The client is rebuilt on each non-search load from the account name in the drivecred
          // preferences, defaulting to an empty name.
          driveService = driveHelper.buildDriveService(driveHelper.getCredential(activity, username));
          if (driveFolderId == null)
          {
            String dirName = BackupUtils.getDefaultPrefString(activity, "drive_dir", activity.getString(R.string.default_folder));
            // Backslashes and single quotes in the name are escaped for the Drive query, e.g.
            // App's Backups is sent as App\'s Backups inside the quotes.
            String qFolder = "'root' in parents and mimeType='application/vnd.google-apps.folder' and trashed=false and name = '" + dirName.replace("\\", "\\\\").replace("'", "\\'") + "'";
            driveFiles = driveHelper.listDriveFiles(driveService, qFolder);
            if (driveFiles != null )
            {
              boolean exists = false;
              for (File f : driveFiles)
              {
                // The listing is checked again for an exact name match; the first matching folder
                // wins and its id is cached.
                if (f.getName().contentEquals(dirName))
                {
                  driveFolderId = f.getId();
                  BackupUtils.setDefaultPrefString(activity, "drive_folder_id", driveFolderId);
                  exists = true;
                  break;
                }
              }
              // No folder of that name exists, so one is created under the root and its id cached
              // for later loads.
              if (!exists)
              {
                // create directory
                File folder = driveHelper.createDriveFile(driveService, dirName, null, null, "application/vnd.google-apps.folder", null);
                driveFolderId = folder.getId();
                BackupUtils.setDefaultPrefString(activity, "drive_folder_id", driveFolderId);
              }
              // The folder listing is cleared so folder entries are not mistaken for backed-up
              // files.
              driveFiles.clear();
            }
          }
          if (driveFolderId != null)
          {
            // Only APK and plain text files in the folder count; the icon PNGs are left out of the
            // listing.
            String q = "'" + driveFolderId + "' in parents and (mimeType='application/vnd.android.package-archive' or mimeType='text/plain') and trashed=false";
            driveFiles = driveHelper.listDriveFiles(driveService, q);
          }
          try
          {
            if (driveService != null)
            {
              about = driveService.about().get().execute();
            }
          }
          catch (Exception e)
          {
          }
        }
        else
        {
          noNetwork = true;
        }
        // With apps already loaded only the Drive state was refreshed; rows, statuses and
        // backedUpFiles stay as they are until clearAppList sets apps to null.
        if (apps != null)
        {
          // list reloaded
          return null;
        }
        if (backedUpFiles != null)
        {
          backedUpFiles.clear();
        }
        else
        {
          backedUpFiles = new ContentValues();
        }
        // Package names already handled, so a package listed twice is added once.
        ContentValues objects = new ContentValues();
        apps = new ArrayList<AppInfo>();
        packageManager = activity.getPackageManager();
        try
        {
          if (driveFiles != null)
          {
            for (File f : driveFiles)
            {
              // Each listed file name becomes a key: APK names mark normal apps and metadata names
              // mark protected apps.
              backedUpFiles.put(f.getName(), "v");
            }
          }
        }
        catch (Exception e)
        {
        }
        List<ApplicationInfo> packages = packageManager.getInstalledApplications(0);
        Drawable phoneDrawable = activity.getResources().getDrawable(R.drawable.phone);
        Drawable sdcardDrawable = activity.getResources().getDrawable(R.drawable.sdcard);
        Drawable successDrawable = activity.getResources().getDrawable(R.drawable.backupok);
        Drawable notBackedupDrawable = activity.getResources().getDrawable(R.drawable.notbackedup);
        Drawable protectedDrawable = activity.getResources().getDrawable(R.drawable.protectedapp);
        Drawable protectedBackedUpDrawable = activity.getResources().getDrawable(R.drawable.protectedapp_backedup);
        PackageInfo currentInfo = null;
        String info = "";
        String noAdTags = activity.getString(R.string.no_ads);
        String appName = "";
        // Off by default, which hides system apps that have an .apk file.
        boolean includeSystem = BackupUtils.getDefaultPrefBool(activity, "system_apps", false);
        for (ApplicationInfo appInfo : packages)
        {
          try
          {
            if (objects != null)
            {
              if ((objects.containsKey(appInfo.packageName)))
              {
                continue;
              }
              objects.put(appInfo.packageName, "v");
            }
            boolean addAds = true;
            // Packages matching an excluded prefix skip the component query and show the no_ads
            // text.
            for (String pn : AppState.EXCLUDED_PACKAGE_PREFIXES)
            {
              if (appInfo.packageName.startsWith(pn))
              {
                addAds = false;
                info = noAdTags;
                break;
              }
            }
            if (addAds)
            {
              // Components are requested only to look for ad SDK class names in them.
              currentInfo = packageManager.getPackageInfo(appInfo.packageName, PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS);
              info = buildAdTagList(currentInfo.activities, currentInfo.services, currentInfo.receivers);
              if (info.contentEquals(""))
              {
                info = noAdTags;
              }
            }
            else
            {
              currentInfo = packageManager.getPackageInfo(appInfo.packageName, 0);
            }
            java.io.File file = null;
            // The public path is preferred; sourceDir is used when it is null.
            if ((currentInfo.applicationInfo.publicSourceDir != null))
            {
              file = new java.io.File(currentInfo.applicationInfo.publicSourceDir);
            }
            else
            {
              file = new java.io.File(currentInfo.applicationInfo.sourceDir);
            }
            appName = "";
            try
            {
              appName = currentInfo.applicationInfo.loadLabel(packageManager).toString();
            } catch (Exception e)
            {

            }
            String versionName = currentInfo.versionName;
            if (versionName == null)
            {
              versionName = "";
            }
            // SD card icon when the app is installed on external storage, phone icon otherwise.
            Drawable locationDrawable = ((currentInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE) ? sdcardDrawable : phoneDrawable;
            // -1 also equals Color.WHITE; e.g. an updated system app gets the red colour and so
            // the -sys suffix.
            int systemFlag = ((currentInfo.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) ? Color.parseColor("#D62121") : -1;
            // Protected path: the status comes from the metadata name, built from the same values
            // addApp stores, so the backup tasks rebuild it identically; these apps are listed
            // whatever system_apps says.
            if (!currentInfo.applicationInfo.publicSourceDir.endsWith(".apk"))
            {
              String meta = appName + "~" + versionName + "~" + currentInfo.versionCode + "~" + currentInfo.packageName + "~" + systemFlag + "~" + file.length() + "~" + file.lastModified() + "~" + info + ".txt";
              Drawable statusDrawable = !backedUpFiles.containsKey(meta) ? protectedDrawable : protectedBackedUpDrawable;
              addApp(appName, versionName, currentInfo.versionCode, currentInfo.packageName, systemFlag, file.length(), file.lastModified(), info, locationDrawable, statusDrawable, file.getPath());
              publishProgress();
              continue;
            }
            if ((currentInfo.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0)
            {
              if (includeSystem)
              {
                // System apps with an .apk file are listed only with system_apps on; their
                // expected APK name carries -sys.
                String backupFileName = currentInfo.packageName + "-" + currentInfo.versionCode + "-" + versionName + "-sys.apk";
                Drawable statusDrawable = !backedUpFiles.containsKey(backupFileName) ? notBackedupDrawable : successDrawable;
                addApp(appName, versionName, currentInfo.versionCode, currentInfo.packageName, systemFlag, file.length(), file.lastModified(), info, locationDrawable, statusDrawable, file.getPath());
                publishProgress();
              }
              continue;
            }
            // Normal user app: the status comes from the plain APK name, e.g.
            // com.example.notes-7-2.1.apk.
            String backupFileName = currentInfo.packageName + "-" + currentInfo.versionCode + "-" + versionName + ".apk";
            Drawable statusDrawable = !backedUpFiles.containsKey(backupFileName) ? notBackedupDrawable : successDrawable;
            addApp(appName, versionName, currentInfo.versionCode, currentInfo.packageName, systemFlag, file.length(), file.lastModified(), info, locationDrawable, statusDrawable, file.getPath());
            publishProgress();
          }
          catch (Exception e)
          {
            // A package that fails, e.g. one removed during the scan so getPackageInfo throws, is
            // skipped.
            continue;
          }
        }
        if (objects != null)
        {
          objects.clear();
        }
      }
      catch (OutOfMemoryError e)
      {
        driveError = true;
      }
      catch (Exception e)
      { // ignore
      }
      return null;
    }

    @Override
    protected void onProgressUpdate(Integer... updateitems)
    {
      try
      {
        if (countText != null)
        {
          // Each publishProgress from doInBackground bumps the live counter.
          countText.setText(activity.getString(R.string.apps, appCount++));
        }
      }
      catch (Exception e)
      {
      } // ignore
    }

    @Override
    protected void onPostExecute(Void result)
    {
      activity.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            if (loadingBar != null)
            {
              loadingBar.setVisibility(View.GONE);
            }
            // An empty search result leaves the list hidden and the counter at the 0 set in
            // onPreExecute.
            if (searchMode)
            {
              if (searchResults != null)
              {
                if (!searchResults.isEmpty())
                {
                  adapter = new AppListAdapter(activity, R.layout.app_row_checkboxes, searchResults);
                  if (appListView != null)
                  {
                    if (adapter != null)
                    {
                      appListView.setCacheColorHint(Color.TRANSPARENT);
                      appListView.setAdapter(adapter);
                    }
                    appListView.setOnItemClickListener(new ListView.OnItemClickListener()
                    {
                      @Override
                      public void onItemClick(AdapterView<?> adapter, View view, int index, long arg3)
                      {
                        // Rows resolve their app by package name in apps, so a search hit still
                        // maps to its entry in the full list.
                        selectedHolder = (ViewHolder) view.getTag();
                        if (selectedHolder != null)
                        {
                          dialogDismissed = true;
                          showAppMenu(findSelectedApp());
                        }
                      }
                    });
                  }
                  try
                  {
                    appListView.setVisibility(View.VISIBLE);
                  }
                  catch (Exception e)
                  { // ignore
                  }
                  appCount = searchResults.size();
                }
              }
            } else
            {
              if (apps != null)
              {
                if (!apps.isEmpty())
                {
                  // Unknown sort_by values leave apps in scan order.
                  String sortType = BackupUtils.getDefaultPrefString(activity, "sort_by", "name");
                  if (sortType.contentEquals("name"))
                  {
                    Collections.sort(apps, nameComparator);
                  }
                  if (sortType.contentEquals("date"))
                  {
                    Collections.sort(apps, dateComparator);
                  }
                  if (sortType.contentEquals("size"))
                  {
                    Collections.sort(apps, sizeComparator);
                  }
                  adapter = new AppListAdapter(activity, R.layout.app_row_checkboxes, apps);
                  if (appListView != null)
                  {
                    if (adapter != null)
                    {
                      appListView.setCacheColorHint(Color.TRANSPARENT);
                      appListView.setAdapter(adapter);
                    }
                    appListView.setOnItemClickListener(new ListView.OnItemClickListener()
                    {
                      @Override
                      public void onItemClick(AdapterView<?> adapter, View view, int index, long arg3)
                      {
                        selectedHolder = (ViewHolder) view.getTag();
                        if (selectedHolder != null)
                        {
                          dialogDismissed = true;
                          showAppMenu(findSelectedApp());
                        }
                      }
                    });
                  }
                  try
                  {
                    appListView.setVisibility(View.VISIBLE);
                  }
                  catch (Exception e)
                  { // ignore
                  }
                  appCount = apps.size();
                }
              }
            }
            if (countText != null)
            {
              countText.setText(activity.getString(R.string.apps, appCount));
            }
            // Drive space is refreshed on every load, with about null when Drive was not reached.
            BackupUtils.updateDriveSpace(activity, about);
            if (noNetwork)
            {
              BackupUtils.showToast(activity, activity.getString(R.string.no_connection), Gravity.CENTER, 20, Toast.LENGTH_SHORT);
            }
            if (driveError)
            {
              BackupUtils.showAlertDialog(activity, "Can't connect to Google Drive.<br>If the problem persist try to disconnect and " +
                  "connect again to Google Drive and change Google Drive folder in Settings.<br>", activity.getString(R.string.app_name), 1, R.string.ok, 0, false, true);
            }
          }
          catch (Exception e)
          { // ignore
          }
        }
      });
    }
  }// class ends

  /**
   * Sorter to sort AppInfo objects by their name.
   */
  private static Comparator<AppInfo> nameComparator = new Comparator<AppInfo>()
  {
    public int compare(AppInfo app1, AppInfo app2)
    {
      // Case-insensitive comparison of the labels.
      return app1.name.compareToIgnoreCase(app2.name);
    }
  };

  /**
   * Sorter to sort AppInfo objects by their last modified date.
   */
  private static Comparator<AppInfo> dateComparator = new Comparator<AppInfo>()
  {
    public int compare(AppInfo app1, AppInfo app2)
    {
      return ((Long) app1.modified).toString().compareTo(((Long) app2.modified).toString());
    }
  };

  /**
   * Sorter to sort AppInfo objects by their size.
   */
  private static Comparator<AppInfo> sizeComparator = new Comparator<AppInfo>()
  {
    public int compare(AppInfo app1, AppInfo app2)
    {
      // Ascending, smallest installed file first.
      return Long.compare(app1.size, app2.size);
    }
  };

  /**
   * Refresh Google Drive apps list.
   */
  protected void reloadAppList()
  {
    // AppState.driveSelected forces one full rescan by clearing apps; the flag is then reset so
    // later reloads keep the list.
    if (AppState.driveSelected)
    {
      AppState.driveSelected = false;
      clearAppList();
    }
    new AppListLoaderTask().execute();
  }

  /**
   * Add AppInfo of installed apps to list (called from AsyncTask).
   */
  private void addApp(final String name, final String versionName, final int versionCode, final String packageName, final int systemFlag, final long size, final long modified, final String info, final Drawable locationDrawable, final Drawable statusDrawable, final String file)
  {
    // Posted to the UI thread, so apps is only changed there while the adapter may be reading it.
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
        try
        {
          AppInfo app = new AppInfo();
          app.name = name;
          app.versionName = versionName;
          app.versionCode = versionCode;
          app.packageName = packageName;
          app.systemFlag = systemFlag;
          // Size goes through BackupUtils.formatSize and the time is formatted as MM-dd-yyyy,
          // joined by " | ".
          app.infoText = BackupUtils.formatSize(size) + " | " + DateFormat.format("MM-dd-yyyy", modified);
          app.adTags = info;
          app.locationIcon = locationDrawable;
          app.statusIcon = statusDrawable;
          app.size = size;
          app.modified = modified;
          app.filePath = file;
          apps.add(app);
        }
        catch (Exception e)
        {
        } // ignore
      }
    });
  }

  /**
   * Uploads the app icon and the metadata text file to Google Drive.
   */
  private boolean uploadAppBackup(Drive driveService, String fileName, AppInfo app)
  {
    // delete old files first
    try
    {
      // PNGs left in the private easyappbackuptmp directory are removed first, so only the current
      // icon file is there.
      java.io.File[] oldFiles = activity.getDir("easyappbackuptmp", Context.MODE_PRIVATE).listFiles(new FilenameFilter()
      {
        @Override
        public boolean accept(java.io.File file, String filename)
        {
          return filename.endsWith(".png");
        }
      });
      for (java.io.File f : oldFiles)
      {
        try
        {
          f.delete();
        }
        catch (Exception e)
        { // ignore
        }
      }
    }
    catch (Exception e)
    { // ignore
    }
    java.io.File iconFile = null;
    try
    {
      iconFile = new java.io.File(activity.getDir("easyappbackuptmp", Context.MODE_PRIVATE), fileName + ".png");
      // The adapter sets app.icon to a BitmapDrawable once the row's icon has loaded. A row never
      // shown has no icon yet, so it is loaded here as the adapter loads it.
      Drawable appIcon = app.icon != null ? app.icon : activity.getPackageManager().getApplicationInfo(app.packageName, 0).loadIcon(activity.getPackageManager());
      // The icon is turned into a bitmap by BackupUtils.iconBitmap and then compressed to PNG in
      // memory.
      Bitmap bitmap = BackupUtils.iconBitmap(activity, appIcon);
      ByteArrayOutputStream stream = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
      byte[] byteIcon = stream.toByteArray();
      // PNG data over 100 KiB (102400 bytes) is replaced by zero bytes, so an empty icon file is
      // written and uploaded.
      if (byteIcon.length > (100 * 1024))
      {
        if (byteIcon.length > (100 * 1024))
        {
          byteIcon = "".getBytes();
        }
      }
      InputStream bin = new ByteArrayInputStream(byteIcon);
      OutputStream fos = new FileOutputStream(iconFile);
      int read = 0;
      byte[] bytes = new byte[1024];
      // Copies the PNG bytes into the local file 1024 bytes at a time.
      while ((read = bin.read(bytes)) > 0)
      {
        fos.write(bytes, 0, read);
      }
      fos.close();
      bin.close();
    }
    catch (Exception e)
    {
      return false;
    }
    finally
    {
      try
      {
        // The icon is uploaded from the local file as fileName.png into the backup folder, next to
        // the APK.
        File iconUpload = driveHelper.createDriveFile(driveService, fileName + ".png", null, driveFolderId, "image/png", iconFile.getPath());
        if (iconUpload == null)
        {
          return false;
        }
      }
      catch (Exception e)
      {
      }
      finally
      {
        try
        {
          // One-second pause between the icon and the metadata upload.
          Thread.sleep(1000); // 1 second
        }
        catch (Exception e)
        {
        }
        finally
        {
          // No local path is passed: the metadata lives in the name, e.g.
          // Notes~2.1~7~com.example.notes~-1~2048~1000~TagA.txt, which the loader later finds in
          // backedUpFiles.
          File textFile = driveHelper.createDriveFile(driveService, app.name + "~" + app.versionName + "~" + app.versionCode + "~" + app.packageName + "~" + app.systemFlag + "~" + app.size + "~" + app.modified + "~" + app.adTags + ".txt", null, driveFolderId, "text/plain", null);
          if (textFile == null)
          {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Sets backup status icon of the selected list item after backup.
   */
  private void setSelectedIcon(Drawable drawable)
  {
    try
    {
      // AppInfo does not override equals, so the lookup is by identity; a selectedApp not in the
      // adapter gives -1, getItem throws and the icon stays as it was.
      int index = adapter.getPosition(selectedApp);
      AppInfo app = adapter.getItem(index);
      app.statusIcon = drawable;
      // Redraws the visible rows with the new status icon.
      adapter.notifyDataSetChanged();
    }
    catch (Exception e)
    {
    } // ignore
  }

  /**
   * Removes the app from the list after it has been uninstalled.
   */
  protected void removeUninstalledApp()
  {
    try
    {
      // If the package is still installed, for instance after the uninstall was declined, nothing
      // changes.
      if (pendingUninstallApp != null)
      {
        if (isPackageNotInstalled(pendingUninstallApp.packageName, activity))
        {
          // Removing through the adapter changes the list it wraps; the loop below also drops the
          // entry from apps for when the adapter wraps search results.
          adapter.remove(pendingUninstallApp);
          adapter.notifyDataSetChanged();
          TextView countText = (TextView) activity.findViewById(R.id.appsNum);
          // The counter shows the adapter's remaining count after the removal.
          countText.setText(activity.getString(R.string.apps, adapter.getCount()));
          if (searchResults != null)
          {
            for (int i = 0; i < apps.size(); i++)
            {
              final AppInfo app = apps.get(i);
              if (app.equals(pendingUninstallApp))
              {
                apps.remove(i);
              }
            }
          }
        }
      }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Clear apps list.
   */
  protected void clearAppList()
  {
    try
    {
      // Setting apps to null is what makes the next AppListLoaderTask rescan installed packages.
      if (apps != null)
      {
        apps.clear();
        apps = null;
      }
      if (adapter != null)
      {
        adapter.clear();
      }
    }
    catch (Exception e)
    {
    } // ignore
  }

  /**
   * Find the AppInfo object that just got selected.
   */
  private AppInfo findSelectedApp()
  {
    try
    {
      if (apps != null)
      {
        if (!apps.isEmpty())
        {
          for (AppInfo app : apps)
          {
            // The first app with the clicked row's package name is returned; with no match or no
            // click yet the result is null.
            if (selectedHolder.packageName.contentEquals(app.packageName))
            {
              return app;
            }
          }
        }
      }
    }
    catch (Exception e)
    {
    } // ignore
    return null;
  }

  /**
   * Handle backup of a single app.
   */
  private void startSingleBackup()
  {
    try
    {
      // Same ad preload rule as startBatchBackup, applied before a single backup.
      if (BackupUtils.getDefaultPrefBool(activity, "ads", true))
      {
        if (AppState.defaultTextSize < 2 && (interstitialAd == null || (interstitialAd != null && !interstitialAd.isLoaded())))
        {
          interstitialAd = new InterstitialAd(activity);
          interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
          interstitialAd.loadAd(BackupUtils.buildAdRequest());
        }
      }
    }
    catch (Exception e)
    { // ignore
    }
    try
    {
      if (apps != null)
      {
        if (!apps.isEmpty())
        {
          for (AppInfo app : apps)
          {
            if (selectedHolder.packageName.contentEquals(app.packageName))
            {
              selectedApp = app;
              // The file suffix picks the path: an .apk file gets a full upload, anything else the
              // protected icon-and-metadata upload.
              if (app.filePath.endsWith(".apk"))
              {
                protectedBackup = false;
                singleTask = new SingleBackupTask().execute();
              }
              else
              {
                protectedBackup = true;
                singleTask = new SingleBackupTask().execute();
              }
              break;
            }
          }
        }
      }
    }
    catch (Exception e)
    { // ignore
    }
  }

  /**
   * Show menu of options when list item is clicked.
   */
  protected void showAppMenu(final AppInfo selectedApp)
  {
    try
    {
      // The order here has to match the case numbers in the click listener below.
      final String[] items = new String[]
          {
              activity.getString(R.string.backup), 
              activity.getString(R.string.uninstall), 
              activity.getString(R.string.app_info), 
              activity.getString(R.string.google_play), 
              activity.getString(R.string.launch), 
              activity.getString(R.string.share) + " " + activity.getString(R.string.market_link), 
          };
      final AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity);
      // A row whose icon has not loaded yet shows the default icon, and so does the menu.
      Bitmap icon = BackupUtils.iconBitmap(activity, selectedApp.icon);
      int iconSize = 90;
      try
      {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        // The icon is a quarter of the screen width, e.g. 270 px on a 1080 px wide display; 90
        // stays if the metrics call fails.
        iconSize = width / 4;
      }
      catch (Exception e)
      { // ignore
      }
      builderSingle.setIcon(new BitmapDrawable(null, Bitmap.createScaledBitmap(icon, iconSize, iconSize, true)));
      builderSingle.setTitle(selectedApp.name);
      ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(activity, R.layout.select_dialog_item, R.id.selectdialogtext1, items)
      {
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
          View view = super.getView(position, convertView, parent);
          TextView text = (TextView) view.findViewById(R.id.selectdialogtext1);
          if (text != null)
          {
            try
            {
              // Before Honeycomb the rows are styled black on white with a click background.
              if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
              {
                text.setTextColor(Color.BLACK);
                text.setBackgroundColor(Color.WHITE);
                text.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.conversation_list_click));
              }
            }
            catch (Exception e)
            {
              text.setTextColor(Color.BLACK);
              text.setBackgroundColor(Color.WHITE);
              text.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.conversation_list_click));
            }
          }
          return view;
        }
      };
      builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener()
      {

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          switch (which)
          {

          case 0:
            // Backup
            startSingleBackup();
            break;

          case 1:
            // Uninstall
            try
            {
              pendingUninstallApp = selectedApp;
              Intent i = new Intent(android.content.Intent.ACTION_DELETE);
              i.setData(Uri.parse("package:" + selectedApp.packageName));
              // Request code 3 identifies the uninstall result; pendingUninstallApp tells
              // removeUninstalledApp which entry to drop.
              activity.startActivityForResult(i, 3);
            }
            catch (Exception e)
            { // ignore
            }
            break;

          case 2:
            // App info
            BackupUtils.openAppSettings(activity, selectedApp.packageName);
            break;

          case 3:
            // Google Play
            BackupUtils.openMarketPage(activity, selectedApp.packageName);
            break;

          case 4:
            // Launch
            launchApp(activity, selectedApp.packageName);
            break;

          case 5:
            // Share
            BackupUtils.shareText(activity, "https://play.google.com/store/apps/details?id=" + selectedApp.packageName, selectedApp.name);
            break;

          default:
            break;
          }
        }
      });
      builderSingle.show();
    }
    catch (Exception e)
    { // ignore
    }
  }

  /**
   * Dialog that shows up when a protected app has been backed up
   * successfully.
   */
  private void showProtectedAppDialog()
  {
    try
    {
      final AlertDialog.Builder packageDialog = new AlertDialog.Builder(activity);
      // The protected app icon scaled to 100 by 100 px for the dialog title.
      Bitmap icon = ((BitmapDrawable) activity.getResources().getDrawable(R.drawable.protectedapp)).getBitmap();
      packageDialog.setIcon(new BitmapDrawable(null, Bitmap.createScaledBitmap(icon, 100, 100, true)));
      packageDialog.setTitle(R.string.protected_app_title);
      packageDialog.setMessage(R.string.protected_app_text);
      final CheckBox dontShowAgain = new CheckBox(activity);
      dontShowAgain.setText(activity.getString(R.string.dont_show_again));
      packageDialog.setView(dontShowAgain);
      packageDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int id)
        {
          if (dontShowAgain.isChecked())
          {
            // A checked box turns the reminder off for later protected backups.
            BackupUtils.setDefaultPrefBool(activity, "protected_dont_remind", true);
          }
          // dialogDismissed is false only after a batch, whose onPostExecute leaves the reload to
          // this dialog.
          if (!dialogDismissed)
          {
            reloadAppList();
          }
          dialog.dismiss();
        }
      });
      packageDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
      {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
        {
          if (keyCode == KeyEvent.KEYCODE_BACK)
          {
            // Acting on ACTION_UP of a press that was not cancelled handles each back press once;
            // returning true consumes it.
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled())
            {
              if (!dialogDismissed)
              {
                reloadAppList();
              }
              dialog.cancel();
              return true;
            }
            return false;
          }
          return false;
        }
      });
      packageDialog.show();
    }
    catch (Exception e)
    { // ignore
    }
  }

  /**
   * Check if specified package (app) is not installed.
   */
  protected static boolean isPackageNotInstalled(String packagename, Activity activity)
  {
    PackageManager packageManager = activity.getPackageManager();
    try
    {
      // Any lookup that finds the package counts as installed; only NameNotFoundException means it
      // is gone.
      packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
    }
    catch (PackageManager.NameNotFoundException e)
    {
      return true;
    }
    return false;
  }

  /**
   * Launch app from list.
   */
  protected static void launchApp(Activity activity, String packageName)
  {
    try
    {
      Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
      // Packages without a launcher entry return null, and nothing starts.
      if (launchIntent != null)
      {
        activity.startActivity(launchIntent);
      }
    }
    catch (Exception e)
    { // ignore
    }
  }

  /**
   * Detect ad SDKs used application package. Each tag represent each SDK. The
   * package name should be added to AppState to detect ad usage.
   */
  private String buildAdTagList(ActivityInfo[] activities, ServiceInfo[] services, ActivityInfo[] receivers)
  {
    String adTags = "";
    try
    {
      ArrayList<String> tags = new ArrayList<String>();
      if (activities != null)
      {
        for (ActivityInfo info : activities)
        {
          if (info == null)
          {
            continue;
          }
          // Each map entry whose key is a prefix of the component's class name adds its tag.
          for (Map.Entry<String, String> entry : AppState.AD_NETWORK_PACKAGES.entrySet())
          {
            if (info.name.startsWith(entry.getKey()))
            {
              tags.add(entry.getValue());
            }
          }
        }
      }
      if (receivers != null)
      {
        for (ActivityInfo info : receivers)
        {
          if (info == null)
          {
            continue;
          }
          for (Map.Entry<String, String> entry : AppState.AD_NETWORK_PACKAGES.entrySet())
          {
            if (info.name.startsWith(entry.getKey()))
            {
              tags.add(entry.getValue());
            }
          }
        }
      }
      if (!tags.isEmpty())
      {
        try
        {
          // remove duplicates
          tags = BackupUtils.removeDuplicates(tags);
          // sort
          Collections.sort(tags);
          // The list's toString without its brackets, e.g. [TagA, TagB] becomes TagA, TagB.
          adTags = tags.toString().substring(1, tags.toString().length() -1);
          tags.clear();
        }
        catch (Exception e)
        { // ignore
        }
      }
    }
    catch (Exception e)
    { // ignore
    }
    // Empty when nothing matched or on error; the loader replaces an empty result with the no_ads
    // text.
    return adTags;
  }

  /**
   * Filter the apps by the search query.
   */
  private ArrayList<AppInfo> filterApps(ArrayList<AppInfo> apps, String searchQuery)
  {
    ArrayList<AppInfo> filteredAppsList = new ArrayList<AppInfo>();
    try
    {
      for (AppInfo app : apps)
      {
        // Case-insensitive substring match on the label, e.g. the query map matches Maps.
        if (app.name.toLowerCase(Locale.US).contains(searchQuery.toLowerCase(Locale.US)))
        {
          filteredAppsList.add(app);
        }
      }
      return filteredAppsList;
    }
    catch (Exception e)
    { // ignore
    }
    // On any exception, such as a null query, the unfiltered list is returned.
    return apps;
  }

  /**
   * Feeds the upload percentage into the progress dialog's status line; the uploader calls it on
   * the uploading thread, so the text change goes through runOnUiThread.
   */
  class UploadProgressListener implements MediaHttpUploaderProgressListener
  {
    public UploadProgressListener()
    {
    }

    @Override
    public void progressChanged(final MediaHttpUploader uploader)
    {
      switch (uploader.getUploadState())
      {
      // Only in-progress updates are shown; start and completion states change nothing.
      case MEDIA_IN_PROGRESS:
        if (!cancelled)
        {
          activity.runOnUiThread(new Runnable()
          {
            public void run()
            {
              try
              {
                if (statusText != null)
                {
                  // The percentage is getProgress() times 100, rounded.
                  statusText.setText(currentLabel + " ... " +
                      "(" + Math.round(uploader.getProgress() * 100)  + " %" + ")");
                }
              }
              catch (Exception e)
              { // ignore
              }
            }
          });
        }
        break;
      default:
        break;
      }
    }
  }

  /**
   * Only stores the activity and creates the Drive helper; no Drive client exists until
   * AppListLoaderTask runs.
   */
  DriveBackupManager(Activity activity)
  {
    this.activity = activity;
    this.driveHelper = new DriveService();
  }
}
