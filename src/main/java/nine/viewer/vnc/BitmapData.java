/*
 * Holds a remote desktop framebuffer as a row-major int array of ARGB pixels, which copyRect and
 * drawRect edit in place and draw paints onto a Canvas. When Device.IsAbove(LOLLIPOP) holds, the
 * constructor also creates a backing Bitmap that draw refills from the array each time; otherwise
 * draw paints the array directly. After dispose the array is null and the size is zero, so
 * copyRect and drawRect return without doing anything.
 */
package nine.viewer.vnc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;

import java.util.Arrays;

import nine.material.Device;

public class BitmapData {
 	int bitmapPixels[];
    int bitmapWidth, bitmapHeight;
    Paint paint;
    Bitmap bmp;

    public BitmapData(int framebufferWidth, int framebufferHeight) {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        // Rejects pixel counts that do not fit an int index. For example, 50000 x 50000 = 2.5e9
        // exceeds Integer.MAX_VALUE, so the array allocation below cannot overflow.
        if (framebufferWidth <= 0 || framebufferHeight <= 0
                || (long) framebufferWidth * framebufferHeight > Integer.MAX_VALUE)
            throw new IllegalArgumentException("Invalid framebuffer size");
        this.bitmapWidth = framebufferWidth;
        this.bitmapHeight = framebufferHeight;
        this.bitmapPixels = new int[framebufferWidth * framebufferHeight];
        if (Device.IsAbove(Build.VERSION_CODES.LOLLIPOP)) {
            createBitmap(framebufferWidth, framebufferHeight);
        }
    }

    /**
     * The old bitmap is recycled first, so only one native Bitmap is held at a time;
     * setHasAlpha(false) marks the pixels as opaque.
     */
    public void createBitmap(int framebufferWidth, int framebufferHeight) {
        recycleBitmap();
        bmp = Bitmap.createBitmap(framebufferWidth, framebufferHeight, Bitmap.Config.ARGB_8888);
        bmp.setHasAlpha(false);
    }

    public void recycleBitmap() {
        if (bmp != null) {
            bmp.recycle();
            bmp = null;
        }
    }

    /**
     * The whole array is copied on every call, whichever region changed; exceptions are printed
     * and not rethrown to the caller.
     */
    public void draw(Canvas canvas) {
        try {
            if (Device.IsAbove(Build.VERSION_CODES.LOLLIPOP)) {
                bmp.setPixels(bitmapPixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
                canvas.drawBitmap(bmp, 0, 0, paint);
            } else {
                canvas.drawBitmap(bitmapPixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight, false, paint);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    boolean validDraw(int x, int y, int width, int height) {
        return true;
    }

    void updateBitmap(int x, int y, int w, int h) {
    }

    void copyRect(Rect src, Rect dst, Paint paint) {
        if (bitmapPixels == null)
            return;
        int width = src.width(), height = src.height();
        // Both rectangles must lie wholly inside the bitmap; otherwise the copy is skipped
        // entirely rather than clipped.
        if (!insideBitmap(src.left, src.top, width, height) || !insideBitmap(dst.left, dst.top, width, height))
            return;
        // Moving down, rows go bottom-up so overlapping source rows are read before they are
        // overwritten; arraycopy itself handles overlap within a row.
        if (dst.top > src.top) {
            for (int dy = height - 1; dy >= 0; dy--)
                System.arraycopy(bitmapPixels, offset(src.left, src.top + dy), bitmapPixels, offset(dst.left, dst.top + dy), width);
        } else {
            for (int dy = 0; dy < height; dy++)
                System.arraycopy(bitmapPixels, offset(src.left, src.top + dy), bitmapPixels, offset(dst.left, dst.top + dy), width);
        }
    }

    void drawRect(int x, int y, int width, int height, Paint paint) {
        if (bitmapPixels == null)
            return;
        if (!insideBitmap(x, y, width, height))
            return;
        int color_value = paint.getColor();
        int offset = offset(x, y);
        // Rows wider than 10 pixels are filled with Arrays.fill; narrow rows are written pixel by
        // pixel, then skip bitmapWidth - width entries to reach the next row. For example, with
        // bitmapWidth 800, x=5, y=2 and width 4, writing starts at offset 1605 and skips 796.
        if (width > 10) {
            for (int dy = 0; dy < height; dy++) {
                Arrays.fill(bitmapPixels, offset, offset + width, color_value);
                offset += bitmapWidth;
            }
        } else {
            int skip = bitmapWidth - width;
            for (int dy = 0; dy < height; dy++) {
                for (int dx = 0; dx < width; dx++) {
                    bitmapPixels[offset++] = color_value;
                }
                offset += skip;
            }
        }
    }


    /**
     * No bounds check happens here; callers check the rectangle with insideBitmap first.
     */
    int offset(int x, int y) {
        return (x + y * bitmapWidth);
    }

    /**
     * The sums are taken in long, so x = Integer.MAX_VALUE with width 1 cannot wrap to a negative
     * value and pass the check.
     */
    private boolean insideBitmap(int x, int y, int width, int height) {
        return x >= 0 && y >= 0 && width >= 0 && height >= 0
                && (long) x + width <= bitmapWidth
                && (long) y + height <= bitmapHeight;
    }


    void dispose() {
        bitmapWidth = 0;
        bitmapHeight = 0;
        bitmapPixels = null;
        recycleBitmap();
    }

    public int getWidth() {
        return bitmapWidth;
    }

    public int getHeight() {
        return bitmapHeight;
    }
}
