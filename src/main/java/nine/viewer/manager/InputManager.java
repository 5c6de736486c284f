/*
 * Sends pointer, key and clipboard input to the remote screen over an RfbProto connection. Init
 * starts a background handler thread, and every write is posted to it, so writes leave in call
 * order without blocking the caller. Close drops the connection and quits that thread, after which
 * calls return early. The pointer position is kept in remote-screen pixels: it is converted from
 * view coordinates through the inverse of ScreenDrawable's matrix and clamped to ScreenWidth by
 * ScreenHeight. Button events from MouseEvent go out only while pointerEnable is set.
 */
package nine.viewer.manager;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;

import nine.viewer.vnc.rfb.RfbProto;

public class InputManager {
    public static int
            ScreenWidth,
            ScreenHeight;

    private static RfbProto rfb;
    private static Handler handler;
    private static PointF mouse;

    private static boolean pointerEnable;

    /**
     * Bits of the RFB pointer button mask: 1, 2 and 4 for left, middle and right, and 8 and 16 for
     * wheel up and down; 0 means all released.
     */
    private static final int MOUSE_BUTTON_UP = 0;
    private static final int MOUSE_LEFT_DOWN = 1;
    private static final int MOUSE_MIDDLE_DOWN = 2;
    private static final int MOUSE_RIGHT_DOWN = 4;
    private static final int MOUSE_SCROLL_UP = 8;
    private static final int MOUSE_SCROLL_DOWN = 16;

    /**
     * Must run before any input is sent. It also centers the pointer, e.g. a 1920 by 1080 screen
     * starts at (960, 540).
     */
    public static void Init(RfbProto rfbProto, int width, int height) {
        HandlerThread handlerThread = new HandlerThread("InputThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        rfb = rfbProto;
        ScreenWidth = width;
        ScreenHeight = height;
        mouse = new PointF(width / 2f, height / 2f);
    }

    /**
     * Leaves mouse and pointerEnable as they are; only the connection, the size and the thread are
     * dropped.
     */
    public static void Close() {
        rfb = null;
        ScreenHeight = 0;
        ScreenWidth = 0;
        try {
            if (handler != null)
                handler.getLooper().quit();
        } catch (Exception ignored) {
        }
        handler = null;
    }

    public static boolean SetPointerEnable(boolean enable) {
        pointerEnable = enable;
        return pointerEnable;
    }

    public static boolean IsPointerEnable() {
        return pointerEnable;
    }

    /**
     * Example: with a view matrix that scales by 2 and shifts by 100, view point (300, 300) maps
     * back to (100, 100). Called with no move, TranslateMouse then only clamps.
     */
    public static void SetMousePositionFromView(float X, float Y) {
        if (mouse == null || !pointerEnable) return;
        float[] matrixArray = {X, Y};
        Matrix matrix = new Matrix();
        ScreenDrawable.GetInstance().getMatrix().invert(matrix);
        matrix.mapPoints(matrixArray);
        mouse.x = matrixArray[0];
        mouse.y = matrixArray[1];

        TranslateMouse(0, 0);
    }

    /**
     * Subtracts the offset, so positive values move the pointer left and up, then clamps the
     * result to the screen size.
     */
    private static void TranslateMouse(float x, float y) {
        if (mouse == null || !pointerEnable) return;
        mouse.x -= x;
        mouse.y -= y;
        if (mouse.x < 0)
            mouse.x = 0;
        else if (mouse.x > ScreenWidth)
            mouse.x = ScreenWidth;
        if (mouse.y < 0)
            mouse.y = 0;
        else if (mouse.y > ScreenHeight)
            mouse.y = ScreenHeight;
    }

    public static void Hover() {
        MouseEvent(MOUSE_BUTTON_UP);
    }

    public static void Drag() {
        MouseEvent(MOUSE_LEFT_DOWN);
    }

    /**
     * Posts a press and then a release. The runnables read mouse when they run, so both use the
     * position current on the input thread.
     */
    public static void Click() {
        MouseEvent(MOUSE_LEFT_DOWN);
        MouseEvent(MOUSE_BUTTON_UP);
    }

    /**
     * Posts press, release, press, release back to back.
     */
    public static void DoubleClick() {
        Click();
        Click();
    }

    public static void MiddleClick() {
        MouseEvent(MOUSE_MIDDLE_DOWN);
        MouseEvent(MOUSE_BUTTON_UP);
    }

    public static void RightClick() {
        MouseEvent(MOUSE_RIGHT_DOWN);
        MouseEvent(MOUSE_BUTTON_UP);
    }

    /**
     * Unlike MouseEvent, it does not check pointerEnable.
     */
    public static void Scroll(boolean up) {
        if (handler == null) return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                int status = up ? MOUSE_SCROLL_UP : MOUSE_SCROLL_DOWN;
                try {
                    if (rfb != null) {
                        // The wheel bit is sent alone, without a held left button, and then
                        // released.
                        rfb.writePointerEvent((int) mouse.x, (int) mouse.y, 0, status);
                        rfb.writePointerEvent((int) mouse.x, (int) mouse.y, 0, MOUSE_BUTTON_UP);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static void MouseEvent(final int button) {
        if (!pointerEnable || handler == null) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (rfb != null)
                        rfb.writePointerEvent((int) mouse.x, (int) mouse.y, 0, button);
                } catch (IOException e) {
                    // An IOException is only logged; later posted events are still tried.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Press and release are posted in that order on the same thread, so the release cannot go out
     * first.
     */
    public static void KeyTap(int value) {
        KeyPress(value);
        KeyRelease(value);
    }

    public static void KeyPress(final int value) {
        if (handler == null) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (rfb != null) rfb.writeKeyEvent(value, 0, true);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void KeyRelease(final int value) {
        if (handler == null) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (rfb != null) rfb.writeKeyEvent(value, 0, false);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the text as RFB client cut text, which sets the remote clipboard; it does not type the
     * text.
     */
    public static void SendText(final String text) {
        if (handler == null) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (rfb != null)
                        rfb.writeClientCutText(text);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
