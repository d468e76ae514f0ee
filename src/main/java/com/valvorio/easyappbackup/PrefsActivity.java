/*
 * Settings screen built from R.xml.prefs, where most entries open a dialog, a market page or a
 * feedback email. The backup path entry runs a chain of steps: showPathDialog offers up to three
 * storage locations and a text field. On OK, checkFolderWritable probes the folder. If the probe
 * fails on KitKat or later and one of the app's own external folders is writable,
 * showKitKatStorageInfo explains this and reopens the path dialog on that folder. Only a path that
 * passes the probe is saved as "sdcard_backup_path" and shown as the entry's summary. Analytics
 * start and stop reporting follow the "analytics" preference.
 */
package com.valvorio.easyappbackup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.File;
import java.util.ArrayList;

public class PrefsActivity extends PreferenceActivity {
	private Preference backupPathPref;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.prefs);
		// With readAgain false, the XML defaults are written only if defaults were never applied
		// before, so saved user choices are kept.
		PreferenceManager.setDefaultValues(this, R.xml.prefs, false);

		findPreference("system_apps").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference p) {
				// Returning false leaves the click unhandled, so the preference's own behaviour
				// still runs; RESULT_OK is set as the activity result.
				setResult(RESULT_OK);
				return false;
			}
		});
		backupPathPref = findPreference("sdcard_backup_path");
		backupPathPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference p) {
				if(BackupUtils.isExternalStorageMounted()){
					// A null default shows whether a path was ever saved; if not, the default
					// backup folder is offered instead.
					String bkpPath = BackupUtils.getDefaultPrefString(PrefsActivity.this, "sdcard_backup_path", null);
					if (bkpPath == null) {
						bkpPath = BackupUtils.getBackupFolderPath(PrefsActivity.this);
						showPathDialog(bkpPath);
					}else{
						showPathDialog(bkpPath);
					}
				}
				setResult(RESULT_OK);
				return false;
			}
		});
		// Shows the saved path, or the default backup folder when none is saved.
		backupPathPref.setSummary(BackupUtils.getDefaultPrefString(PrefsActivity.this, "sdcard_backup_path", BackupUtils.getBackupFolderPath(PrefsActivity.this)));
		findPreference("moreapps").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference p) {
				try{
					Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("market://search?q=pub:Example+Developer"));
					marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
					startActivity(marketIntent);
				}catch(Exception e){}
				return false;
			}
		});

		findPreference("key_rate_it").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference p) {
				BackupUtils.openMarketPage(PrefsActivity.this, "com.valvorio.easyappbackup");
				return false;
			}
		});

		findPreference("key_feedback").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference p) {
				try{
					BackupUtils.sendFeedbackEmail(PrefsActivity.this);
				}catch(Exception e){}
				return false;
			}
		});
		((CheckBoxPreference) findPreference("ads")).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference p, Object v) {
				try{
					Boolean value = (Boolean)v;
					// The alert appears only when ads are switched off; returning true in every
					// case lets the new value be stored.
					if(!value){
						BackupUtils.showAlertDialog(PrefsActivity.this,"\n"+"Ads are disabled. Restart the app!"+"\n",null,0,R.string.ok,0,false,false);
					}
				}catch(Exception e){}
				return true;
			}
		});
		findPreference("key_about").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference p) {
				try{
					BackupUtils.showAboutDialog(PrefsActivity.this);
				}catch(Exception e){}
				return false;
			}
		});
		findPreference("disclaimer").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference p) {
				BackupUtils.showAlertDialog(PrefsActivity.this,getString(R.string.disclaimermessage),getString(R.string.disclaimer),R.drawable.ic_launcher,R.string.ok,0,false,false);
				return false;
			}
		});
	}

	private void showPathDialog(String bkpPath) {
		AlertDialog.Builder adb;
		LinearLayout dlgLayout;
		TextView dlgTitle;
		RadioGroup rGroup;
		// A null path falls back to the storage root, and the bare root also gets a trailing
		// slash, so "/mnt/sdcard" becomes "/mnt/sdcard/".
		if(bkpPath==null){
			bkpPath = Environment.getExternalStorageDirectory().toString() + "/";
		}
		if(bkpPath.contentEquals(Environment.getExternalStorageDirectory().toString())){
			bkpPath = Environment.getExternalStorageDirectory().toString() + "/";
		}
		if(BackupUtils.isExternalStorageMounted()){
			adb = new AlertDialog.Builder(this);
			adb.setIcon(R.drawable.ic_launcher);
			adb.setTitle(getString(R.string.sdcard_path));
			dlgLayout = new LinearLayout(this);
			dlgLayout.setOrientation(LinearLayout.VERTICAL);
			dlgLayout.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
			final EditText pathInput = new EditText(this);
			rGroup = new RadioGroup(this);
			rGroup.setLayoutParams(new RadioGroup.LayoutParams(
					RadioGroup.LayoutParams.FILL_PARENT,RadioGroup.LayoutParams.WRAP_CONTENT));
			rGroup.setOrientation(RadioGroup.VERTICAL);
			final ArrayList<String> pathList = BackupUtils.getStorageLocations(this);
			// Only the first three locations get a button, labelled default, external 1 and
			// external 2; later entries are ignored. Each button fills the text field with its
			// location plus "/" and the default folder name. A button is pre-checked when the
			// current path starts with its location.
			for(int i=0;i<pathList.size();i++){
				if(i==0){
					RadioButton radioButton = new RadioButton(this);
					radioButton.setText(getString(R.string.default_storage));
					radioButton.setLayoutParams(new RadioGroup.LayoutParams(
							RadioGroup.LayoutParams.WRAP_CONTENT,
							RadioGroup.LayoutParams.WRAP_CONTENT,1.0f));
					radioButton.setTextColor(Color.WHITE);
					radioButton.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v) {
							pathInput.setText(pathList.get(0)+"/"+getString(R.string.default_folder));
						}
					});
					rGroup.addView(radioButton);
					if(bkpPath.startsWith(pathList.get(0))){
						radioButton.setChecked(true);
					}
				}
				if(i==1){
					String secondLocation = getString(R.string.external_storage)+" 1";
					RadioButton radioButton = new RadioButton(this);
					radioButton.setText(secondLocation);
					radioButton.setLayoutParams(new RadioGroup.LayoutParams(
							RadioGroup.LayoutParams.WRAP_CONTENT,
							RadioGroup.LayoutParams.WRAP_CONTENT,1.0f));
					radioButton.setTextColor(Color.WHITE);
					radioButton.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v) {
							pathInput.setText(pathList.get(1)+"/"+getString(R.string.default_folder));
						}
					});
					rGroup.addView(radioButton);
					if(bkpPath.startsWith(pathList.get(1))){
						radioButton.setChecked(true);
					}
				}
				if(i==2){
					String thirdLocation = getString(R.string.external_storage)+" 2";
					RadioButton radioButton = new RadioButton(this);
					radioButton.setText(thirdLocation);
					radioButton.setLayoutParams(new RadioGroup.LayoutParams(
							RadioGroup.LayoutParams.WRAP_CONTENT,
							RadioGroup.LayoutParams.WRAP_CONTENT,1.0f));
					radioButton.setTextColor(Color.WHITE);
					radioButton.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v) {
							pathInput.setText(pathList.get(2)+"/"+getString(R.string.default_folder));
						}
					});
					rGroup.addView(radioButton);
					if(bkpPath.startsWith(pathList.get(2))){
						radioButton.setChecked(true);
					}
				}
			}
			if(pathInput!=null){
				// The field is prefilled only when BackupUtils.ensureDirectoryExists returns true
				// for the path; otherwise it starts empty.
				if(BackupUtils.ensureDirectoryExists(this, bkpPath)){
					pathInput.setText(bkpPath);
				}
			}
			dlgLayout.addView(rGroup);
			dlgLayout.addView(pathInput);
			adb.setView(dlgLayout);
			adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// A false result returns without saving, since checkFolderWritable has already
					// shown a toast or the storage info dialog. An exception reopens the dialog at
					// the storage root and shows a toast.
					String path = pathInput.getText().toString();
					try{
						if(!checkFolderWritable(path))
							return;
					}catch(Exception e){
						showPathDialog(null);
						BackupUtils.showToast(PrefsActivity.this, getString(R.string.cannot_write_to_folder),Gravity.CENTER,40,Toast.LENGTH_LONG);
						return;
					}
					// The path is stored and shown only after the write probe succeeds.
					BackupUtils.setDefaultPrefString(PrefsActivity.this, "sdcard_backup_path", path);
					backupPathPref.setSummary(path);	
				}
			});
			adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();	
				}
			});
			AlertDialog folderPathDialog = adb.create();
			folderPathDialog.show();
			// The platform's "alertTitle" view is looked up by name after show(); when it is not
			// found, the title keeps its default size.
			dlgTitle =(TextView) folderPathDialog.findViewById(this.getResources().getIdentifier("alertTitle", "id", "android"));
			if(dlgTitle!=null) {
				dlgTitle.setTextSize(15);
			}
		}else{
			BackupUtils.showToast(this, getString(R.string.no_external_storage),Gravity.BOTTOM,40,Toast.LENGTH_SHORT);
		}
	}

	@SuppressLint("NewApi") 
	private boolean checkFolderWritable(String path){
		try{
			if(!BackupUtils.canWriteToFile(this, path+"/tmpFile")) { 
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					Toast.makeText(this, this.getString(R.string.cannot_write_to_folder), Toast.LENGTH_LONG).show();
					return false;
				}
				File[] files = getExternalFilesDirs(null);
				if(files!=null) {
					for (File f: files) {
						if(BackupUtils.canWriteToPath(this, f.getPath())) {
							showKitKatStorageInfo(f.getPath());
							return false;
						}
					}
				}
				// No app folder can be written either.
				Toast.makeText(this, this.getString(R.string.cannot_write_to_folder), Toast.LENGTH_LONG).show();
				return false;
			}
		}catch(Exception e){
			// The caller reopens the dialog and says the folder can't be written.
			throw e;
		}
		return true;
	}
	/**
	 * Builds an HTML message that highlights mainPath and includes a link. OK reopens the path
	 * dialog prefilled with mainPath + "/" + the default folder name, and cancel just closes it.
	 */
	private void showKitKatStorageInfo(final String mainPath){
		try{
			String msg = getString(R.string.sd_card_kitkat_info)+" ";
			msg += getString(R.string.except_for_this_location)+":<br><br>";
			msg += "<font color=\"#65C5E8\">"+mainPath+"/</font><br><br>";
			msg += getString(R.string.use_to_this_location);
			msg += "<br><br>";
			msg += "<small><font color=\"#8BAEBB\">("+getString(R.string.see_more_info_link)+":<br><a href=\"https://info.example/sd-card-access\">https://info.example/sd-card-access</a>)"+"</font></small><br>";
			AlertDialog.Builder sdInfoBuilder = new AlertDialog.Builder(this);
			sdInfoBuilder.setIcon(R.drawable.ic_launcher);
			sdInfoBuilder.setTitle(R.string.app_name);
			sdInfoBuilder.setMessage(Html.fromHtml(msg));
			sdInfoBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					showPathDialog(mainPath+"/"+getString(R.string.default_folder));
					dialog.dismiss();
				}
			});
			sdInfoBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog sdInfoDialog = sdInfoBuilder.create();
			sdInfoDialog.show();
			TextView dialogContentView = (TextView) sdInfoDialog.findViewById(android.R.id.message);
			// The message view exists only after show(), and LinkMovementMethod makes the link in
			// the HTML tappable.
			dialogContentView.setMovementMethod(LinkMovementMethod.getInstance());
		}catch(Exception e){}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The "analytics" preference defaults to true, and onStop checks the same preference
		// before reporting the stop.
		if (BackupUtils.getDefaultPrefBool(this, "analytics", true)){
			GoogleAnalytics.getInstance(this).reportActivityStart(this);
		}
	}
	@Override
	public void onStop() {
		super.onStop();
		if (BackupUtils.getDefaultPrefBool(this, "analytics", true)){
			GoogleAnalytics.getInstance(this).reportActivityStop(this);
		}
	}
}
