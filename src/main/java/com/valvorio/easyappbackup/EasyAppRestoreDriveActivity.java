/*
 * Shows the Google Drive archive list in the shared main layout, with the right-hand tab selected.
 * A RestoreAppList loads and refreshes the list. Sorting and refresh raise
 * AppState.driveListChanged before reloading. A result with request code 3 is deferred to
 * onResume, which calls updateInstallStatus. It also holds a GoogleApiClient for the App Indexing
 * API. The client is built in onCreate, connected in onStart before the view action starts, and
 * disconnected in onStop after that action ends.
 */
package com.valvorio.easyappbackup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

public class EasyAppRestoreDriveActivity extends Activity {

    /**
     * Created and loaded once in onCreate. Later reloads go through reloadRestore.
     */
    private RestoreAppList driveRestoreLoader;

    /**
     * Set only by a request-code-3 result and cleared by every result. onResume reads it without
     * clearing it.
     */
    private boolean refreshPending;

    private LinearLayout sideMenu;

    private GoogleApiClient apiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_easy_app_backup);
        try {
            EasyAppAplication application = (EasyAppAplication) getApplication();
            application.getTracker(EasyAppAplication.TrackerTarget.APP_TRACKER);

        } catch (Exception e) {
        }

        try {
            ((ImageButton) findViewById(R.id.imagesbutton2)).setVisibility(View.INVISIBLE);
            findViewById(R.id.tab_selector_left).setVisibility(View.INVISIBLE);
            findViewById(R.id.tab_selector_right).setVisibility(View.VISIBLE);

        } catch (Exception e) {
        }

        // The location icon is always set to Drive here, because this screen lists only Drive
        // backups.
        ImageButton sourceButton = (ImageButton) findViewById(R.id.backup_locations);
        if (sourceButton != null) {
            sourceButton.setImageResource(R.drawable.googledrive_location);

        }

        driveRestoreLoader = new RestoreAppList(this);
        driveRestoreLoader.reload();

        // Built once per activity instance. onStart and onStop connect and disconnect the same
        // client each time the activity becomes visible or hidden.
        apiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    private void showSortDialog() {

        CharSequence options[] = new CharSequence[]{getString(R.string.name), getString(R.string.date), getString(R.string.size)};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.sort_by));
        builder.setItems(options, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {

                    case 0:
                        BackupUtils.setDefaultPrefString(EasyAppRestoreDriveActivity.this, "sort_by", "name");
                        break;
                    case 1:
                        BackupUtils.setDefaultPrefString(EasyAppRestoreDriveActivity.this, "sort_by", "date");
                        break;
                    case 2:
                        BackupUtils.setDefaultPrefString(EasyAppRestoreDriveActivity.this, "sort_by", "size");
                        break;
                }
                reloadRestore();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Raises AppState.driveListChanged before reload() runs, so the loader sees the Drive list
     * marked as changed.
     */
    private void reloadRestore() {
        try {
            AppState.driveListChanged = true;
            driveRestoreLoader.reload();
        } catch (Exception e) {
        }
    }

    public void backupAll(View v) {

    }

    public void onClickGetLocation(View v) {

        BackupLocationDialog dialog = new BackupLocationDialog(this);
        dialog.show();

    }

    /**
     * Finishing returns to the installed-apps screen that opened this one.
     */
    public void tabInstalled(View view) {
        finish();
    }

    public void tabArchived(View view) {
        try {
            findViewById(R.id.tab_selector_left).setVisibility(View.INVISIBLE);
            findViewById(R.id.tab_selector_right).setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }

    /**
     * Handles the side_menu_2 items (refresh, settings, share, sort, view_apps) and then toggles
     * the side menu.
     */
    public void OnClickMenu(View v) {

        if (v != null) {
            switch (v.getId()) {

                case R.id.refresh:
                    reloadRestore();
                    break;

                case R.id.settings:
                    Intent i = new Intent(this, PrefsActivity.class);
                    startActivityForResult(i, 1);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
                    break;

                case R.id.menu_share:
                    BackupUtils.shareText(this, "https://play.google.com/store/apps/details?id=com.valvorio.easyappbackup", getString(R.string.app_name));
                    break;

                case R.id.menu_sort_by:
                    showSortDialog();
                    break;

                case R.id.view_apps:
                    finish();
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
                sideMenu = (LinearLayout) View.inflate(this, R.layout.side_menu_2, null);
                RelativeLayout parent = (RelativeLayout) findViewById(R.id.my_app__list);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // The top margin is the title bar's measured height plus 5 px, so a 120 px bar
                // gives 125 px.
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
     * Clears sideMenu in both paths, so a failed removal cannot leave the toggle stuck in its hide
     * branch.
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
            // Reset on every result, so a pending refresh comes only from the latest
            // request-code-3 result.
            refreshPending = false;

            if (resultCode == RESULT_OK && requestCode == 1) {
                reloadRestore();
            }
            
            if (requestCode == 3) {
                refreshPending = true;
            }
          
        } catch (Exception e) {
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Called only after a request-code-3 result. It refreshes install status in place
            // instead of reloading the whole list.
            if (refreshPending) {
                driveRestoreLoader.updateInstallStatus();
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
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

        // The client is connected before AppIndexApi.start is given the view action.
        apiClient.connect();
        if (BackupUtils.getDefaultPrefBool(this, "analytics", true))
            GoogleAnalytics.getInstance(this).reportActivityStart(this);

        AppIndex.AppIndexApi.start(apiClient, getAction());
    }

    @Override
    public void onStop() {
        super.onStop();
        // The indexing action is ended before apiClient.disconnect(), mirroring the order used in
        // onStart.
        AppIndex.AppIndexApi.end(apiClient, getAction());
        if (BackupUtils.getDefaultPrefBool(this, "analytics", true))
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
            
        apiClient.disconnect();
    }

    /**
     * Builds a new view Action, marked completed, for a Thing named after this page. onStart and
     * onStop each call it, so start and end receive separate objects with the same content.
     */
    public Action getAction() {
        Thing object = new Thing.Builder()
                .setName("EasyAppRestoreDrive Page") 
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }
}
