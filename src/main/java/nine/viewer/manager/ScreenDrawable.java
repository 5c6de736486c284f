/*
 * Places one shared remote-screen bitmap on a canvas through a matrix and animates changes to that
 * placement. mMatrixTemp is the target that setCenter, setMatrix and bound write, while mMatrix is
 * the matrix draw actually applies. setAnimator moves mMatrix toward the target with a 500 ms
 * decelerating ValueAnimator built on matrixEvaluator. translate and scale cancel any running
 * animation and shift both matrices together, so gestures take effect at once. bound keeps the
 * scaled bitmap inside the view, allowing the margin set by setBoundMargin.
 */
package nine.viewer.manager;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.animation.DecelerateInterpolator;

import nine.viewer.vnc.BitmapData;

public class ScreenDrawable {

    private static ScreenDrawable instance;

    private BitmapData bitmapData;
    private ValueAnimator mAnimator;
    private float mBoundMargin;

    /**
     * Only translation (indices 2 and 5) and x/y scale (0 and 4) are blended linearly by t; every
     * other entry is copied from the start matrix. For example, start scale 1 and end scale 2 at t
     * = 0.5 give 1.5. A new Matrix is returned each frame, while the two input matrices are only
     * read.
     */
    private TypeEvaluator<Matrix> matrixEvaluator = new TypeEvaluator<Matrix>() {

        @Override
        public Matrix evaluate(float t, Matrix startValue, Matrix endValue) {
            float[] start = new float[9];
            startValue.getValues(start);
            float[] end = new float[9];
            endValue.getValues(end);
            float dl = end[2] - start[2];
            float dt = end[5] - start[5];
            float ds = end[0] - start[0];
            float dsx = end[4] - start[4];
            start[2] += dl * t;
            start[5] += dt * t;
            start[0] += ds * t;
            start[4] += dsx * t;
            Matrix m2 = new Matrix();
            m2.setValues(start);
            return m2;
        }

    };

    private Matrix mMatrixTemp = new Matrix();
    private Matrix mMatrix = new Matrix();

    /**
     * Lazily creates the one shared instance the first time it is asked for.
     */
    public static ScreenDrawable GetInstance() {
        if (instance == null) {
            instance = new ScreenDrawable();
        }
        return instance;
    }

    public void setBitmapData(BitmapData bitmapData) {
        this.bitmapData = bitmapData;
    }

    public void clearBitmapData() {
        this.bitmapData = null;
    }

    public boolean isReady() {
        return bitmapData != null;
    }

    /**
     * Fits the whole bitmap in width by height, keeping its aspect ratio, and centres it on the
     * other axis. Nothing happens when there is no bitmap or it has a zero side.
     */
    public void setCenter(int width, int height) {
        if (bitmapData == null) {
            return;
        }
        boolean fitWidth;
        int bitW = bitmapData.getWidth();
        int bitH = bitmapData.getHeight();
        if (bitW == 0 || bitH == 0) {
            return;
        }
        float sP;
        float x = 0;
        float y = 0;
        // For a 1080x1920 view and a 1920x1080 bitmap, 0.5625 < 1.78 chooses fitWidth. The scale
        // is 0.5625, the scaled height is 607.5, and y = (1920 - 607.5) / 2 = 656.25.
        fitWidth = (float) width / bitW < (float) height / bitH;
        if (fitWidth) {
            sP = ((float) width) / bitW;
            y = (height - bitH * sP) * 0.5f;
        } else {
            sP = ((float) height) / bitH;
            x = (width - bitW * sP) * 0.5f;
        }
        mMatrixTemp.setValues(new float[]{sP, 0, x, 0, sP, y, 0, 0, 1});
        setAnimator();
    }

    public void setMatrix(Matrix matrix) {
        mMatrixTemp.set(matrix);
        setAnimator();
    }

    /**
     * Returns the target matrix object itself, not the one being drawn, so changes to it alter the
     * target directly.
     */
    public Matrix getMatrix() {
        return mMatrixTemp;
    }

    /**
     * The scale of the target, which can differ from the drawn scale while an animation runs.
     */
    public float getScale() {
        float[] m = new float[9];
        mMatrixTemp.getValues(m);
        return m[0];
    }

    /**
     * Pans opposite to the given factors, but only on an axis where the cursor lies outside the
     * open range between the limit and size minus the limit. With both limits at zero, that means
     * at or past a view edge.
     */
    public void followCursor(float factorX, float factorY, int width, int height) {
        CursorDrawable cursor = CursorDrawable.GetInstance();
        float x = cursor.GetX();
        float y = cursor.GetY();
        float limitX = width * 0.0f;
        float limitY = height * 0.0f;
        if (x > limitX && x < width - limitX) {
            factorX = 0;
        }
        if (y > limitY && y < height - limitY) {
            factorY = 0;
        }
        translate(-factorX, -factorY);
    }

    /**
     * Applies the shift in screen coordinates to both matrices after stopping any animation, so
     * the drawn image moves immediately by the same delta as the target.
     */
    public void translate(float x, float y) {
        if (mAnimator != null && mAnimator.isRunning()) {
            mAnimator.cancel();
        }
        mMatrixTemp.postTranslate(x, y);
        mMatrix.postTranslate(x, y);
    }

    public void scale(float s, float x, float y)
    {
        if (mAnimator != null && mAnimator.isRunning()) {
            mAnimator.cancel();
        }
        mMatrixTemp.postScale(s, s, x, y);
        mMatrix.postScale(s, s, x, y);
    }

    /**
     * Horizontally, a bitmap narrower than the view minus two margins is centred; otherwise its
     * left offset is clamped to the range from width - scaledWidth - margin up to margin. For
     * width 1000 and margin 0.05, scaleError is 50, and a scaled width of 1200 clamps an offset of
     * 100 down to 50. The vertical axis works the same way, and the return value reflects only
     * vertical changes.
     */
    public boolean bound(int width, int height, boolean animate) {
        if (bitmapData == null) {
            return false;
        }
        boolean isBound = false;
        int bW = bitmapData.getWidth();
        int bH = bitmapData.getHeight();
        float[] m = new float[9];
        mMatrixTemp.getValues(m);
        int tempW = (int) (bW * m[0]);
        float dW = width - tempW;
        float scaleError = width * mBoundMargin;
        if (tempW < width - 2 * scaleError) {
            m[2] = dW * 0.5f;
        } else {
            dW -= scaleError;
            if (m[2] > scaleError) {
                m[2] = scaleError;
            } else if (m[2] < dW) {
                m[2] = dW;
            }
        }
        int tempH = (int) (bH * m[4]);
        dW = height - tempH;
        scaleError = height * mBoundMargin;
        if (tempH < height - 2 * scaleError) {
            dW *= 0.5f;
            // In the centred case, the result is true when the current offset differs from the
            // centre offset.
            isBound = dW != m[5];
            m[5] = dW;
        } else {
            dW -= scaleError;
            if (m[5] > scaleError) {
                m[5] = scaleError;
                isBound = true;
            } else if (m[5] < dW) {
                m[5] = dW;
                isBound = true;
            }
        }
        // Stopping the animation first keeps its update listener from overwriting mMatrix after
        // the clamped values are set.
        if (mAnimator != null && mAnimator.isRunning()) {
            mAnimator.cancel();
        }
        mMatrixTemp.setValues(m);
        if (animate) {
            setAnimator();
        } else {
            mMatrix.setValues(m);
        }
        return isBound;
    }

    public void setBoundMargin(float boundMargin) {
        mBoundMargin = boundMargin;
    }

    /**
     * Each animation frame's interpolated value is copied into mMatrix by the update listener, so
     * draw sees the motion. A running animation is cancelled before a new one starts.
     */
    private void setAnimator() {
        if (mAnimator != null && mAnimator.isRunning()) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofObject(matrixEvaluator, mMatrix, mMatrixTemp);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mMatrix.set((Matrix) animation.getAnimatedValue());
            }
        });
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.setDuration(500);
        mAnimator.start();
    }

    /**
     * save and restore keep the replaced canvas matrix from affecting anything drawn after the
     * bitmap.
     */
    public void draw(Canvas canvas) {
        if (bitmapData == null) {
            return;
        }
        canvas.save();
        canvas.setMatrix(mMatrix);
        bitmapData.draw(canvas);
        canvas.restore();
    }


}
