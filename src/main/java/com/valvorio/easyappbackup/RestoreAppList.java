/*
 * Shows the backups kept in a Google Drive folder as a list and handles restoring, sending,
 * sharing and deleting them. LoadTask lists the folder in the background, turns each metadata text
 * file into an AppInfo through addApp, then sorts the rows and binds them to an AppAdapter on the
 * UI thread. A row click finds the matching AppInfo and opens one of two option dialogs; their
 * choices start a DownloadTask, a Play Store intent, a share, or a confirmed DeleteTask. The
 * driveFiles name-to-id map, the apps list, the selected row and one shared progress dialog carry
 * state between these steps, so a load must finish before a row can act on it.
 */
package com.valvorio.easyappbackup;

import static com.valvorio.easyappbackup.SdCardBackupManager.isPackageMissing;
import static com.valvorio.easyappbackup.BackupUtils.formatSize;
import static com.valvorio.easyappbackup.BackupUtils.getDefaultPrefBool;
import static com.valvorio.easyappbackup.BackupUtils.getDefaultPrefString;
import static com.valvorio.easyappbackup.BackupUtils.getPrefsStringOrDefault;
import static com.valvorio.easyappbackup.BackupUtils.isNetworkAvailable;
import static com.valvorio.easyappbackup.BackupUtils.shareText;
import static com.valvorio.easyappbackup.BackupUtils.showAlertDialog;
import static com.valvorio.easyappbackup.BackupUtils.showToast;
import static com.valvorio.easyappbackup.BackupUtils.updateDriveSpace;
import static com.valvorio.easyappbackup.BackupUtils.vibrate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.http.GenericUrl;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressLint({"StringFormatMatches", "StringFormatInvalid"})
public class RestoreAppList {
	
	private Activity activity;
	private AppAdapter adapter;
	private ListView listView;
	// Drive listing from the last non-search load; DeleteTask walks it to find every file
	// belonging to one backup.
	private List<File> driveFileList;
	// Every backup built from the folder's metadata files; null means the next load rebuilds it
	// from Drive.
	private ArrayList<AppInfo> apps;
	// Result of the last search filter; in search mode the adapter wraps this list rather than
	// apps.
	private ArrayList<AppInfo> filteredApps;	
	// Row count shown in the appsNum view, raised once per metadata file during a load and reset
	// to the list size when it ends.
	private int appCount;
	// Drive client built lazily on the first connected load and reused by later loads, downloads
	// and deletions.
	private Drive driveService;
	// Maps each Drive file name to its file id; put overwrites, so when two files share a name the
	// last one listed wins.
	private ContentValues driveFiles;
	private DriveService driveHelper;
	private ProgressDialog progressDialog;
	// When true, LoadTask filters the cached apps by searchQuery instead of querying Drive.
	private boolean searchMode;
	private String searchQuery;
	// Holder of the last clicked row; its fileName is the key findSelectedApp searches for.
	private ViewHolder selectedHolder;
	// Backup the option dialogs, confirmDelete and removeSelectedApp act on.
	private AppInfo selectedApp;
	
	// Only keeps the activity and a helper; nothing is loaded until reload is called.
	RestoreAppList(Activity act){		
		activity = act;
		driveHelper = new DriveService();	
	}
	
	// Starts a load; when AppState.driveListChanged is set, the cached apps are dropped first so
	// the folder is read again rather than only re-sorted.
	protected void reload() {		
		// Drop the cached list so it is fetched again from Drive
		if(AppState.driveListChanged){
			AppState.driveListChanged = false;
			clearApps();
		}
		new LoadTask().execute();
	}
	
	// Searches the full apps list, not the adapter's list, so a row from a filtered search still
	// resolves to the same AppInfo object; returns null when no row matches or the lookup throws.
	private AppInfo findSelectedApp(){
		try{
			if((apps != null)&&(!apps.isEmpty())){
				Iterator<AppInfo> itr = apps.iterator();
				AppInfo app;		
				while(itr.hasNext()){
					app = itr.next();
					// Rows are matched by backup file name, which holds package, versionCode and
					// version, so two versions of one app stay distinct.
					if(selectedHolder.fileName.contentEquals(app.fileName)){
						return app;
					}
				}
			}
		}catch(Exception e){}
		return null;
	}
	
	// Builds one AppInfo and appends it to apps on the UI thread, so the list is only touched on
	// that thread while the load runs in the background.
	protected void addApp(final String name, final String ver, final int vercode,
			final String pack, final Drawable icon, final int color,
			final long size, final long date, final String adsInfo, final String installInfo, 
			final String fileName) {
		activity.runOnUiThread(new Runnable() {	
			@Override
			public void run() {
				try{
					AppInfo app = new AppInfo();
					app.name = name;
					app.version = ver;
					app.versionCode = vercode;
					app.packageName = pack;
					app.icon = icon;
					app.color = color;
					// Precomputes the row's size and date text, formatSize output then " | " then
					// the date as MM-dd-yyyy.
					app.sizeDate = formatSize(size)+" | "+DateFormat.format("MM-dd-yyyy", date);
					app.adsInfo = adsInfo;
					app.size = size;
					app.date = date;
					app.installInfo = installInfo;
					app.fileName = fileName;
					apps.add(app);
				}catch(Exception e){}
			}
		});
	}
	
	// Dialog for a backup whose apk is on Drive; the order of restoreOptions fixes the meaning of
	// each index in the click switch below.
	protected void showRestoreOptions(final AppInfo appInfo){
		try{
			final String[] restoreOptions = new String[5];
			
			restoreOptions[0] = activity.getString(R.string.install_from, activity.getString(R.string.google_drive));
			restoreOptions[1] = activity.getString(R.string.install_from, activity.getString(R.string.google_play));
			restoreOptions[2] = activity.getString(R.string.delete);		
			restoreOptions[3] = activity.getString(R.string.send);
			restoreOptions[4] = activity.getString(R.string.share)+" "+activity.getString(R.string.market_link);
			
			AlertDialog.Builder restoreBuilder = new AlertDialog.Builder(activity);
			// The cast needs a bitmap icon; any other drawable throws, the outer catch swallows
			// it, and no dialog appears.
			Bitmap bitmap = ((BitmapDrawable) appInfo.icon).getBitmap();
			int desiredSize;
			try{
				DisplayMetrics metrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// Icon edge is a quarter of the screen width, so a 1080 pixel wide screen gives a
				// 270 pixel icon; 90 pixels is used if the metrics cannot be read.
				desiredSize = metrics.widthPixels / 4;
			}catch(Exception e1){
				desiredSize = 90;
			}
			restoreBuilder.setIcon(new BitmapDrawable(null, Bitmap.createScaledBitmap(bitmap, desiredSize, desiredSize, true)));
			restoreBuilder.setTitle(appInfo.name);
			ArrayAdapter<String> restoreAdapter = 
					new ArrayAdapter<String>(activity,
							R.layout.select_dialog_item, R.id.selectdialogtext1, restoreOptions){
				@Override
				public View getView(int position, View convertView, ViewGroup parent){
					View view = super.getView(position, convertView, parent);
					TextView textview = (TextView) view.findViewById(R.id.selectdialogtext1);
					if(textview != null){	
						try{
							// Before Honeycomb, dark text on a white clickable background is
							// forced; the catch applies the same style if the version check
							// throws.
							if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB){
								textview.setTextColor(Color.BLACK);
								textview.setBackgroundColor(Color.WHITE);
								textview.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.conversation_list_click));
							}
						}catch(Exception e){
							textview.setTextColor(Color.BLACK);
							textview.setBackgroundColor(Color.WHITE);
							textview.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.conversation_list_click));
						}
					}
				    return view;
				}
			};
			restoreBuilder.setAdapter(restoreAdapter, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	switch (which){
			    	case 0:		    											
			    		// Install and Play Store options do nothing for this backup app's own
			    		// package.
			    		if(!appInfo.packageName.contentEquals("com.valvorio.easyappbackup")){
			    			// The apk is fetched by the id stored under its ".apk" name, then the
			    			// "install" action opens the package installer.
			    			startDownload(driveFiles.getAsString(appInfo.fileName+".apk"), appInfo.fileName+".apk", "install");
			    		}
			    		break;
			    	case 1:
			    		if(!appInfo.packageName.contentEquals("com.valvorio.easyappbackup")){
			    			try{
			    				Intent marketIntent = new Intent(Intent.ACTION_VIEW, 
			    						Uri.parse("market://details?id="+appInfo.packageName));
			    				marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | 
									    				Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			    				// Request code 3 is the same one the installer intent uses in
			    				// onDownloadFinished.
			    				activity.startActivityForResult(marketIntent, 3);
			    			}catch (Exception e){}
			    		}
			    		break;
			    	case 2:
			    		confirmDelete();			    		
			    		break;
			    	case 3:
			    		// Unlike install, sending has no own-package guard.
			    		startDownload(driveFiles.getAsString(appInfo.fileName+".apk"), appInfo.fileName+".apk", "send");
			    		break;
			    	case 4:
			    		// Shares a Play Store web link as text, with the app name passed
			    		// alongside.
			    		shareText(activity, "https://play.google.com/store/apps/details?id="+appInfo.packageName, 
			    				appInfo.name);
			    		break;
			    	}
			    }
			});	
			restoreBuilder.show();
		}catch (Exception e){}
	}
	
	// Dialog for a backup whose metadata is on Drive but whose apk is not, so only Play Store,
	// delete and share are offered.
	protected void showNotInstalledOptions(final AppInfo appInfo){
		try {
			final String[] notInstalledOptions = new String[3];
			
			notInstalledOptions[0] = activity.getString(R.string.install_from, activity.getString(R.string.google_play));
			notInstalledOptions[1] = activity.getString(R.string.delete);
			notInstalledOptions[2] = activity.getString(R.string.share)+" "+activity.getString(R.string.market_link);
			
			AlertDialog.Builder notInstalledBuilder = new AlertDialog.Builder(activity);
			Bitmap bitmap = ((BitmapDrawable) appInfo.icon).getBitmap();
			int desiredSize;
			try{
				DisplayMetrics metrics = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
				// A sixth of the screen width here, so 1080 pixels gives a 180 pixel icon.
				desiredSize = metrics.widthPixels / 6;
			}catch(Exception e1){
				desiredSize = 90;
			}
			notInstalledBuilder.setIcon(new BitmapDrawable(null, Bitmap.createScaledBitmap(bitmap, desiredSize, desiredSize, true)));
			notInstalledBuilder.setTitle(appInfo.name);
			ArrayAdapter<String> notInstalledAdapter = 
					new ArrayAdapter<String>(activity,
							R.layout.select_dialog_item, R.id.selectdialogtext1, notInstalledOptions){
				@Override
				public View getView(int position, View convertView, ViewGroup parent){
					View view = super.getView(position, convertView, parent);
					TextView textview = (TextView) view.findViewById(R.id.selectdialogtext1);
					if(textview != null){	
						try{
							if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB){
								textview.setTextColor(Color.BLACK);
								textview.setBackgroundColor(Color.WHITE);
								textview.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.conversation_list_click));
							}
						}catch(Exception e){
							textview.setTextColor(Color.BLACK);
							textview.setBackgroundColor(Color.WHITE);
							textview.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.conversation_list_click));
						}
					}
				    return view;
				}
			};
			notInstalledBuilder.setAdapter(notInstalledAdapter, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	switch (which){
			    	case 0:		
			    		if(!appInfo.packageName.contentEquals("com.valvorio.easyappbackup")){
			    			try{
			    				Intent marketIntent = new Intent(Intent.ACTION_VIEW, 
			    						Uri.parse("market://details?id="+appInfo.packageName));
			    				marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | 
									    				Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			    				activity.startActivityForResult(marketIntent, 3);
			    			}catch (Exception e){}
			    		}
			    		break;
			    	case 1:
			    		confirmDelete();			    		
			    		break;
			    	case 2:
			    		shareText(activity, "https://play.google.com/store/apps/details?id="+appInfo.packageName, 
			    				appInfo.name);
			    		break;
			    	}
			    }
			});	
			notInstalledBuilder.show();
		}catch(Exception e){}
	}
	
	// Refreshes the selected row after an install attempt; the label is only ever set to installed
	// here, never cleared.
	protected void updateInstallStatus(){		
		try{
			if((selectedApp != null)&&(selectedHolder != null)){
				// isPackageMissing returning false means the package is present, so the installed
				// label is written into the adapter's item.
				if(!isPackageMissing(selectedApp.packageName, activity)){
					final int pos = adapter.getPosition(selectedApp);
					adapter.getItem(pos).installInfo = activity.getString(R.string.installed);
				}
				adapter.notifyDataSetChanged();
				// Flag set after the list changes for the selected row.
				AppState.driveSelected = true;
			}
		}catch(Exception e){}
	}
	
	// Case-insensitive substring match on the app name; both sides are lowercased with the US
	// locale, and an empty query keeps every row.
	private static ArrayList<AppInfo> filterApps(ArrayList<AppInfo> list, String searchQuery){
		final ArrayList<AppInfo> filtered = new ArrayList<AppInfo>();
		for (AppInfo appinfo : list) {		
			// A null name or a null query throws here, which the caller's catch swallows, leaving
			// filteredApps unchanged.
			if(appinfo.name.toLowerCase(Locale.US).contains(searchQuery.toLowerCase(Locale.US))){
				filtered.add(appinfo);
			}
		}
		return filtered;
	}
	
	// Asks before deleting; the positive button hands the selected backup's file name to
	// DeleteTask.
	private void confirmDelete(){
		try{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage(activity.getString(R.string.ask_to_delete, selectedApp.name));
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();	
					// selectedApp is read when the button is pressed, so it is the row selected at
					// that moment.
					new DeleteTask().execute(selectedApp.fileName);					
					}
				});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					}
				});
			builder.show();
		}catch(Exception e){}
	}
	
	// Takes the deleted backup out of the visible list and refreshes the row count; the adapter
	// removes it from whichever list it wraps.
	protected void removeSelectedApp(){
		try{
			if(selectedApp != null){
				adapter.remove(selectedApp);
				adapter.notifyDataSetChanged();		
				TextView appsNum = (TextView) activity.findViewById(R.id.appsNum);
				appsNum.setText(activity.getString(R.string.apps, adapter.getCount()));
				AppState.driveSelected = true;
				// In search mode the adapter holds the filtered list, so the full list is updated too
				if(filteredApps != null){
					for(int i = 0; i < apps.size(); i++){
						if(apps.get(i).equals(selectedApp)) apps.remove(i);
					}
				}
			}
		}catch(Exception e){}		
	}
	
	// Empties and nulls apps so the next LoadTask rebuilds it from Drive; the adapter is also
	// cleared so stale rows vanish.
	protected void clearApps(){
		try{
			if(apps != null){
				apps.clear();
				// Null, not just empty, is what makes doInBackground build the list again.
				apps = null;
			}
			if(adapter != null) adapter.clear();
		}catch(Exception e){}
	}

	// Deletes every Drive file of one backup (apk, icon and metadata) in the background, then
	// removes its row.
	class DeleteTask extends AsyncTask<String, Void, Void>{
		ProgressDialog progressDialog;
		/**
		 * True only when the device is online, Drive is connected and a listing exists; single
		 * delete failures are ignored and do not clear it.
		 */
		boolean success;

		@Override
		protected void onPreExecute() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressDialog = new ProgressDialog(activity);
					progressDialog.setMessage(activity.getString(R.string.please_wait));
					// Cancel here only closes the dialog; the deletion keeps running.
					progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
						}
					});
					progressDialog.show();
				}
			});
		}
		@Override
		protected Void doInBackground(String... params) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			try{
				boolean hasConnection = isNetworkAvailable(activity);
				boolean driveConnected = getDefaultPrefBool(activity, "drive_connected", false);
				// With no network or no Drive link nothing is deleted and success stays false.
				if(hasConnection&&driveConnected){
					if(driveFileList != null){
						for (File file : driveFileList) {	
							String fileName = file.getName();
							try{
								// Metadata files are matched by the backup base name: package-versionCode-version,
								// with "-sys" when the color field is not -1, as the list loader names them
								if(fileName.endsWith(".txt")){													
									String[] versionInfo = fileName.split("\\~");
									// Turns "Foo~1.2~12~com.example.foo~-1~…" into
									// "com.example.foo-12-1.2"; the ".txt" stays on the last
									// field, which is not used here.
									fileName = versionInfo[3]+"-"+versionInfo[2]+"-"+versionInfo[1];
									if(Integer.valueOf(versionInfo[4]) != -1) fileName += "-sys";
								}
							}catch(Exception e){}
							// apk and png names begin with the base name, so one substring test
							// catches all three files of the backup.
							if(fileName.contains(params[0])){
								try {
									driveService.files().delete(file.getId()).execute();
								} catch (IOException e) {}
							}
						}
						success = true;
					}
				}
			}catch(Exception e){}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// The row is removed whether or not the deletion ran; the error dialog appears only
			// when success is false.
			showResult(result);
		}
		protected void showResult(final Void result) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try{
						if(progressDialog != null){
							progressDialog.dismiss();
						}
						if(getDefaultPrefBool(activity, "vibration_key", true)) 
							vibrate(100, activity);
						removeSelectedApp();
						if(!success){
							showAlertDialog(activity, 
									activity.getString(R.string.connection_error, activity.getString(R.string.google_drive)), 
									null, 0, R.string.ok, 0, false, false);
						}
					}catch(Exception e) {}
				}
			});
		}
	}
	
	// Saves one Drive file into cacheDir under its id and returns that path, or null when the file
	// cannot be opened or the download fails.
	private String downloadFile(Drive service, String fileId, String cacheDir){
		File driveFile = driveHelper.getDriveFile(service, fileId);
		// Naming the cache file by the Drive id keeps two icons with the same file name from
		// overwriting each other.
		java.io.File targetFile = new java.io.File(cacheDir+java.io.File.separator+fileId);
		String targetPath = targetFile.getPath();		
		OutputStream out = null;
		try{
			 out = new FileOutputStream(targetFile);
			 Drive.Files.Get request = service.files().get(driveFile.getId());
			 request.getMediaHttpDownloader().setProgressListener(new DownloadProgressListener());
			 // Downloads in 256 KiB chunks, and each chunk reports progress to
			 // DownloadProgressListener.
			 request.getMediaHttpDownloader().setChunkSize(256*1024);
			 request.executeMediaAndDownloadTo(out);
			 out.close();
		    }catch (FileNotFoundException e){
		    	targetPath = null;
				}catch(IOException e1){
					targetPath = null;
					try{ out.close(); }catch(Exception ignore){}
				}
		return targetPath;
	}
	
	// The three strings become params in DownloadTask: Drive file id, local apk name, and action
	// ("install" or "send").
	private void startDownload(String fileId, String fileName, String action){
		new DownloadTask().execute(fileId, fileName, action);
	}
    
    // Downloads one apk from Drive into the app's files directory, then installs or sends it
    // according to the action string.
    class DownloadTask extends AsyncTask<String, Void, String[]>{

		@Override
		protected void onPreExecute() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {										
					progressDialog = new ProgressDialog(activity);
					progressDialog.setMessage(activity.getString(R.string.downloading)+" ...");
					progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							arg0.dismiss();
							// A cancelled task neither installs nor sends what it downloaded.
							DownloadTask.this.cancel(true);
						}
					});
					progressDialog.show();	
				}
			});
			
		}				
		@Override
		protected String[] doInBackground(String... params) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			@SuppressLint("WorldReadableFiles")
			OutputStream out = null;
			boolean hasConnection = isNetworkAvailable(activity);
			boolean driveConnected = getDefaultPrefBool(activity, "drive_connected", false);
			if(hasConnection&&driveConnected){
				// Resolves the file id through the helper first; the download URL is built from
				// the id it returns.
				File driveFile = driveHelper.getDriveFile(driveService, params[0]);					
				try {
					// World readable so the package installer can open the downloaded apk
					out = activity.openFileOutput(params[1], Context.MODE_WORLD_READABLE);
					MediaHttpDownloader downloader =
							new MediaHttpDownloader(driveService.getRequestFactory().getTransport(), 
								driveService.getRequestFactory().getInitializer());
					downloader.setProgressListener(new DownloadProgressListener());
					downloader.setChunkSize(256*1024);
					// Fetches the raw content through the Drive REST files endpoint with
					// alt=media, writing straight into the file stream.
					downloader.download(new GenericUrl(driveService.getBaseUrl()+"files/"+
							driveFile.getId()+"?alt=media"), out);									
				} catch (Exception ignore) {
					try{ out.close(); }catch(Exception closeIgnore){}
					// Returning null makes onDownloadFinished show the connection error instead of
					// acting on a partial file.
					params = null;
					return params;
				}	
				try{
					out.close();
				}catch(Exception ignore){}
			}
			return params;
		}		
		protected void onPostExecute(String[] params) {			
			onDownloadFinished(params);
		}		
		/**
		 * Runs on the UI thread after the download; a task cancelled from the dialog never reaches
		 * this method.
		 */
		protected void onDownloadFinished(final String[] results) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try{
						if(progressDialog != null){
							progressDialog.dismiss();
						}
						if(results != null){
							// "install" opens the apk through the system package installer, using
							// the same request code 3 as the Play Store intent.
							if(results[2].contentEquals("install")){
								Intent installerIntent = new Intent();
								installerIntent.setAction(Intent.ACTION_VIEW);
								installerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								// The apk was saved with openFileOutput, so getFileStreamPath
								// resolves the same file name to its full path.
								Uri fileUri = Uri.parse("file://"+activity.getFileStreamPath(results[1]).toString());
								installerIntent.setDataAndType(fileUri, "application/vnd.android.package-archive");
								activity.startActivityForResult(installerIntent, 3);		
							}
							// "send" hands the downloaded apk path to ShareLinksSender.
							if(results[2].contentEquals("send")){
								ShareLinksSender.shareApk(activity.getFileStreamPath(results[1]).toString(), activity);
							}
						}else{
							showAlertDialog(activity, 
									activity.getString(R.string.connection_error, activity.getString(R.string.google_drive)), 
									null, 0, R.string.ok, 0, false, false);
						}
					}catch(Exception e) {}
				}
			});
		}		
	}
    
    // Writes download progress into the shared progressDialog; only in-progress events change the
    // text.
    class DownloadProgressListener implements MediaHttpDownloaderProgressListener {
    	@Override
    	public void progressChanged(final MediaHttpDownloader downloader) {
        	switch (downloader.getDownloadState()) {
        	case MEDIA_IN_PROGRESS:
        		activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						try{
							if(progressDialog != null){
								// getProgress is a fraction from 0 to 1, so 0.4567 becomes "(46
								// %)" after scaling by 100 and rounding.
								progressDialog.setMessage(activity.getString(R.string.downloading)+" ... ("+
										Math.round(downloader.getProgress() * 100)+" %)");
							}
						}catch(Exception e) {}
					}
        		});
        		break;
        	default: break;
        	}
        }
    }
   
	// Per-row view cache; packageName and fileName are copied in so a click can find its AppInfo
	// without the position.
	class ViewHolder {
		ImageView icon;
		TextView name;
		TextView version;
		TextView sizeDate;
		TextView adsInfo;
		TextView installInfo;
		String packageName;
		String fileName;
	}
    
    // Binds AppInfo rows to the app_row_restore layout; items is the same list passed to the
    // superclass, so remove and clear act on it.
    protected class AppAdapter extends ArrayAdapter<AppInfo> {
    	
    	private ArrayList<AppInfo> items;
    	/**
    	 * Holder of the row being bound; each call reuses this one field.
    	 */
    	private ViewHolder holder;
    	
    	public AppAdapter(Context context, int textViewResourceId, ArrayList<AppInfo> objects) {
    		super(context, textViewResourceId, objects);
    		this.items = objects;
    	}
    	    	
    	@Override
        public View getView(int position, View convertView, ViewGroup parent){
        	View v = convertView;
            try{
                if (convertView != null) {
                    // A recycled row already carries its holder as a tag, so the layout is
                    // inflated only for new rows.
                    holder = (ViewHolder) convertView.getTag();
                }else{
                	LayoutInflater inflater = (LayoutInflater) activity.getSystemService
                		    (Context.LAYOUT_INFLATER_SERVICE);                	
                    v = inflater.inflate(R.layout.app_row_restore, parent, false);
                    holder = new ViewHolder();
                    holder.icon = (ImageView)v.findViewById(R.id.app_icon);
                    holder.name = (TextView)v.findViewById(R.id.app_name);
                    holder.version = (TextView)v.findViewById(R.id.app_version);
                    holder.sizeDate = (TextView)v.findViewById(R.id.app_size_date);
                    holder.adsInfo = (TextView)v.findViewById(R.id.app_ads_info);
                    holder.installInfo = (TextView)v.findViewById(R.id.install_info);
                    v.setTag(holder);
                }
                // Reads from the wrapped list directly; on any error the row is returned as it
                // stands.
                AppInfo app = items.get(position);
                if (app != null) {
                	holder.packageName = app.packageName;
                	holder.fileName = app.fileName;
                	holder.icon.setBackgroundDrawable(app.icon);
                	holder.name.setText(app.name);
                	holder.version.setText(app.version);
                	holder.name.setTextColor(app.color);
                	holder.sizeDate.setText(app.sizeDate);
                	holder.adsInfo.setText(app.adsInfo);
                	holder.installInfo.setText(app.installInfo);
                }
                return v;
            }catch(Exception e){
            	return v;
            }
        }
	}
    
	// Parsed metadata of one backup; fileName is the base name shared by its apk and png files on
	// Drive.
	protected static class AppInfo {
	    protected String name;
	    protected String version;
	    protected int versionCode;
	    protected String packageName;
	    protected Drawable icon;
	    protected int color;
	    /**
	     * Ready-made display text built in addApp, kept apart from size and date, which are used
	     * for sorting.
	     */
	    protected String sizeDate;
	    protected String adsInfo;
	    protected String installInfo;
	    protected long size;
	    protected long date;
	    protected String fileName;
	}
	
	// Alphabetical, ignoring case.
	private static Comparator<AppInfo> nameComparator = new Comparator<AppInfo>(){
		public int compare(AppInfo o1, AppInfo o2) {
			return (o1.name.compareToIgnoreCase(o2.name));
		}	
	};
	
	private static Comparator<AppInfo> dateComparator = new Comparator<AppInfo>(){
		public int compare(AppInfo o1, AppInfo o2) {
			return (String.valueOf(o1.date).compareTo(String.valueOf(o2.date)));
		}	
	};
	
	// Smallest backup first, compared as numbers.
	private static Comparator<AppInfo> sizeComparator = new Comparator<AppInfo>(){
		public int compare(AppInfo o1, AppInfo o2) {
			return Long.compare(o1.size, o2.size);
		}	
	};

	// Loads the list: in search mode it filters the cached apps, otherwise it reads the Drive
	// folder and builds them, then binds the result on the UI thread.
	class LoadTask extends AsyncTask<Void, Integer, Void> {
		boolean noConnection;
		ProgressBar loadingBar;
		TextView countView;
		About about; 

		@Override
		protected void onPreExecute() {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try{
						if((filteredApps != null)&&(!filteredApps.isEmpty())){
							filteredApps.clear();
						}
						if((filteredApps != null)&&(!filteredApps.isEmpty())){
							filteredApps.clear();
						}
						// The Drive listing is kept during a search because the filter works only
						// on cached data.
						if((driveFileList != null)&&(!searchMode)){
							driveFileList.clear();
						}
						listView = (ListView) activity.findViewById(R.id.app_check_list);
						// The list stays hidden until showLoadResult binds a non-empty result.
						listView.setVisibility(View.GONE);
						loadingBar = (ProgressBar) activity.findViewById(R.id.appsloading);
						loadingBar.setVisibility(View.VISIBLE);
						countView = (TextView) activity.findViewById(R.id.appsNum);
						if(countView != null){
							countView.setText(activity.getString(R.string.apps, 0));
						}
						// Counting starts from zero so each publishProgress adds one row to the
						// shown total.
						appCount = 0;
						TextView loc = (TextView) activity.findViewById(R.id.locationTextView);
						if(loc != null){
							loc.setText(activity.getString(R.string.google_drive));
						}
					}catch(Exception e) {}
				}
			});
		}

		@Override
		protected Void doInBackground(Void... params) {
			Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
			try{
				// A search makes no network call; it only needs apps from an earlier load.
				if(searchMode){
					filteredApps = filterApps(apps, searchQuery);
				}else{
					boolean hasConnection = isNetworkAvailable(activity);
					boolean driveConnected = getDefaultPrefBool(activity, "drive_connected", false);
					boolean loadIcons = getDefaultPrefBool(activity, "load_icons", false);
					if(hasConnection&&driveConnected){
						// The map is rebuilt on every connected load so it matches the current
						// folder.
						if(driveFiles != null){
							driveFiles.clear();
						}else{
							driveFiles = new ContentValues();	
						}
						String driveFolderId = getDefaultPrefString(activity, "drive_folder_id", null);
						// The client is built once from the account saved under "drivecred" and
						// reused afterwards.
						if(driveService == null){
							String userAccount = getPrefsStringOrDefault(activity, "drivecred", "username", "");
							driveService = driveHelper.buildDriveService(driveHelper.getCredential(activity, userAccount));
						}
						// Lists apk, png and text files directly under the backup folder, leaving
						// out trashed files.
						String query = "'"+driveFolderId+"'"+" in parents and " +
								"(mimeType='application/vnd.android.package-archive' or " +
								"mimeType='image/png' or " +
								"mimeType='text/plain') and " +
								"trashed=false";
						// Without a folder id no listing runs and the previous driveFileList, if
						// any, is used.
						if(driveFolderId != null){
							driveFileList = driveHelper.listDriveFiles(driveService, query);
						}
						if(driveFileList != null){
							for (File file : driveFileList) {
								// Name-to-id entries let the click handler and downloads find the
								// apk and png of a backup by name.
								driveFiles.put(file.getName(), file.getId());
							}
						}
						// Metadata is parsed only when the cache is empty; later loads reuse the
						// rows and refresh only the Drive map and space.
						if(apps == null){
							apps = new ArrayList<AppInfo>();
							String installed = activity.getString(R.string.installed);
							// Private scratch directory for downloaded icons.
							String cacheDir = activity.getDir("easyappbackuptmp", Context.MODE_PRIVATE).toString();
							Drawable defaultIcon = activity.getResources().getDrawable(R.drawable.default_app_icon);
							Iterator<Map.Entry<String, Object>> itr = driveFiles.valueSet().iterator();
							while (itr.hasNext()) {
								try {
									Map.Entry<String, Object> entry = itr.next();
									// Metadata file: name~version~versionCode~package~color~size~date~adsInfo.txt
									if (entry.getKey().endsWith(".txt")) {
										// Strips ".txt" and splits on "~" into eight fields; a
										// name with fewer fields throws and is skipped by the
										// catch below.
										String[] versionInfo = entry.getKey().substring(0, entry.getKey().length() - 4).split("\\~");
										String fileName;
										// A color field of -1 yields a base name without "-sys";
										// any other value appends "-sys", matching how DeleteTask
										// rebuilds it.
										if(Integer.valueOf(versionInfo[4]) == -1){
											fileName = versionInfo[3]+"-"+versionInfo[2]+"-"+versionInfo[1];
										}else{
											fileName = versionInfo[3]+"-"+versionInfo[2]+"-"+versionInfo[1]+"-sys";
										}
										Drawable appIcon;
										// Icons are downloaded only when the load_icons preference
										// is on; otherwise, or if the download fails, the default
										// icon is used.
										if(loadIcons){
											String appIconPath = downloadFile(driveService, 
													driveFiles.getAsString(fileName+".png"), 
													cacheDir);
											if(appIconPath != null){
												appIcon = Drawable.createFromPath(appIconPath);
											}else{
												appIcon = defaultIcon;
											}
										}else{
											appIcon = defaultIcon;
										}
										String installInfo;
										// The installed label is chosen when isPackageMissing
										// returns false for the backup's package.
										if(!isPackageMissing(versionInfo[3], activity)){
											installInfo = installed;
										}else{
											installInfo = "";
										}
										if((versionInfo != null)&&(appIcon != null)){
											addApp(versionInfo[0], versionInfo[1], Integer.valueOf(versionInfo[2]), 
													versionInfo[3], appIcon, Integer.valueOf(versionInfo[4]), 
													Long.valueOf(versionInfo[5]), Long.valueOf(versionInfo[6]), 
													versionInfo[7], installInfo, fileName);
										}
										// Counts each metadata file handled, so the shown total
										// grows while the folder is read.
										publishProgress();
									}
								}catch(Exception e) {}
							}
						}
						try{
							// Storage details are fetched for updateDriveSpace; a failure leaves
							// about null.
							if(driveService != null) about = driveService.about().get().execute();
						}catch(Exception e) {}
					}else{
						// Offline or unlinked, the list stays empty and a toast reports it after
						// the load.
						noConnection = true;
					}
				}
			}catch(Exception e) {}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			updateCount(progress);
		}

		@Override
		protected void onPostExecute(Void result) {
			showLoadResult(result);
		}
		protected void updateCount(Integer... progress) {
			try{
				if(countView != null){
					// Pre-increment so the first update shows 1.
					countView.setText(activity.getString(R.string.apps, ++appCount));
				} 			
			}catch(Exception e) {}
		}
		protected void showLoadResult(final Void result) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try{
						if(loadingBar != null) loadingBar.setVisibility(View.GONE);
						// Both branches bind the same way; only the list they wrap and the sorting
						// differ.
						if(searchMode){
							if((filteredApps != null)&&(!filteredApps.isEmpty())){				
								adapter = new AppAdapter(activity, R.layout.app_row_restore, filteredApps);
								if(listView != null){
									if(adapter != null){
										listView.setCacheColorHint(Color.TRANSPARENT);
										listView.setAdapter(adapter);
									}
									listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
										selectedHolder = (ViewHolder) view.getTag();
										if(selectedHolder != null){
											selectedApp = findSelectedApp();
											// A backup with its apk on Drive gets the full restore
											// menu; one with only metadata gets the reduced menu.
											if (driveFiles.containsKey(selectedApp.fileName+".apk")) {
												showRestoreOptions(selectedApp);
											} else {
												showNotInstalledOptions(selectedApp);
											}
										}
								    }
								});
								}
								try{
									listView.setVisibility(View.VISIBLE);
								}catch(Exception e){}
								// In search mode the count shows the number of matches.
								appCount = filteredApps.size();
							}
						}else{
							if((apps != null)&&(!apps.isEmpty())){												
								// The sort_by preference picks name, date or size, with name as
								// the default; any other value leaves the current order.
								String sortBy = getDefaultPrefString(activity, "sort_by", "name");
								if (sortBy.contentEquals("name")) {
									Collections.sort(apps, nameComparator);
								}
								if (sortBy.contentEquals("date")) {
									Collections.sort(apps, dateComparator);
								}
								if (sortBy.contentEquals("size")) {
									Collections.sort(apps, sizeComparator);
								}
								// The adapter wraps apps itself, so later removals and clears
								// change that list.
								adapter = new AppAdapter(activity, R.layout.app_row_restore, apps);
								if(listView != null){
									if(adapter != null){
										listView.setCacheColorHint(Color.TRANSPARENT);
										listView.setAdapter(adapter);
									}
									listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
										selectedHolder = (ViewHolder) view.getTag();
										if(selectedHolder != null){
											 selectedApp = findSelectedApp();
											 if (driveFiles.containsKey(selectedApp.fileName+".apk")) {
												 showRestoreOptions(selectedApp);
											 } else {
												 showNotInstalledOptions(selectedApp);
											 }
										}
								    }
								});
								}
								try{
									listView.setVisibility(View.VISIBLE);
								}catch(Exception e){}
								appCount = apps.size();						
							}
						}
						if(countView != null){
							countView.setText(activity.getString(R.string.apps, appCount));
						} 
						// Runs even when the list is empty, using whatever about holds, possibly
						// null.
						updateDriveSpace(activity, about);
						if(noConnection) 
							showToast(activity, activity.getString(R.string.no_connection), Gravity.CENTER, 20, Toast.LENGTH_SHORT);
					}catch(Exception e) {}
				}
			});
		}
	}
}
