/*
 * Shows the installed-apps screen and sends each user action to the backup target named by the
 * "backuplocation" preference: "sdcard" goes to an SdCardBackupManager and "drive" to a
 * DriveBackupManager. The archived list and settings open as separate activities through
 * startActivityForResult. onActivityResult then decides what to reload from the request code and
 * from static AppState flags. The side menu is inflated into the list container on each open and
 * removed by hideSideMenu. A non-null sideMenu with a parent means it is showing. Most steps
 * swallow exceptions, so a failing step leaves the screen unchanged.
 */
package com.valvorio.easyappbackup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

public class EasyAppBackupActivity extends Activity {

    /**
     * Built only while the location is "sdcard". The sdcard branches of backupAll,
     * reloadBackupLocation and the result handlers call it without a null check, so they need
     * onCreate or tabInstalled to have built it first.
     */
    private SdCardBackupManager sdCardManager;

    /**
     * Built on demand by onCreate, tabInstalled and backupAll. Result code 4 always replaces it
     * with a new instance.
     */
    private DriveBackupManager driveManager;

    /**
     * Cached copy of the "backuplocation" preference. Only "sdcard" and "drive" are matched, so
     * any other value makes every location-dependent action do nothing. Result code 4 sets it to
     * "drive" without writing the preference.
     */
    private String backupLocation;

    /**
     * Null whenever the side menu is hidden. Each open inflates a new instance.
     */
    private LinearLayout sideMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_easy_app_backup);
        // The tracker is fetched first. The opt-out is then applied only when the "analytics"
        // preference (default true) is off, and it is written only if it is not already set.
        try {
            EasyAppAplication application = (EasyAppAplication) getApplication();
            application.getTracker(EasyAppAplication.TrackerTarget.APP_TRACKER);

            if (!BackupUtils.getDefaultPrefBool(this, "analytics", true)) {
                if (!GoogleAnalytics.getInstance(this).getAppOptOut()) {
                    GoogleAnalytics.getInstance(this).setAppOptOut(true);
                }
            }
        } catch (Exception e) {
        }

        try {
            AppState.defaultTextSize = 0;

            BackupUtils.setupMainScreen(this);

            new PromoCallback(this).show();

            // An unset preference counts as "sdcard". The two location checks below are separate
            // ifs, so at most one of them matches.
            backupLocation = BackupUtils.getDefaultPrefString(this, "backuplocation", "sdcard");
            if (backupLocation.contentEquals("sdcard")) {

                ((ImageButton) findViewById(R.id.backup_locations)).setImageResource(R.drawable.sdcard_location);
                sdCardManager = new SdCardBackupManager(this);
                sdCardManager.reloadApps();
                // The free-space display is refreshed only for the SD card. Drive has no local
                // space to show.
                BackupUtils.updateSdCardSpace(this);
            }
            if (backupLocation.contentEquals("drive")) {
                ((ImageButton) findViewById(R.id.backup_locations)).setImageResource(R.drawable.googledrive_location);
                driveManager = new DriveBackupManager(this);
                driveManager.reloadAppList();
            }

            BackupUtils.clearCacheInBackground(this);
            
        } catch (Exception e) {
        }
    }

    /**
     * Re-reads the preference and reloads the list of the matching manager. It never constructs a
     * manager, so the manager for the selected location must already exist. It also raises the
     * AppState selected flag that onActivityResult consumes for request code 2.
     */
    private void reloadBackupLocation() {
        try {
            backupLocation = BackupUtils.getDefaultPrefString(this, "backuplocation", "sdcard");

            if (backupLocation.contentEquals("sdcard")) {
                AppState.sdcardSelected = true;
                sdCardManager.reloadApps();
            }

            if (backupLocation.contentEquals("drive")) {
                AppState.driveSelected = true;
                driveManager.reloadAppList();
            }

        } catch (Exception e) {
        }
    }

    public void onClickGetLocation(View v) {

        BackupLocationDialog dialog = new BackupLocationDialog(this);
        dialog.show();

    }

    /**
     * Switches to the installed tab. Unlike reloadBackupLocation, it sets the location icon and
     * builds a missing manager before reloading, so it also works after the location has changed.
     */
    public void tabInstalled(View view) {
        try {
            findViewById(R.id.tab_selector_left).setVisibility(View.VISIBLE);
            findViewById(R.id.tab_selector_right).setVisibility(View.INVISIBLE);

        } catch (Exception e) {
        }
        try {
            backupLocation = BackupUtils.getDefaultPrefString(this, "backuplocation", "sdcard");

            if (backupLocation.contentEquals("sdcard")) {

                ((ImageButton) findViewById(R.id.backup_locations)).setImageResource(R.drawable.sdcard_location);

                if (sdCardManager == null) {
                    sdCardManager = new SdCardBackupManager(this);
                }
                sdCardManager.reloadApps();
                BackupUtils.updateSdCardSpace(this);
            }

            if (backupLocation.contentEquals("drive")) {

                ((ImageButton) findViewById(R.id.backup_locations)).setImageResource(R.drawable.googledrive_location);

                if (driveManager == null) {
                    driveManager = new DriveBackupManager(this);
                }
                driveManager.reloadAppList();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Opens the archived list that matches the location: EasyAppRestoreActivity for "sdcard" or
     * EasyAppRestoreDriveActivity for "drive". It uses request code 2, which onActivityResult
     * handles when that screen closes.
     */
    public void tabArchived(View view) {
        try {
            findViewById(R.id.tab_selector_left).setVisibility(View.VISIBLE);
            findViewById(R.id.tab_selector_right).setVisibility(View.INVISIBLE);
        } catch (Exception e) {
        }
        backupLocation = BackupUtils.getDefaultPrefString(this, "backuplocation", "sdcard");

        if (backupLocation.contentEquals("sdcard")) {
            Intent in = new Intent(this, EasyAppRestoreActivity.class);
            startActivityForResult(in, 2);
        }

        if (backupLocation.contentEquals("drive")) {
            Intent in = new Intent(this, EasyAppRestoreDriveActivity.class);
            startActivityForResult(in, 2);
        }
    }

    /**
     * The option index maps to the stored "sort_by" value. For example, tapping the second entry
     * (which = 1) stores "date". The current location is then reloaded, so the list is re-sorted
     * at once.
     */
    private void showSortDialog() {

        CharSequence options[] = new CharSequence[]{getString(R.string.name), getString(R.string.date), getString(R.string.size)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.sort_by));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {

                    case 0:
                        BackupUtils.setDefaultPrefString(EasyAppBackupActivity.this, "sort_by", "name");
                        break;
                    case 1:
                        BackupUtils.setDefaultPrefString(EasyAppBackupActivity.this, "sort_by", "date");
                        break;
                    case 2:
                        BackupUtils.setDefaultPrefString(EasyAppBackupActivity.this, "sort_by", "size");
                        break;
                }
                reloadBackupLocation();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Uses the cached backupLocation rather than re-reading the preference. The Drive manager is
     * created on demand, but the SD card manager must already exist.
     */
    public void backupAll(View v) {

        try {

            if (backupLocation.contentEquals("sdcard")) {
                sdCardManager.backupAll();
            }

            if (backupLocation.contentEquals("drive")) {
                if (driveManager == null) {
                    driveManager = new DriveBackupManager(this);
                }

                driveManager.startBatchBackup();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs the action for the tapped menu item and then toggles the side menu. Tapping an item
     * while the menu is open therefore also closes it. A null view skips the actions and only
     * toggles.
     */
    public void OnClickMenu(View v) {

        if (v != null) {
            switch (v.getId()) {

                case R.id.backup_all:
                    backupAll(null);
                    break;

                case R.id.share_market_links:
                    try {
                        if (backupLocation.contentEquals("sdcard")) {
                            // ShareLinksSender.exportLinks takes the SD card list as its first
                            // argument and the Drive list as its second. The unused one is passed
                            // as null.
                            new ShareLinksSender(this).exportLinks(sdCardManager.getAppList(), null);
                        }

                        if (backupLocation.contentEquals("drive")) {
                            new ShareLinksSender(this).exportLinks(null, driveManager.getAppList());
                        }

                    } catch (Exception e) {
                    }
                    break;

                case R.id.refresh:
                    backupLocation = BackupUtils.getDefaultPrefString(this, "backuplocation", "sdcard");
                    reloadBackupLocation();
                    break;

                case R.id.settings:
                    Intent i = new Intent(this, PrefsActivity.class);
                    // Request code 1 triggers a reload only when the settings screen returns
                    // RESULT_OK.
                    startActivityForResult(i, 1);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                    break;

                case R.id.menu_share:
                    BackupUtils.shareText(this, "https://play.google.com/store/apps/details?id=com.valvorio.easyappbackup", getString(R.string.app_name));
                    break;

                case R.id.menu_sort_by:
                    showSortDialog();
                    break;

                case R.id.menu_about:
                    BackupUtils.showAboutDialog(this);
                    break;
            }
        }

        try {

            if (sideMenu != null && sideMenu.getParent() != null) {
                hideSideMenu();
            } else {
                RelativeLayout titlebar = (RelativeLayout) findViewById(R.id.maintitlebar);
                RelativeLayout statusBar = (RelativeLayout) findViewById(R.id.statusBar);
                LinearLayout tabsbar = (LinearLayout) findViewById(R.id.tabs_on_top);
                // The menu is inflated fresh each time, so hideSideMenu can drop it completely.
                sideMenu = (LinearLayout) View.inflate(this, R.layout.side_menu, null);
                RelativeLayout parent = (RelativeLayout) findViewById(R.id.my_app__list);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // The top margin is the title bar's measured height plus 5 px. For example, a 120
                // px bar gives 125 px, so the menu starts just below the bar. The measured height
                // is 0 until layout has run.
                params.setMargins(0, 5 + titlebar.getMeasuredHeight(), 0, 0);
                parent.addView(sideMenu, params);

                Animation animationSlideInLeft = AnimationUtils.loadAnimation(this,
                        R.anim.tr_from_left_to_right);
                sideMenu.startAnimation(animationSlideInLeft);

                ((LinearLayout) findViewById(R.id.right_padding_menu)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideSideMenu();
                    }
                });

            }

        } catch (Exception e) {
        }

    }

    /**
     * Removes the menu and clears the field in both the normal path and the exception path. This
     * way the next OnClickMenu always takes the open branch.
     */
    private void hideSideMenu() {

        try {

            if (sideMenu != null && sideMenu.getParent() != null) {

                Animation animationSlideOut = AnimationUtils.loadAnimation(this,
                        R.anim.tr_from_right_to_left);
                sideMenu.startAnimation(animationSlideOut);

                ((ViewManager) sideMenu.getParent()).removeView(sideMenu);
                sideMenu = null;
            }
        } catch (Exception e) {
            sideMenu = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {

        try {

            // Settings changes are applied only on RESULT_OK. A cancelled settings screen leaves
            // the list as it is.
            if (resultCode == RESULT_OK && requestCode == 1) {
                reloadBackupLocation();
            }

            // Runs when the archived list returns, whatever its result code. Each flag is cleared
            // before reloading, so a raised flag causes exactly one reload.
            if (requestCode == 2) {
                if (AppState.sdcardSelected) {
                    AppState.sdcardSelected = false;
                    reloadBackupLocation();
                }
                if (AppState.driveSelected) {
                    AppState.driveSelected = false;
                    reloadBackupLocation();
                }
            }

            // Request code 3 marks the shared list as changed and drops uninstalled apps from the
            // current manager's list.
            if (requestCode == 3) {
                if (backupLocation.contentEquals("sdcard")) {
                    AppState.sdcardListChanged = true;
                    sdCardManager.removeUninstalledApp();
                }
                if (backupLocation.contentEquals("drive")) {
                    AppState.driveListChanged = true;
                    driveManager.removeUninstalledApp();
                }
            }

            // Code 4 switches to Drive only when AppState.driveSelected is set. The flag is cleared
            // first so the switch happens once.
            if (requestCode == 4) {
                if (AppState.driveSelected) {
                    AppState.driveSelected = false;
                    // Only the cached field changes here. The preference still holds its old value
                    // until something else writes it.
                    backupLocation = "drive";
                    ((ImageButton) findViewById(R.id.backup_locations)).setImageResource(R.drawable.googledrive_location);
                    ((ProgressBar) findViewById(R.id.progressBarSpace)).setProgress(0);
                    ((TextView) findViewById(R.id.freeSpace)).setText("");

                    driveManager = new DriveBackupManager(this);
                    driveManager.reloadAppList();
                }
            }
        } catch (Exception e) {
        }

    }

    @Override
    public void onBackPressed() {
        // Cache clearing starts on every back press. Back then closes an open side menu; only when
        // the menu is closed does it leave the activity.
        BackupUtils.clearCacheInBackground(this);
        try {
            if (sideMenu != null && sideMenu.getParent() != null) {
                hideSideMenu();
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            super.onBackPressed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Activity start and stop are reported only while the "analytics" preference is on. onStop
        // reports before calling super, mirroring this method.
        if (BackupUtils.getDefaultPrefBool(this, "analytics", true)) {
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
    }

    @Override
    public void onStop() {
        if (BackupUtils.getDefaultPrefBool(this, "analytics", true)) {
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
        super.onStop();
    }

}
