/*
 * Draws a software mouse cursor over the remote screen view and keeps InputManager's pointer in
 * step with it. A single shared instance holds the cursor position in view coordinates. Every move
 * goes through setPosition, which clamps the position to the drawn screen area, recenters a hitbox
 * and sends a hover or drag pointer event. hitDown and isHit let callers tell whether a pressed
 * point fell inside that hitbox.
 */
package nine.viewer.manager;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import nine.material.Device;

public class CursorDrawable {
    private static CursorDrawable instance = null;

    private Paint paint = new Paint();
    private Path path;
    private RectF hitbox;

    private float X, Y;
    private boolean Hit;
    private boolean Drag;
    private boolean Show;

    public static CursorDrawable GetInstance() {
        if (instance == null)
            instance = new CursorDrawable();
        return instance;
    }

    public CursorDrawable() {
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);
        paint.setStrokeWidth(Device.DpToPx(1f));

        hitbox = new RectF();

        pathCursor();
    }

    /**
     * A triangle with its tip at the origin, so draw places the tip at (X, Y); with a 48dp size
     * the legs reach about 14.5dp down and 10dp diagonally.
     */
    private void pathCursor() {
        float size = Device.DpToPx(48f);
        float hw = size / 3.3f;
        float hh = size / 4.8f;
        path = new Path();
        path.lineTo(0, hw);
        path.lineTo(hh, hh);
        path.close();
    }

    /**
     * A square 96dp wide, centered on the cursor and rebuilt on each setPosition.
     */
    private void setHitbox() {
        float radius = Device.DpToPx(48f);
        hitbox.set(X - radius, Y - radius, X + radius, Y + radius);
    }

    public void hitDown(float x, float y) {
        Hit = hitbox.contains(x, y);
    }

    public void hitClear() {
        Hit = false;
    }

    public boolean isHit() {
        return Hit;
    }

    public void setCenter(int width, int height) {
        setPosition(width * 0.5f, height * 0.5f, false);
    }

    /**
     * Resends the current position and button state without moving, using the stored drag flag.
     */
    public void stay() {
        InputManager.SetMousePositionFromView(X, Y);
        if (this.Drag)
            InputManager.Drag();
        else
            InputManager.Hover();
    }

    /**
     * Clamps to the view size first; setPosition then clamps again to the screen area through
     * bound.
     */
    public void translate(float x, float y, int width, int height) {
        float newX = this.X + x, newY = this.Y + y;
        if (newX < 0)
            newX = 0;
        else if (newX > width)
            newX = width;
        if (newY < 0)
            newY = 0;
        else if (newY > height)
            newY = height;

        setPosition(newX, newY, this.Drag);
    }

    public void setPosition(float x, float y, boolean drag) {
        this.X = x;
        this.Y = y;
        bound();

        setHitbox();
        InputManager.SetMousePositionFromView(this.X, this.Y);

        if (drag)
            InputManager.Drag();
        else
            InputManager.Hover();
    }

    /**
     * Limits X and Y to the rectangle where the remote screen is drawn, using only the matrix's
     * translation and scale. For example, a translation of 100 and a scale of 2 with a screen
     * width of 800 keep X within 100 to 1700.
     */
    private void bound() {
        float[] f = new float[9];
        ScreenDrawable.GetInstance().getMatrix().getValues(f);
        float X0 = f[Matrix.MTRANS_X];
        float X1 = X0 + f[Matrix.MSCALE_X] * InputManager.ScreenWidth;
        X = Math.max(X0, Math.min(X1, X));

        float Y0 = f[Matrix.MTRANS_Y];
        float Y1 = Y0 + f[Matrix.MSCALE_Y] * InputManager.ScreenHeight;
        Y = Math.max(Y0, Math.min(Y1, Y));
    }

    public float GetX() {
        return X;
    }

    public float GetY() {
        return Y;
    }

    public void setDrag(boolean drag) {
        this.Drag = drag;
    }

    public void setVisibility(boolean visible) {
        this.Show = visible;
    }


    public void draw(Canvas canvas) {
        if (!Show || !InputManager.IsPointerEnable() || VncFragment.IsNotStreaming())
            return;

        canvas.save();
        canvas.translate(X, Y);

        int red = 255;
        // The fill is solid white while hovering and red while dragging, then a semi-transparent
        // dark grey outline is drawn over it.
        int gb = Drag ? 50 : 255;
        paint.setARGB(255, red, gb, gb);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);

        paint.setARGB(150, 50, 50, 50);
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);

        canvas.restore();
    }
}
