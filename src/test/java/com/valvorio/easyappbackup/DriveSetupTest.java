/*
 * Tests DrivePrefsActivity: connecting through the account picker, disconnecting, and the
 * folder-name and icon preferences. The screen is reached either from the main screen's location
 * dialog or by starting it directly. pickAccount answers the picker with the device account. The
 * connection flag, the drivecred username and the preference summary are then checked. The connect
 * tests create the server with Device.drive(false).
 */
package com.valvorio.easyappbackup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.DriveServer;

@RunWith(RobolectricTestRunner.class)
public class DriveSetupTest {

    private DriveServer server;
    private PreferenceActivity setup;

    @After
    public void stopServer() {
        server.stop();
    }

    /** Plays the account picker's part: the user picks the device's Google account. */
    private void pickAccount() throws Exception {
        // The picker is started for result with request code 2, and the reply carries the chosen
        // name under KEY_ACCOUNT_NAME, as the account picker's result does.
        ShadowActivity.IntentForResult picker = shadowOf(setup).getNextStartedActivityForResult();
        assertEquals(2, picker.requestCode);
        shadowOf(setup).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, Device.ACCOUNT));
        // Lets the work started by the reply finish before anything is asserted.
        Device.settle();
    }

    @Test
    public void firstRunConnectsAndMakesDriveTheLocation() throws Exception {
        server = Device.drive(false);
        Device.mountStorage();
        Activity main = Device.launch();
        // Dismisses the dialog shown on launch so the location button can be reached.
        Device.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        main.findViewById(R.id.backup_locations).performClick();
        // Item 1 of the locations dialog is Google Drive; with no connection yet it opens the
        // Drive settings for result.
        Device.tapDialogItem(1);
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        setup = Device.start(DrivePrefsActivity.class, opened.intent).get();
        pickAccount();

        assertEquals("Connected as " + Device.ACCOUNT, setup.findPreference("drive_connected").getSummary());
        assertTrue(BackupUtils.getDefaultPrefBool(setup, "drive_connected", false));
        assertEquals(Device.ACCOUNT, BackupUtils.getPrefsString(setup, "drivecred", "username"));
        assertEquals("drive", BackupUtils.getDefaultPrefString(setup, "backuplocation", null));
        // Setup opened from the first-run path finishes itself once the account is connected.
        assertTrue(setup.isFinishing());

        // Back on the main screen, request 4 switches the list to Drive.
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        Device.settle();
        assertEquals("Google Drive", ((TextView) main.findViewById(R.id.locationTextView)).getText().toString());
        assertEquals("AppBackups", server.files().get(0).name);
    }

    @Test
    public void connectFailsWithoutTheAccountsAccess() throws Exception {
        server = Device.drive(false);
        setup = Device.start(DrivePrefsActivity.class, new Intent()).get();
        // With no accounts on the device the token request fails, so the connection flag and
        // username are never stored.
        shadowOf(AccountManager.get(setup)).removeAllAccounts();
        Device.tapPreference(setup, "drive_connected");
        pickAccount();
        assertFalse(BackupUtils.getDefaultPrefBool(setup, "drive_connected", true));
        assertEquals("", BackupUtils.getPrefsString(setup, "drivecred", "username"));
    }

    @Test
    public void disconnectRevokesTheTokenAndForgetsTheAccount() throws Exception {
        server = Device.drive(false);
        // More root folders than one page holds: the check reads every page.
        for (int i = 0; i < 101; i++) {
            server.add("Folder " + i, "application/vnd.google-apps.folder", null, new byte[0]);
        }
        setup = Device.start(DrivePrefsActivity.class, new Intent()).get();
        Device.tapPreference(setup, "drive_connected");
        pickAccount();
        assertTrue(BackupUtils.getDefaultPrefBool(setup, "drive_connected", false));
        Account account = new Account(Device.ACCOUNT, "com.google");
        // The token is cached under the credential's scope, so the same scope is needed to look it
        // up.
        String scope = new DriveService().getCredential(setup, Device.ACCOUNT).getScope();
        assertNotNull(AccountManager.get(setup).peekAuthToken(account, scope));
        // A saved folder id that the disconnect must clear.
        BackupUtils.setDefaultPrefString(setup, "drive_folder_id", "f1");

        Device.tapPreference(setup, "drive_connected");
        // Tapping the connected preference asks for confirmation before anything is revoked.
        assertEquals("Disconnect from Google Drive?", Device.latestMessage());
        Device.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertNull(AccountManager.get(setup).peekAuthToken(account, scope));
        assertEquals("", BackupUtils.getPrefsString(setup, "drivecred", "username"));
        assertFalse(BackupUtils.getDefaultPrefBool(setup, "drive_connected", true));
        assertEquals("Connect to Google Drive", setup.findPreference("drive_connected").getSummary());
        assertNull(BackupUtils.getDefaultPrefString(setup, "drive_folder_id", null));
    }

    @Test
    public void folderNameIsTrimmedOrDefaultAndLoadIconsAsksForAReload() throws Exception {
        server = Device.drive(true);
        setup = Device.start(DrivePrefsActivity.class, new Intent()).get();
        EditTextPreference folder = (EditTextPreference) setup.findPreference("drive_dir");
        // With nothing stored, the folder preference shows the default name AppBackups.
        assertEquals("AppBackups", folder.getText());
        // A saved folder id that renaming must drop, since it belongs to the folder of the old
        // name.
        BackupUtils.setDefaultPrefString(setup, "drive_folder_id", "f1");
        Device.tapPreference(setup, "drive_dir");
        folder.getEditText().setText("  Phone apps ");
        Device.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        // Leading and trailing spaces are trimmed before saving, and the preference title follows
        // the new name.
        assertEquals("Phone apps", BackupUtils.getDefaultPrefString(setup, "drive_dir", null));
        assertEquals("Phone apps", folder.getTitle());
        assertNull(BackupUtils.getDefaultPrefString(setup, "drive_folder_id", null));

        Device.tapPreference(setup, "drive_dir");
        folder.getEditText().setText("   ");
        Device.tapDialogButton(AlertDialog.BUTTON_POSITIVE);
        // A name that is blank after trimming falls back to AppBackups.
        assertEquals("AppBackups", BackupUtils.getDefaultPrefString(setup, "drive_dir", null));

        // The flag is static, so it is reset here in case an earlier test left it set.
        AppState.driveListChanged = false;
        Device.tapPreference(setup, "load_icons");
        assertTrue(BackupUtils.getDefaultPrefBool(setup, "load_icons", false));
        // Toggling load_icons marks the Drive list as changed so the main screen reloads it.
        assertTrue(AppState.driveListChanged);
    }
}
