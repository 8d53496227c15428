/*
 * Draws MainActivity's first screen to a PNG. The decor view is measured, laid out and drawn onto
 * a 480x800 bitmap with Robolectric's native graphics after two seconds of main-looper time. The
 * output path comes from the screen system property, or target/screen.png.
 */
package com.tallefen.verificarimei;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app: launches MainActivity in Robolectric and saves a PNG of the screen it shows.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advancing the paused main looper runs the work posted within two seconds before anything
        // is drawn.
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        View screen = activity.getWindow().getDecorView();
        // EXACTLY specs force the decor view to 480x800, whatever size its children ask for.
        screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        // Layout must follow measure before drawing; otherwise the views keep zero bounds and the
        // image comes out blank.
        screen.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // A relative path resolves against the working directory; making it absolute lets the
        // message show where the file went.
        File png = new File(System.getProperty("screen", "target/screen.png")).getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so Bitmap.compress ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png);
    }
}
