/*
 * Starts the launcher the way the app starts, prints its visible text and draws the decor view
 * into target/start-screen.png. Native graphics mode makes draw() produce real pixels, and the
 * qualifiers fix a 360 by 800 dp screen at xhdpi (2x), so the image size does not depend on the
 * machine.
 */
package com.garvotor.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): Robolectric starts the app from its manifest, the Application first, then
 * the launcher through onResume. Prints the screen's text and writes target/start-screen.png.
 * Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
public class StartExample {
    @Test
    public void start() throws Exception {
        // The host's part: Android puts the APK's native programs in nativeLibraryDir.
        Host.nativePrograms();
        Sa2SetupActivity setup = Robolectric.buildActivity(Sa2SetupActivity.class).setup().get();
        View screen = setup.getWindow().getDecorView();
        System.out.println(Host.text(screen));
        // The bitmap takes the decor view's laid-out size, which setup() has already measured.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so Android ignores the quality value 100 here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The screen: " + png.getAbsolutePath());
    }
}
