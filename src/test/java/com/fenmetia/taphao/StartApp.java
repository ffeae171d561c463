/*
 * Starts the app as a user would: it resolves this package's launch intent, builds the activity
 * that intent names through Robolectric, and after settle() prints the screen's texts and saves a
 * picture of its window to target/start.png.
 */
package com.fenmetia.taphao;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/** The start: the stand-in server, and the launcher activity the manifest names, as a user opens it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends Harness {
    @Test
    public void start() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is read from the launch intent rather than named here, so the test follows
        // whatever activity the manifest makes the launcher.
        Activity screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        settle();
        View root = screen.getWindow().getDecorView();
        System.out.println("---- " + screen.getClass().getSimpleName() + " ----\n" + texts(root) + "----");
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }
}
