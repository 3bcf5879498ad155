/*
 * Runs the app to look at it rather than to check anything. Host is used without serve, so
 * Net.base keeps its default and a server must already be listening there. The until with a done
 * that never holds just runs for 5 seconds. Each tick adds 20 seconds of looper time plus 5 real
 * seconds, and then the top screen is saved as a PNG.
 */
package cl.caltador.casa.alarm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: runs the app in Robolectric, its host here, against the CASA server at
 * Net.base (the stand-in from stubs/, started first), lets the engine run a few of its 20-second
 * ticks and saves a screenshot of the screen on top. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test public void run() throws Exception {
        Host host = new Host();
        host.open();
        host.until(() -> false);
        for (int tick = 0; tick < 3; tick++) host.tick(20, () -> false);
        // The last activity built is the one on top.
        Activity top = host.activities.get(host.activities.size() - 1).get();
        View v = top.getWindow().getDecorView();
        // The bitmap has the decor view's size. NATIVE graphics mode makes the drawing real
        // pixels.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File f = new File("target/screenshot.png");
        try (FileOutputStream o = new FileOutputStream(f)) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
        System.out.println("Screenshot of " + top.getClass().getSimpleName() + ": " + f.getAbsolutePath());
    }
}
