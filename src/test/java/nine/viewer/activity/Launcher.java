package nine.viewer.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import nine.viewer.R;
import nine.viewer.manager.InputManager;
import nine.viewer.manager.ScreenDrawable;
import nine.viewer.manager.VncFragment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app: runs the real MainActivity in Robolectric. Given -Dhost (and -Dport,
 * -Dpassword) it adds that server through the app's PC list, connects, waits for the first frame,
 * prints the session's label, the desktop size and one pixel, and writes the screen as drawn to
 * target/screen.png. Not a test: run it with -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        MainActivity a = AppDriver.Start().get();
        int[] views = {R.id.screenSurface, R.id.toolbarView, R.id.screenTabView, R.id.flipKeyView,
                R.id.compKeyView, R.id.softKeyView, R.id.drawerMenu, R.id.drawerHotkey};
        for (int id : views) {
            View v = a.findViewById(id);
            System.out.println("view " + a.getResources().getResourceEntryName(id) + ": " + (v == null ? "missing" : v.getClass().getSimpleName()));
        }
        String host = System.getProperty("host");
        if (host == null || host.isEmpty())
            return;
        AppDriver.AddPc(a, "", host, System.getProperty("port", "5900"), System.getProperty("password", ""));
        AppDriver.Connect(a, AppDriver.PcList(a).getCount() - 1);
        if (!AppDriver.WaitFor(20000, () -> VncFragment.IsConnected() && ScreenDrawable.GetInstance().isReady()))
            throw new AssertionError("not connected");
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View surface = a.findViewById(R.id.screenSurface);
        Bitmap out = Bitmap.createBitmap(Math.max(surface.getWidth(), 1), Math.max(surface.getHeight(), 1), Bitmap.Config.ARGB_8888);
        ScreenDrawable.GetInstance().draw(new Canvas(out));
        System.out.println("session: " + VncFragment.GetLabel());
        System.out.println("desktop: " + InputManager.ScreenWidth + "x" + InputManager.ScreenHeight);
        System.out.printf("pixel at the centre of the screen: #%08x%n", out.getPixel(out.getWidth() / 2, out.getHeight() / 2));
        new File("target").mkdirs();
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            out.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("screen written to target/screen.png (" + out.getWidth() + "x" + out.getHeight() + ")");
    }
}
