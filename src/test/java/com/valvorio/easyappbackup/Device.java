/*
 * Gathers the device state and steps that the tests share: mounted storage, installed packages,
 * real apks built with aapt, a Google account pointed at the Drive server, and taps on rows,
 * dialogs and preferences. Background AsyncTask work is sent to one executor, and pending counts
 * its queued and running tasks. settle idles the main looper until that count and the looper stay
 * empty; waitFor instead polls a condition, for work on threads the count does not see. Every tap
 * helper settles afterwards, so a test can read results right after the call. start must run
 * before any task is queued, since it installs the executor.
 */
package com.valvorio.easyappbackup;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;

import standin.DriveServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/** The device state that a run needs, set through Robolectric's shadows, and ways to wait. */
final class Device {

    /**
     * The same name is both the account added to AccountManager and the Drive username saved in
     * drivecred.
     */
    static final String ACCOUNT = "user@example.com";
    /**
     * Counts tasks handed to the executor that have not finished; settle waits for it to reach
     * zero.
     */
    private static final AtomicInteger pending = new AtomicInteger();
    /**
     * Replaced on every start, so tasks always run on the executor made for the screen started
     * last.
     */
    private static ExecutorService worker;

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Mounts external storage with 1 GB of 4 GB free. */
    static File mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        // With Robolectric's StatFs block size of 4096 bytes, 1<<20 blocks make 4 GB, and 1<<18
        // free and available blocks make 1 GB.
        ShadowStatFs.registerStats(root, 1 << 20, 1 << 18, 1 << 18);
        return root;
    }

    /** The folder that backups go to when no path is saved. */
    static File backupFolder() {
        return new File(Environment.getExternalStorageDirectory(), "AppBackups");
    }

    /** Starts the stand-in Drive server, points the app at it and puts a Google account on the device. */
    static DriveServer drive(boolean connected) throws Exception {
        DriveServer server = new DriveServer();
        // The url is saved before any screen starts, so the app's Drive calls go to this server.
        BackupUtils.setDefaultPrefString(context(), "drive_root_url", server.url());
        shadowOf(AccountManager.get(context())).addAccount(new Account(ACCOUNT, "com.google"));
        // Connected also saves the signed-in account and drive as the backup location, which makes
        // the main screen open the Drive archive in DriveArchiveTest.
        if (connected) {
            BackupUtils.setDefaultPrefBool(context(), "drive_connected", true);
            BackupUtils.setPrefsString(context(), "drivecred", "username", ACCOUNT);
            BackupUtils.setDefaultPrefString(context(), "backuplocation", "drive");
        }
        return server;
    }

    /** The file of that name that the Drive server holds, or null. */
    static DriveServer.StoredFile stored(DriveServer server, String name) {
        for (DriveServer.StoredFile file : server.files()) {
            if (file.name.equals(name)) {
                return file;
            }
        }
        return null;
    }

    /** Installs a package whose source is a real file; a source not ending in .apk is a data app. */
    static PackageInfo install(String pkg, String label, int versionCode, String versionName,
            boolean system, String sourceName, int size) throws Exception {
        // Sources sit in an apps folder beside the cache dir and are named package-sourceName, so
        // two apps never share a file.
        File dir = new File(context().getCacheDir().getParentFile(), "apps");
        dir.mkdirs();
        File source = new File(dir, pkg + "-" + sourceName);
        FileOutputStream out = new FileOutputStream(source);
        // The file holds size zero bytes, so a copied backup's length can be checked against it.
        out.write(new byte[size]);
        out.close();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // Both source paths point at the real file, so code that reads either one finds it and its
        // modification time.
        info.applicationInfo.sourceDir = source.getPath();
        info.applicationInfo.publicSourceDir = source.getPath();
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(context().getPackageManager()).installPackage(info);
        return info;
    }

    /** Builds a real apk with aapt, with a label, a png icon and the given activity. */
    static File buildApk(File target, String pkg, int versionCode, String versionName,
            String label, String activity) throws Exception {
        return buildApk(target, pkg, versionCode, versionName, label, activity, true);
    }

    /** The same, with a png icon or with an icon drawn from XML, which loads as no bitmap. */
    static File buildApk(File target, String pkg, int versionCode, String versionName,
            String label, String activity, boolean pngIcon) throws Exception {
        // Each build gets a fresh temp folder, so no resources from an earlier build can end up in
        // this apk.
        File dir = Files.createTempDirectory("apk").toFile();
        File res = new File(dir, "res/drawable");
        res.mkdirs();
        if (pngIcon) {
            Files.copy(new File("src/main/res/drawable/ic_launcher.png").toPath(), new File(res, "icon.png").toPath());
        } else {
            Files.write(new File(res, "icon.xml").toPath(), ("<shape xmlns:android=\"http://schemas.android.com/apk/res/android\">"
                    + "<solid android:color=\"#4CAF50\"/></shape>").getBytes());
        }
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + pkg + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\""
                + versionName + "\"><application android:label=\"" + label + "\" android:icon=\"@drawable/icon\">"
                + "<activity android:name=\"" + activity + "\"/></application></manifest>").getBytes());
        // aapt has to be on the PATH and the framework resources at that path. Its output goes to
        // the test's console, and a nonzero exit fails the test.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-S",
                new File(dir, "res").getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", target.getPath()).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new AssertionError("aapt failed");
        }
        return target;
    }

    /** Starts the manifest's launcher activity as the home screen does. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T launch() throws Exception {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        // Going through the launch intent means the manifest's launcher entry decides which
        // activity starts.
        return start((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).get();
    }

    /** Starts an activity with the intent another screen sent, and lets its loading finish. */
    static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) throws Exception {
        // The executor is installed before the activity is built, so tasks started in onCreate are
        // tracked.
        trackBackgroundTasks();
        // setup runs create, start, postCreate, resume and visible in turn.
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        settle();
        return controller;
    }

    /** Runs background tasks on one tracked thread, in order, as AsyncTask's serial executor does. */
    static void trackBackgroundTasks() {
        worker = Executors.newSingleThreadExecutor();
        ShadowPausedAsyncTask.overrideExecutor(Device::runInBackground);
    }

    private static void runInBackground(Runnable task) {
        // The task is counted before it is queued, so settle can't see zero between the hand-off
        // and the task's start. The finally keeps a throwing task from holding settle until its
        // timeout.
        pending.incrementAndGet();
        worker.execute(() -> {
            try {
                task.run();
            } finally {
                pending.decrementAndGet();
            }
        });
    }

    /** Holds background tasks until the returned latch is counted down. */
    static CountDownLatch holdBackgroundTasks() {
        CountDownLatch latch = new CountDownLatch(1);
        // The executor has one thread, so every later task waits behind this one until the latch
        // is counted down; an interrupt just ends the wait.
        runInBackground(() -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
            }
        });
        return latch;
    }

    /** Runs the main looper until no background task is left and nothing is queued. */
    static void settle() throws InterruptedException {
        // quiet counts passes in a row that found nothing pending and the looper idle. Three
        // passes, about 30 ms apart in total, are needed, because a task that just finished may
        // still post its result to the main looper.
        int quiet = 0;
        // After a minute the run fails instead of hanging.
        long end = System.currentTimeMillis() + 60000;
        while (quiet < 3) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = pending.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            Thread.sleep(10);
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("background tasks did not finish");
            }
        }
    }

    /** Runs the main looper until the condition holds, for work on threads of its own. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to thirty seconds, idling the main looper each round so that
        // results posted back to it are delivered.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
        }
    }

    /** Scrolls to a list row and taps it as the user does, then lets the work it starts finish. */
    static void tapRow(ListView list, int position) throws InterruptedException {
        // Scrolling first makes the row's view exist. The child index is the position minus the
        // first visible position: row 12 with row 8 first on screen is child 4.
        list.setSelection(position);
        settle();
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
        settle();
    }

    /** The position of the first row whose item has the given name, or -1. */
    @SuppressWarnings("unchecked")
    static <T> int position(ListView list, Function<T, String> nameOf, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            // nameOf must not return null for any row, because equals is called on its result.
            if (nameOf.apply((T) list.getItemAtPosition(i)).equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Taps a row, then an item of its menu, and returns the intent that the app started, if any. */
    static Intent rowMenu(Activity activity, ListView list, int position, int item) throws InterruptedException {
        tapRow(list, position);
        tapDialogItem(item);
        // Null when the menu item started no activity, as for delete, which only opens a dialog.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Taps a preference's row as the user does, then lets the work it starts finish. */
    static void tapPreference(PreferenceActivity screen, String key) throws InterruptedException {
        ListView list = screen.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // A preference screen acts on the position alone, so no view is passed.
                list.performItemClick(null, i, 0);
                settle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /** Taps the view that shows the given text, as the tabs have no id. */
    static void tapText(Activity activity, String text) throws InterruptedException {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // The first match is tapped; with no match, get(0) on the empty list throws.
        found.get(0).performClick();
        settle();
    }

    /** Taps an item of the latest list dialog, then lets the work it starts finish. */
    static void tapDialogItem(int position) throws InterruptedException {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(position);
        settle();
    }

    /** Taps a button of the latest alert dialog, then lets the work it starts finish. */
    static void tapDialogButton(int which) throws InterruptedException {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        settle();
    }

    /** The folder field of the latest backup folder dialog. */
    static EditText pathField() {
        LinearLayout view = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The folder field is the layout's second child.
        return (EditText) view.getChildAt(1);
    }

    static String latestMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown yet.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }
}
