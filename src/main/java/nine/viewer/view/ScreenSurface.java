/*
 * Draws the remote desktop on a SurfaceView from a background thread that runs while the surface
 * exists. Until ScreenDrawable reports ready, the thread shows a centred logo; after that it draws
 * the desktop, the cursor and any status lines for a paused stream or a locked modifier.
 * surfaceCreated starts a new thread, and surfaceDestroyed clears the shared volatile flag and
 * waits for that thread to end. start centres both drawables on the view's size and turns
 * streaming on.
 */
package nine.viewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import nine.material.Device;
import nine.material.Utils;
import nine.viewer.R;
import nine.viewer.hotkey.KeyManager;
import nine.viewer.manager.CursorDrawable;
import nine.viewer.manager.ScreenDrawable;
import nine.viewer.manager.VncFragment;

public class ScreenSurface extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Volatile because the UI thread writes it and the draw thread reads it each loop.
     */
    private volatile boolean surfaceExists;
    private Thread thread;
    private SurfaceHolder surfaceHolder;

    private Bitmap bmpLogo;
    private Paint paint;
    private int bgColor;

    public ScreenSurface(Context context) {
        super(context);
        init();
    }

    public ScreenSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScreenSurface(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    private void init() {
        surfaceExists = false;
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);

        bmpLogo = BitmapFactory.decodeResource(getResources(), R.drawable.logo_light);
        bgColor = Utils.Resource.GetColor(getContext(), R.color.MaterialDark);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        // The status text is 16 dp, centred on its x coordinate, with a slight shadow.
        paint.setTextSize(Device.DpToPx(16));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Utils.Resource.GetColor(getContext(), R.color.ColorPrimary));
        paint.setShadowLayer(1, -1, 1, Utils.Resource.GetColor(getContext(), R.color.DarkTextSecondary));
    }

    /**
     * Reads the laid-out width and height, so it must run after layout, when they are no longer 0.
     */
    public void start() {
        ScreenDrawable.GetInstance().setCenter(getWidth(), getHeight());
        CursorDrawable.GetInstance().setCenter(getWidth(), getHeight());
        VncFragment.EnableStream(true);
    }


    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceExists = true;

        //start draw thread
        thread = new DrawThread();
        // Each new surface starts its own thread; surfaceDestroyed has waited for the earlier one
        // to end.
        thread.start();
    }

    /**
     * Nothing is cached, because each frame reads getWidth and getHeight again.
     */
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3) {
    }

    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        surfaceExists = false;
        // The surface must not be drawn on once this returns.
        try {
            // Waits for the draw loop to notice the cleared flag and finish its frame.
            thread.join();
        } catch (InterruptedException ignored) {
        }
    }


    private class DrawThread extends Thread {

        @Override
        public void run() {
            while (surfaceExists) {
                Canvas canvas;
                try {
                    // lockCanvas returns null when the surface is not available, in which case the
                    // frame is skipped and the loop only sleeps.
                    if ((canvas = surfaceHolder.lockCanvas()) != null) {
                        try {
                            //paint desktop
                            canvas.drawColor(bgColor);
                            if (ScreenDrawable.GetInstance().isReady())
                                drawDesktop(canvas);
                            else
                                drawLogo(canvas);
                        } finally {
                            // In the finally block, the canvas is released and posted even if
                            // drawing throws.
                            surfaceHolder.unlockCanvasAndPost(canvas);
                        }
                    }
                    // A 16 ms pause between frames limits the loop to about 60 frames a second,
                    // less the drawing time.
                    sleep(16);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, including an interrupted sleep, ends the loop by clearing the
                    // same flag surfaceDestroyed uses.
                    surfaceExists = false;
                }
            }
        }
    }


    private void drawLogo(Canvas canvas) {
        // Centres the bitmap; for example, a 400 px logo on a 1080 px wide view is drawn at x =
        // 340.
        canvas.drawBitmap(bmpLogo, (getWidth() - bmpLogo.getWidth()) * .5f, (getHeight() - bmpLogo.getHeight()) * .5f, paint);
    }

    /**
     * Screen first, then cursor, then text, so the status lines stay on top; on a 1920 px tall
     * view they sit at y = 192 and y = 288.
     */
    private void drawDesktop(Canvas canvas) {
        ScreenDrawable.GetInstance().draw(canvas);
        CursorDrawable.GetInstance().draw(canvas);
        if (VncFragment.IsNotStreaming())
            canvas.drawText("Stream pause, tap to resume", getWidth() * .5f, getHeight() * .1f, paint);
        if (KeyManager.GetInstance().IsModifierOn()) {
            canvas.drawText("Modifier key lock", getWidth() * .5f, getHeight() * .15f, paint);
        }
    }

}
