/*
 * Shows the SD card archive list in the same layout as the main screen, with the right-hand tab
 * selected. A RestoreHelper loads and refreshes the list. Leaving through the installed tab or
 * "view_apps" finishes this activity, which returns to the main activity when that activity opened
 * it with request code 2. Sorting and refresh raise AppState.sdcardListChanged before reloading. A
 * result with request code 3 is deferred to onResume, which then calls updateSelectedStatus.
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
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.GoogleAnalytics;

public class EasyAppRestoreActivity extends Activity {

    /**
     * Created and loaded once in onCreate. Every later reload goes through reloadRestore.
     */
    private RestoreHelper restoreLoader;

    /**
     * Set only by a request-code-3 result and cleared by every result. onResume reads it but does
     * not clear it, so it stays true across later resumes until the next result arrives.
     */
    private boolean refreshPending;

    private LinearLayout sideMenu;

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
        restoreLoader = new RestoreHelper(this);
        restoreLoader.reload();

        // The free-space bar is refreshed because this list reads from the SD card.
        BackupUtils.updateSdCardSpace(this);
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
                        BackupUtils.setDefaultPrefString(EasyAppRestoreActivity.this, "sort_by", "name");
                        break;
                    case 1:
                        BackupUtils.setDefaultPrefString(EasyAppRestoreActivity.this, "sort_by", "date");
                        break;
                    case 2:
                        BackupUtils.setDefaultPrefString(EasyAppRestoreActivity.this, "sort_by", "size");
                        break;
                }
                reloadRestore();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Raises AppState.sdcardListChanged before reload() runs, so the loader sees the list marked
     * as changed. The sort dialog, refresh and a settings result all come through here.
     */
    private void reloadRestore() {
        try {
            AppState.sdcardListChanged = true;
            restoreLoader.reload();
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
     * Finishing returns to the installed-apps screen underneath.
     */
    public void tabInstalled(View view) {
        finish();
    }

    /**
     * This screen is already the archive tab, so the tap only keeps the right selector shown.
     */
    public void tabArchived(View view) {
        try {
            findViewById(R.id.tab_selector_left).setVisibility(View.INVISIBLE);
            findViewById(R.id.tab_selector_right).setVisibility(View.VISIBLE);
        } catch (Exception e) {
        }
    }

    /**
     * Handles the items of side_menu_2, which offers refresh, settings, share, sort and view_apps.
     * It then toggles the menu the same way the main screen does.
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
                // Places the menu 5 px below the title bar's measured height, for example 125 px
                // for a 120 px bar.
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
     * Clears sideMenu on success and on failure, so the next toggle always inflates a fresh menu.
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
            // Cleared first, so only a request-code-3 result leaves a refresh pending for
            // onResume.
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
            // onActivityResult runs before onResume when returning from another activity, so the
            // flag set there is already visible here.
            if (refreshPending) {
                restoreLoader.updateSelectedStatus();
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
        if (BackupUtils.getDefaultPrefBool(this, "analytics", true)) {
            GoogleAnalytics.getInstance(this).reportActivityStart(this);
        }
    }

    @Override
    public void onStop() {
        // Unlike the main screen, this reports the stop after super.onStop().
        super.onStop();
        if (BackupUtils.getDefaultPrefBool(this, "analytics", true)) {
            GoogleAnalytics.getInstance(this).reportActivityStop(this);
        }
    }

}
