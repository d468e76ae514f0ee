package com.valvorio.easyappbackup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** The device state that a run needs, set through Robolectric's shadows. */
final class Device {

    /** Mounts external storage with 1 GB of 4 GB free. */
    static File mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = Environment.getExternalStorageDirectory();
        root.mkdirs();
        ShadowStatFs.registerStats(root, 1 << 20, 1 << 18, 1 << 18);
        return root;
    }

    /** Installs a package whose source is a real file of the given size. */
    static PackageInfo install(String pkg, String label, int versionCode, String versionName,
            boolean system, String sourceName, int size) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir().getParentFile(), "apps");
        dir.mkdirs();
        File source = new File(dir, pkg + "-" + sourceName);
        FileOutputStream out = new FileOutputStream(source);
        out.write(new byte[size]);
        out.close();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = source.getPath();
        info.applicationInfo.publicSourceDir = source.getPath();
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        return info;
    }

    /** Starts the manifest's launcher activity as the home screen does. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T launch() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Runs background tasks and the main looper until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
