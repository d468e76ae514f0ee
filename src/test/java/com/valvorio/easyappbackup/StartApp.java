package com.valvorio.easyappbackup;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as its host does and saves a picture of the screen to target/screen.png:
 * mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Device.mountStorage();
        Device.install("com.example.notes", "Notes", 12, "1.2", false, "base.apk", 300000);
        Device.install("com.example.camera", "Camera Plus", 40, "4.0", false, "base.apk", 2500000);
        Device.install("com.example.weather", "Weather", 7, "0.7", false, "base.apk", 900000);
        final Activity activity = Device.launch();
        final ListView list = (ListView) activity.findViewById(R.id.app_check_list);
        Device.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getCount() > 0);
        Thread.sleep(500);
        Device.waitFor(() -> true);
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
