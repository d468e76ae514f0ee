/*
 * Backs up a newly installed app when the "autobackup" preference is on, unless the package is
 * this app itself. onReceive resolves the package's PackageInfo, marks system or updated-system
 * apps with a "-sys" suffix and a colour, builds the ad tag list, then either starts a copy on a
 * background thread or hands the package name to UploadIntentService, according to the
 * "backuplocation" preference. The fields carry this state from onReceive into the worker thread
 * and saveIconAndInfo, so they must be filled before backupAppToSdcard runs. A plain .apk source
 * is copied as a file. Any other source gets a folder holding the icon PNG and a one-line info
 * file, and a success notification follows a fresh backup.
 */
package com.valvorio.easyappbackup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class PackageChangeReceiver extends BroadcastReceiver {
	private PackageInfo packageInfo;
	private PackageManager packageManager;
	private File apkFile;
	/**
	 * Stays "" for user apps and becomes "-sys" for system apps; it goes just before ".apk" in the
	 * backup file name.
	 */
	private String fileSuffix = "";
	private String backupPath = "";
	private String adTags = "";
	/**
	 * "-1" unless the app is a system app, which gets the parsed colour as a decimal int string;
	 * it is the fifth field of the info line.
	 */
	private String colorValue = "-1";
	private Context context;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		Uri data = intent.getData();
		String packageName = "",backupLocation = "sdcard";
		String[] uriParts;

		try {
			backupLocation  = BackupUtils.getDefaultPrefString(this.context, "backuplocation", "sdcard");
			// Package broadcasts carry a URI such as "package:x.y", so splitting on ':' leaves the
			// package name at index 1; a null URI or one without a colon throws and is swallowed
			// by the outer catch.
			uriParts = data.toString().split(":");
			packageName = uriParts[1];
			if(!packageName.contentEquals("com.valvorio.easyappbackup")) {
				if (intent.getAction().contentEquals("android.intent.action.PACKAGE_ADDED")) {
					if(BackupUtils.getDefaultPrefBool(this.context, "autobackup", false)) {
						packageManager = this.context.getPackageManager();
						try{
							// The activity, receiver and service lists are requested because
							// buildAdTagList reads them; a failed lookup is swallowed and
							// packageInfo keeps its current value.
							packageInfo = packageManager.getPackageInfo(packageName,PackageManager.GET_ACTIVITIES|PackageManager.GET_RECEIVERS|PackageManager.GET_SERVICES);
						}catch (Exception e) {}
						if (packageInfo!=null) {
							// Either flag set makes the masked value nonzero, so updated system
							// apps are marked as well.
							if (((packageInfo.applicationInfo.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) !=0)) {
								fileSuffix = "-sys";
								colorValue = String.valueOf(Color.parseColor("#D62121"));
							}
							// apkFile is used only for the size and modification time written into
							// the info line.
							if(packageInfo.applicationInfo.publicSourceDir!=null)
								apkFile = new File(packageInfo.applicationInfo.publicSourceDir);
							else
								apkFile = new File(packageInfo.applicationInfo.sourceDir);
							String noAds = this.context.getString(R.string.no_ads);

							// A null or empty ad tag list becomes the no_ads string, so the
							// last field of the info line is never empty.
							adTags = SdCardBackupManager.buildAdTagList(packageInfo.activities, packageInfo.services, packageInfo.receivers);
							if(adTags == null)
								adTags = noAds;
							if(adTags!=null && adTags.contentEquals(""))
								adTags = noAds;
							// Only "sdcard" and "drive" trigger any work; any other stored value
							// skips the backup.
							if(backupLocation.contentEquals("sdcard")){
								backupAppToSdcard();
							}
							if(backupLocation.contentEquals("drive")){
								Intent uploadIntent = new Intent(this.context, UploadIntentService.class);
								uploadIntent.putExtra("packageName", packageName);
								this.context.startService(uploadIntent);
							}
						}
					}
				}
			}
		}catch(Exception e){}
	}

	private void backupAppToSdcard(){
		try {
			// The copy runs off the broadcast thread; synchronized(this) locks this Thread object,
			// not the receiver.
			Thread thread = new Thread("doAppBackup"){
				public void run() {
					boolean alreadyBackedUp = false, backedUp = false;
					synchronized (this) {
						try{
							File saveFile;
							String savefilepath;
							if(BackupUtils.isExternalStorageMounted()){
								// A saved custom path wins, otherwise the default backup folder;
								// the folder is created if missing.
								backupPath  = BackupUtils.getDefaultPrefString(context, "sdcard_backup_path", BackupUtils.getBackupFolderPath(context));
								try{
									File tmpFolder = new File(backupPath);
									if(!tmpFolder.exists()){
										tmpFolder.mkdirs();
									}
								}catch(Exception e){}
								if(packageInfo.versionName == null){}
								// Source is not a single .apk: store icon and info in a folder instead
								if (!packageInfo.applicationInfo.publicSourceDir.endsWith(".apk")) {
									savefilepath = backupPath + File.separator +packageInfo.packageName+"-"+packageInfo.versionCode+"-"+packageInfo.versionName;
									saveFile = new File(savefilepath);
									if (!saveFile.isDirectory()) {
										saveFile.mkdirs();
										if(!saveIconAndInfo(savefilepath)){
											// After a failed write, the partial PNG, the .txt and
											// the folder are deleted only when
											// isExternalStorageEmpty(0) returns true.
											if(BackupUtils.isExternalStorageEmpty(0)){
												saveFile = new File(savefilepath+ File.separator+packageInfo.packageName+"-"+packageInfo.versionCode+"-"+packageInfo.versionName+".png");
												saveFile.delete();
												saveFile = new File(new File(savefilepath), packageInfo.packageName+"-"+packageInfo.versionCode+"-"+packageInfo.versionName+".txt");
												saveFile.delete();
												saveFile = new File(savefilepath);
												saveFile.delete();
											}
										}else backedUp=true;
									}
								} else {
									// For example "x.y-12-1.2-sys.apk" for a system app; an
									// existing file with that name counts as already backed up and
									// is not copied again.
									savefilepath = backupPath + File.separator+packageInfo.packageName+"-"+packageInfo.versionCode+"-"+ packageInfo.versionName+ fileSuffix+".apk";
									saveFile = new File(savefilepath);
									if(!saveFile.exists()){
										boolean success = BackupUtils.copyFile(packageInfo.applicationInfo.publicSourceDir, savefilepath);
										if(!success){
											if(BackupUtils.isExternalStorageEmpty(0)){
												apkFile = new File(savefilepath);
												apkFile.delete();
											}
										}else backedUp=true;
									}else alreadyBackedUp=true;
								}
							}
						}catch(Exception e){}finally{
							// Notify only when this run backed the version up
							if(backedUp && !alreadyBackedUp && BackupUtils.getDefaultPrefBool(context, "autobackup_notify", true)){
								NotificationHelper notificationHelper = new NotificationHelper(context);
								notificationHelper.showNotification(context.getString(R.string.backup_success),packageInfo.applicationInfo.loadLabel(packageManager).toString() + " " + packageInfo.versionName,context.getString(R.string.backup_success),1);
							}
						}
					}
				}
			};
			thread.start();
		}catch(Exception e){}
	}
	/**
	 * Writes the icon PNG and a .txt line
	 * "label~versionName~versionCode~package~colour~apkSize~apkModified~adTags". Returns true
	 * only when both are written. A non-bitmap icon is saved as the default icon, as in the app list.
	 */
	private boolean saveIconAndInfo(String savedir){
		OutputStream out=null;
		FileOutputStream fileOut=null;
		try{

			// The icon is turned into a bitmap, compressed as PNG at quality 100 into memory, then
			// copied to the file in 1024-byte chunks.
			Bitmap bitmap=BackupUtils.iconBitmap(context, packageInfo.applicationInfo.loadIcon(packageManager));
			ByteArrayOutputStream stream=new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] icon=stream.toByteArray(); 
			ByteArrayInputStream bis=new ByteArrayInputStream(icon);
			out=new FileOutputStream(new File(savedir+ File.separator+packageInfo.packageName+"-"+packageInfo.versionCode+"-"+packageInfo.versionName+".png"));
			byte[] buf=new byte[1024];
			int len;
			while((len=bis.read(buf))>0)
				out.write(buf,0,len);
			out.close();
			bis.close();
			try{
				File file = new File(new File(savedir), packageInfo.packageName+"-"+packageInfo.versionCode+"-"+packageInfo.versionName+".txt");
				fileOut = new FileOutputStream(file);
				OutputStreamWriter writer = new OutputStreamWriter(fileOut);
				// apkFile.length() is in bytes and lastModified() in milliseconds since the epoch;
				// the eight fields are joined with '~'.
				writer.write(packageInfo.applicationInfo.loadLabel(packageManager).toString()+"~"+packageInfo.versionName+"~"+packageInfo.versionCode+"~"+packageInfo.packageName+"~"+colorValue+"~"+apkFile.length()+"~"+apkFile.lastModified()+"~"+adTags);
				writer.flush();
				writer.close();
				return true;
			}catch(Exception e){
				// A failed info write closes the stream and falls through to return false, so the
				// caller treats the backup as failed.
				try{ fileOut.close(); }catch(Exception ignored){}
			}
			return false;
		}catch(Exception e){
			// A failed icon write closes the icon stream; the .txt file is not attempted.
			try{ out.close(); }catch(Exception ignored){}
		}
		return false;
	}
}
