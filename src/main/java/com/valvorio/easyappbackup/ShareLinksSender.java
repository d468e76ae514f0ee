/*
 * Builds an HTML table of Play Store links for backed-up apps and offers it through a send
 * chooser, and separately shares a single APK file. exportLinks starts one ExportTask for each
 * non-null list. Each task resets linkCount and shows a progress dialog on the UI thread, then
 * writes the table row by row to a private file in the background. It then copies that file into
 * the app data directory and, back on the UI thread, emails the copy if at least one row was
 * numbered. The output stream, both lists and linkCount are fields shared by every task this
 * instance starts.
 */
package com.valvorio.easyappbackup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ShareLinksSender {
	
	private Activity activity;
	private FileOutputStream outputStream;
	private ArrayList<SdCardBackupManager.AppInfo> sdCardApps;
	private ArrayList<DriveBackupManager.AppInfo> driveApps;
	/**
	 * Running row number shared with ExportTask: reset to 1 before each export, read and then
	 * increased once per row, so after two rows it is 3.
	 */
	private int linkCount;
	
	ShareLinksSender(Activity activity) {

		this.activity = activity;
	}
	
	/**
	 * Passing null for both lists starts nothing, and passing both starts two tasks that write the
	 * same file name.
	 */
	protected void exportLinks(ArrayList<SdCardBackupManager.AppInfo> sdCardApps,
			ArrayList<DriveBackupManager.AppInfo> driveApps){
		if(sdCardApps != null) {
			this.sdCardApps = sdCardApps;
			ExportTask task = new ExportTask();
			task.execute();
		}
		if(driveApps != null) {
			this.driveApps = driveApps;
			ExportTask task2 = new ExportTask();
			task2.execute();
		}
	}
	
	/**
	 * Offers the file through an email-type chooser, with the current time, formatted like "Mar
	 * 05, 2024 14:30:00" with a 1–24 hour, added to the subject. Any exception is caught and the
	 * method returns quietly.
	 */
	private void emailFile(File file) {
		try{
			// An empty or absent file reports length 0, so no chooser is shown.
			if (file.length() != 0L) {
			String subject = this.activity.getString(R.string.market_links) + " " + DateFormat.format("MMM dd, yyyy kk:mm:ss", System.currentTimeMillis());
			Intent intent = new Intent("android.intent.action.SEND");
			intent.setType("message/rfc822");
			intent.putExtra("android.intent.extra.EMAIL", "");
			intent.putExtra("android.intent.extra.SUBJECT", subject);
			intent.putExtra("android.intent.extra.TEXT", subject);
			intent.putExtra("android.intent.extra.STREAM", Uri.parse("file://" + file.getPath()));
			this.activity.startActivity(Intent.createChooser(intent, this.activity.getString(R.string.send_by)));
			}
			return;
		} catch (Exception e){
			
		}
	}
	
	/**
	 * Sends the APK at the given filesystem path through a chooser, and ignores any exception
	 * raised while starting it.
	 */
	protected static void shareApk(String fileUri, Activity activity){
		 try {
		        Intent intent = new Intent(Intent.ACTION_SEND);

		        Uri uri = Uri.parse("file://" + fileUri);

		        intent.setType("application/vnd.android.package-archive");
		        intent.putExtra(Intent.EXTRA_STREAM, uri);
		        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.send_by)));
		    } catch (Exception e) { }
	}
	
	 /**
	  * Background export of the link table. The params come from execute() with no arguments, so
	  * they are an empty array and are handed back unchanged as the result.
	  */
	 protected class ExportTask extends AsyncTask<String, Integer, String[]> {
		    ProgressDialog dialog;
		    String[] results = null;
		    String prefix = "";
		    String html = "";

		    @Override
		    @SuppressLint("WorldReadableFiles")
		    protected String[] doInBackground(String... params) {
		    	return buildHtml(params);
		    }

		    /**
		     * Runs on the UI thread after the background work; the dialog may be null only if
		     * onPreExecute did not set it.
		     */
		    protected void dismissAndNotify(String[] params) {
		    	if (this.dialog != null)
		    	  this.dialog.dismiss();
		    	if (params != null)
		    		if (linkCount > 1){
		    			emailFile(new File(BackupUtils.getAppDataDirectory(activity)+"/Apps_Market_Links.html"));
			    	}
		    }

		    @SuppressLint("WorldReadableFiles")
			protected String[] buildHtml(String... params) {
		    	try{
		    		html = "<html><body><font face=\"verdana\"><style>table{border-collapse:collapse; border-style: solid; width: 100%; border-color : #333;}td,th{border:#333 solid 1px; padding:5px; word-wrap: break-word; overflow:hidden; font-size: 12px;} .noBottom {border-style : solid;border-width: 3px 3px 1px 3px;border-color : #333;}</style><table border=\"3\" cellpadding=\"5\" cellspacing=\"3\" bgcolor=\"#F8F8F8\" bordercolor=\"#606060\" width=100%><tr><th width=5% align=\"center\"></th><th width=25%>"
                    + activity.getString(R.string.name)+"</th><th width=20%>"+activity.getString(R.string.size)
                    + "</th><th width=50%>Url</th></tr>";
		    		// The private file is written first and copied out in the finally block below.
		    		outputStream = activity.openFileOutput("Apps_Market_Links.html", Context.MODE_WORLD_READABLE);
		    		outputStream.write(html.getBytes());
					outputStream.flush();
					try {
						if(sdCardApps != null) {
							for(int i=0; i<sdCardApps.size(); i++){
								SdCardBackupManager.AppInfo appInfo = sdCardApps.get(i);
								String size;
								try {
								// Keeps the text before the first "|", so "12 MB | extra" becomes
								// "12 MB"; if that fails, the whole text is used.
								size = appInfo.sizeAndDate.split("\\|")[0].trim(); }catch (Exception ex){
									size = appInfo.sizeAndDate;
								}
								String link, appName;
									link = "<a href=\"https://play.google.com/store/apps/details?id="+appInfo.packageName+"\"target=\"_blank\">"
										+"https://play.google.com/store/apps/details?id="+appInfo.packageName+" </a>";
									appName = appInfo.appName;
								try {
									// The row number is taken before the increment, so the first
									// row shows 1; a failed write skips only this row.
									html = "<tr><td align=\"center\">"+(linkCount++)+"</td><td>"+appName+"</td><td>"+size+"</td><td>"+link+"</td></tr>";
									outputStream.write(html.getBytes());
									outputStream.flush();
								}catch (Exception ex){
									
								}
							}
						}
						if(driveApps != null) {
							for(int i=0; i<driveApps.size(); i++){
								DriveBackupManager.AppInfo appInfo = driveApps.get(i);
								String size;
								try {
								size = appInfo.infoText.split("\\|")[0].trim(); }catch (Exception ex){
									size = appInfo.infoText;
								}
								String link, appName;
									link = "<a href=\"https://play.google.com/store/apps/details?id="+appInfo.packageName+"\"target=\"_blank\">"
										+"https://play.google.com/store/apps/details?id="+appInfo.packageName+" </a>";
									appName = appInfo.name;
								try {
									html = "<tr><td align=\"center\">"+(linkCount++)+"</td><td>"+appName+"</td><td>"+size+"</td><td>"+link+"</td></tr>";
									outputStream.write(html.getBytes());
									outputStream.flush();
								}catch (Exception ex){
									
								}
							}
						}
						// The closing tags are written only when no exception reached the outer
						// catch; otherwise the file ends mid-table.
						html = "</table></font></body></html>";
						outputStream.write(html.getBytes());
						outputStream.flush();
						outputStream.close();
					} catch (Exception ex) {
				    	return params;
				    }
					finally {
						// Runs whether or not writing succeeded, so the copy that emailFile reads
						// is refreshed even after a partial write.
						BackupUtils.copyFile(activity.getFileStreamPath("Apps_Market_Links.html"), new File(BackupUtils.getAppDataDirectory(activity)+"/Apps_Market_Links.html"));
					}
		    	}
		    	catch(Exception ex){
		    	}
		    	return params;
			}

		    @Override
			protected void onPostExecute(String[] params) {
		    	dismissAndNotify(params);
		    }

		    @Override
			protected void onPreExecute() {
		    	this.dialog = ProgressDialog.show(activity, null, activity.getString(R.string.please_wait));
		    	// A non-empty leftover file from an earlier export is removed before the new one
		    	// is written.
		    	if(activity.getFileStreamPath("Apps_Market_Links.html").length() != 0L) activity.deleteFile("Apps_Market_Links.html");
				linkCount = 1;
		    }
		  }

}
