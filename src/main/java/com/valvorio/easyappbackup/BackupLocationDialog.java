/*
 * Shows a two-row dialog for choosing where backups are stored, SD card or Google Drive, with an
 * icon on each row. Choosing a mounted SD card or an already connected Drive saves
 * "backuplocation" in the default preferences, sets the matching AppState flag and relaunches the
 * app's launch activity with NEW_TASK and CLEAR_TOP. An unmounted card shows an alert instead. An
 * unconnected Drive opens DrivePrefsActivity for a result, marked as a first run. Any exception
 * thrown in the click handler is swallowed.
 */
package com.valvorio.easyappbackup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

public class BackupLocationDialog {

    private Activity activity = null;
    /**
     * The activity supplies the strings, resources and view lookup, and it starts the follow-up
     * activities.
     */
    BackupLocationDialog(Activity activity){
        this.activity = activity;
    }

    protected void show(){

        // The order fixes the positions: index 0 is the SD card and index 1 is Drive, and both
        // switches below depend on that.
        final String[] backupLocations = {
                activity.getString(R.string.sd_card),
                activity.getString(R.string.google_drive)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.backup_store));
        final ListAdapter adapter = new ArrayAdapter<String>(activity,
                android.R.layout.select_dialog_item, android.R.id.text1, backupLocations) {
            // Reuses the default row view and adds a left icon chosen by position. Any other
            // position gets resource 0, which leaves no icon.
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                if (tv != null) {
                    int iconRes = 0;
                    switch (position) {
                        case 0:
                            iconRes = R.drawable.sdcard;
                            break;
                        case 1:
                            iconRes = R.drawable.googledrive;
                            break;
                        default:
                            break;
                    }
                    tv.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
                    // Converts 6dp to pixels. At density 2.75 this gives 16.5 + 0.6 = 17.1, cast
                    // to 17; at density 1.5 it gives 9.6, cast to 9. The 0.6 offset rounds up only
                    // fractions of 0.4 or more.
                    tv.setCompoundDrawablePadding((int) (6F * activity.getResources()
                            .getDisplayMetrics().density + .6F));
                }
                return v;
            }
        };

        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int pos) {
                try{
                    // Neither choice does anything unless the host activity's layout contains this
                    // button; the button is only tested for null.
                    final ImageButton backupLocationsBtn = (ImageButton) activity.findViewById(R.id.backup_locations);

                    switch(pos) {
                        case 0:
                            if (backupLocationsBtn != null){
                                boolean mExternalStorageAvailable;
                                // The preference is saved only when storage is mounted, so an
                                // unmounted card leaves the previous location in place.
                                mExternalStorageAvailable = BackupUtils.isExternalStorageMounted();
                                if(mExternalStorageAvailable) {
                                    BackupUtils.setDefaultPrefString(activity, "backuplocation", "sdcard");
                                    AppState.sdcardSelected = true;
                                    // Relaunching the launch intent with CLEAR_TOP brings the app
                                    // back to its start screen, where the newly chosen location
                                    // applies.
                                    Intent i = activity.getPackageManager()
                                            .getLaunchIntentForPackage(activity.getPackageName());
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    activity.startActivity(i);
                                }
                                else{
                                    BackupUtils.showAlertDialog(activity, activity.getString(R.string.no_external_storage), null, 0,
                                            R.string.ok, 0, false, false);
                                }
                            }
                            break;
                        case 1:
                            if (backupLocationsBtn != null) {
                                // A missing "drive_connected" setting counts as false, so a fresh
                                // install takes the setup path.
                                final boolean driveConnected = BackupUtils.getDefaultPrefBool
                                        (activity, "drive_connected", false);
                                if (driveConnected) {
                                    AppState.driveSelected = true;
                                    BackupUtils.setDefaultPrefString(activity, "backuplocation", "drive");
                                    Intent i = activity.getPackageManager()
                                            .getLaunchIntentForPackage(activity.getPackageName());
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    activity.startActivity(i);
                                }
                                else{
                                    // The extra is the string "true", not a boolean. Request code
                                    // 4 identifies this call in the activity's onActivityResult.
                                    Intent i = new Intent(activity, DrivePrefsActivity.class);
                                    i.putExtra("firstrun","true");
                                    AppState.drivePrefsFirstRun = true;
                                    activity.startActivityForResult(i, 4);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }catch (Exception e) {}
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
