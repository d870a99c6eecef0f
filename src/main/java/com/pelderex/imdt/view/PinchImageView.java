/*
 * Shows an image fitted and centered in the view, with outerMatrix holding the user's zoom and pan
 * on top of that fit. Scale gestures and one-finger moves change outerMatrix, and every change
 * goes through applyMatrix. applyMatrix corrects the translation so the image is centered or fills
 * the view, then sets the combined matrix. The fit is recomputed from the drawable and view size
 * on each getCurrentMatrix call, so a resize needs no extra state.
 */
package com.pelderex.imdt.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 双指缩放的图片：放大后单指平移，reset() 恢复为适应控件大小
 */
public class PinchImageView extends ImageView {
    private static final float MAX_SCALE = 4f;
    private Matrix outerMatrix = new Matrix(); //在适应矩阵之上的缩放和平移
    private ScaleGestureDetector scaleDetector;
    private float lastX, lastY;

    public PinchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float[] values = new float[9];
                outerMatrix.getValues(values);
                float scale = values[Matrix.MSCALE_X];
                // Clamps the total scale to 1..MAX_SCALE and turns it back into a factor relative
                // to the current scale. At scale 3 a gesture factor of 2 would give 6, which is
                // clamped to 4, so the factor is 4/3. MSCALE_X serves as the scale because only
                // uniform scaling is ever applied.
                float factor = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor())) / scale;
                outerMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                applyMatrix();
                return true;
            }
        });
    }

    public void reset() {
        outerMatrix.reset();
        applyMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // ImageView's constructor can set a drawable before this class's field initializers run,
        // so outerMatrix may still be null here.
        if (outerMatrix != null) {
            reset();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // Panning moves by the distance since the previous event. lastX and lastY are updated on
        // every event, including the down event, so the first move starts from the touched point.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
            outerMatrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            applyMatrix();
        }
        lastX = event.getX();
        lastY = event.getY();
        super.onTouchEvent(event);
        // Always claims the touch so the rest of the gesture keeps arriving.
        return true;
    }

    // 放大后还能向该方向平移时，PinchImageViewPager 不翻页
    @Override
    public boolean canScrollHorizontally(int direction) {
        RectF rect = getImageBound();
        // The 1-pixel tolerance keeps float rounding at an edge from counting as room to scroll.
        return direction > 0 ? rect.right > getWidth() + 1 : rect.left < -1;
    }

    private Matrix getCurrentMatrix() {
        Matrix matrix = new Matrix();
        Drawable d = getDrawable();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            // Without a drawable or intrinsic size, only outerMatrix applies.
            matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        matrix.postConcat(outerMatrix);
        return matrix;
    }

    private RectF getImageBound() {
        Drawable d = getDrawable();
        RectF rect = d == null ? new RectF() : new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getCurrentMatrix().mapRect(rect);
        return rect;
    }

    // 图片小于控件时居中，大于控件时不留空边
    private void applyMatrix() {
        RectF rect = getImageBound();
        outerMatrix.postTranslate(limit(rect.left, rect.right, getWidth()), limit(rect.top, rect.bottom, getHeight()));
        setImageMatrix(getCurrentMatrix());
    }

    private static float limit(float start, float end, int size) {
        // A span that fits gets the shift that centers it: left 10, right 70, size 100 gives
        // (100-10-70)/2 = 10, moving it to 20..80. A larger span loses a gap at the start (left 30
        // shifts by -30) or at the end (right 900 in size 1000 shifts by +100), otherwise it
        // stays.
        if (end - start <= size) {
            return (size - start - end) / 2;
        }
        return start > 0 ? -start : (end < size ? size - end : 0);
    }
}
