/*
 * Builds a small device, optionally with a Drive server, launches the app and renders its window
 * to a PNG. The bitmap takes the decor view's laid-out size, set by the w360dp-h640dp qualifier,
 * and native graphics mode makes draw produce real pixels.
 */
package com.valvorio.easyappbackup;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.DriveServer;

import java.io.FileOutputStream;

/**
 * Starts the app as its host does, on a device with a few installed apps and mounted storage, and
 * saves a picture of the screen to target/screen.png: mvn test -Dtest=StartApp. With
 * -Dlocation=drive the app starts on Google Drive, against the stand-in Drive server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Device.mountStorage();
        // The server is created only when the location property is "drive", and is stopped at the
        // end only if it exists.
        DriveServer server = "drive".equals(System.getProperty("location")) ? Device.drive(true) : null;
        Device.install("com.example.notes", "Notes", 12, "1.2", false, "base.apk", 300000);
        Device.install("com.example.camera", "Camera Plus", 40, "4.0", false, "base.apk", 2500000);
        Device.install("com.example.weather", "Weather", 7, "0.7", false, "base.apk", 900000);
        Activity activity = Device.launch();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        if (server != null) {
            server.stop();
        }
    }
}
