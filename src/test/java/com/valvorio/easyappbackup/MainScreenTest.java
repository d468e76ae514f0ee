/*
 * Runs the SD-card main screen. launch mounts storage, installs Notes and Maps, starts the
 * activity and dismisses the first dialog. Rows are then found by their
 * SdCardBackupManager.AppInfo name. Tests cover the row menu's intents, uninstall, the side menu's
 * sort, refresh, share and about entries, the market-links email and the backup location dialog.
 * rowMenu returns the intent a row menu item sends, and sharedText unwraps a chooser to read the
 * text being shared.
 */
package com.valvorio.easyappbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private Activity activity;
    private ListView list;

    private void launch() throws Exception {
        Device.mountStorage();
        Device.install("com.example.notes", "Notes", 12, "1.2", false, "base.apk", 3000);
        // Notes at 3000 bytes and Maps at 2000000 give the size sort and the links table two
        // clearly different sizes.
        Device.install("com.example.maps", "Maps", 5, "5.0", false, "base.apk", 2000000);
        activity = Device.launch();
        list = (ListView) activity.findViewById(R.id.app_check_list);
        // Dismisses the dialog shown on launch so later taps reach the screen behind it.
        Device.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    private int position(String name) {
        return Device.position(list, (SdCardBackupManager.AppInfo app) -> app.appName, name);
    }

    private Intent rowMenu(String name, int item) throws Exception {
        return Device.rowMenu(activity, list, position(name), item);
    }

    private void menu(int id) throws Exception {
        activity.findViewById(R.id.menu_button).performClick();
        activity.findViewById(id).performClick();
        Device.settle();
    }

    private static String sharedText(Intent chooser) {
        // A chooser carries the real send intent in EXTRA_INTENT, and the shared text sits on that
        // inner intent.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void rowMenuSendsItsIntents() throws Exception {
        launch();
        // Row menu items: 2 opens the app details settings, 3 the Play page, 4 the app's own
        // activity and 5 shares the Play link.
        Intent info = rowMenu("Notes", 2);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:com.example.notes", info.getDataString());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.notes",
                rowMenu("Notes", 3).getDataString());
        // The app's own package has a row too, under its label App Backup and Restore.
        assertEquals(EasyAppBackupActivity.class.getName(),
                rowMenu("App Backup and Restore", 4).getComponent().getClassName());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.maps",
                sharedText(rowMenu("Maps", 5)));
    }

    @Test
    public void uninstallDropsTheRowOnceThePackageIsGone() throws Exception {
        launch();
        Device.tapRow(list, position("Notes"));
        // Item 1 of the row dialog uninstalls, started for result with request code 3.
        Device.tapDialogItem(1);
        ShadowActivity.IntentForResult uninstall = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_DELETE, uninstall.intent.getAction());
        assertEquals(3, uninstall.requestCode);
        // The package is removed before the result arrives, because the row is dropped only once
        // the package is really gone.
        shadowOf(activity.getPackageManager()).deletePackage("com.example.notes");
        shadowOf(activity).receiveResult(uninstall.intent, Activity.RESULT_OK, null);
        Device.settle();
        assertEquals(-1, position("Notes"));
        // The count falls from 3 to 2: Maps and the app's own package remain.
        assertEquals("Apps: 2", ((TextView) activity.findViewById(R.id.appsNum)).getText().toString());
    }

    @Test
    public void sideMenuSortsRefreshesSharesAndShowsAbout() throws Exception {
        launch();
        activity.findViewById(R.id.menu_button).performClick();
        assertNotNull(activity.findViewById(R.id.menu_about));
        // The menu button toggles the side menu, so a second press hides it and menu_about can no
        // longer be found.
        activity.findViewById(R.id.menu_button).performClick();
        assertNull(activity.findViewById(R.id.menu_about));

        menu(R.id.menu_sort_by);
        // Item 2 sorts by size and saves "size", putting 3000-byte Notes ahead of 2000000-byte
        // Maps; item 0 then puts Maps first again.
        Device.tapDialogItem(2);
        assertEquals("size", BackupUtils.getDefaultPrefString(activity, "sort_by", null));
        assertTrue(position("Notes") < position("Maps"));
        menu(R.id.menu_sort_by);
        Device.tapDialogItem(0);
        assertTrue(position("Maps") < position("Notes"));

        Device.install("com.example.radio", "Radio", 1, "1.0", false, "base.apk", 10);
        menu(R.id.refresh);
        // Refresh re-reads installed packages, so Radio, installed after launch, now has a row; -1
        // would mean not found.
        assertTrue(position("Radio") > 0);

        menu(R.id.menu_share);
        assertEquals("https://play.google.com/store/apps/details?id=com.valvorio.easyappbackup",
                sharedText(shadowOf(activity).getNextStartedActivity()));
        menu(R.id.menu_about);
        // About shows the app's version name.
        assertEquals("1.0", Device.latestMessage());
    }

    @Test
    public void shareMarketLinksWritesAnHtmlTable() throws Exception {
        launch();
        menu(R.id.share_market_links);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", send.getType());
        File links = new File(((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        String html = new String(Files.readAllBytes(links.toPath()));
        // Sizes are shown in MB: 2000000 / 1048576 ≈ 1.907, shown as 1.9 MB, beside a Play link
        // for each app.
        assertTrue(html.contains("<td>Maps</td><td>1.9 MB</td><td><a href=\"https://play.google.com/store/apps/details?id=com.example.maps\""));
        // The first, centred cell numbers the row, and Notes sits in row 3.
        assertTrue(html.contains("<tr><td align=\"center\">3</td><td>Notes</td>"));
    }

    @Test
    public void backupLocationDialogSwitchesStores() throws Exception {
        launch();
        activity.findViewById(R.id.backup_locations).performClick();
        // With Drive not connected, item 1 opens DrivePrefsActivity with firstrun "true" under
        // request code 4.
        Device.tapDialogItem(1);
        ShadowActivity.IntentForResult setup = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(DrivePrefsActivity.class.getName(), setup.intent.getComponent().getClassName());
        assertEquals("true", setup.intent.getStringExtra("firstrun"));
        assertEquals(4, setup.requestCode);

        // Once connected, choosing Drive saves it and restarts the main activity with CLEAR_TOP.
        BackupUtils.setDefaultPrefBool(activity, "drive_connected", true);
        activity.findViewById(R.id.backup_locations).performClick();
        Device.tapDialogItem(1);
        assertEquals("drive", BackupUtils.getDefaultPrefString(activity, "backuplocation", null));
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(EasyAppBackupActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // With storage unmounted the SD card choice is refused and the location stays on drive.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity.findViewById(R.id.backup_locations).performClick();
        Device.tapDialogItem(0);
        assertEquals("No external storage is available.", Device.latestMessage());
        assertEquals("drive", BackupUtils.getDefaultPrefString(activity, "backuplocation", null));

        // Once storage is mounted again, the SD card is accepted and the activity restarts.
        Device.mountStorage();
        activity.findViewById(R.id.backup_locations).performClick();
        Device.tapDialogItem(0);
        assertEquals("sdcard", BackupUtils.getDefaultPrefString(activity, "backuplocation", null));
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }
}
