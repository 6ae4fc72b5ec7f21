/*
 * Shows a bitmap fitted to the view and lets the user pinch to zoom, drag to pan and double-tap to
 * zoom in or back out. Every change works on the one shared matrix m: fit() resets it, while
 * zoomBy() and the scroll handler add to it. clamp() then centres the image or pulls its edges
 * back, and hands the matrix to the view. The scale stays between fitScale and eight times it, and
 * the gesture detector sees touches only while no pinch is in progress.
 */
package app.garvibex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

final class ZoomImageView extends ImageView {

    private final Matrix m = new Matrix();

    private Bitmap bmp;

    /**
     * The scale at which the whole bitmap fits the view; zoomBy uses it as the lower bound and
     * eight times it as the upper bound.
     */
    private float fitScale = 1f;

    private final ScaleGestureDetector scaler;

    private final GestureDetector gestures;

    ZoomImageView(Context context) {

        super(context);

        // The MATRIX scale type is needed, or setImageMatrix would have no visible effect.
        setScaleType(ScaleType.MATRIX);

        scaler = new ScaleGestureDetector(
                context,

                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {

                        zoomBy(
                                detector.getScaleFactor(),
                                detector.getFocusX(),
                                detector.getFocusY()
                        );

                        return true;
                    }
                }
        );

        gestures = new GestureDetector(
                context,

                new GestureDetector.SimpleOnGestureListener() {

                    @Override
                    public boolean onDown(MotionEvent e) {
                        // Returning true here lets the detector keep receiving the touch sequence,
                        // so scrolls and double taps can be recognised.
                        return true;
                    }

                    @Override
                    public boolean onScroll(
                            MotionEvent e1,
                            MotionEvent e2,
                            float dx,
                            float dy
                    ) {

                        if (bmp == null) {
                            return false;
                        }

                        // dx and dy are the distance scrolled since the last event, so negating
                        // them moves the image along with the finger.
                        m.postTranslate(-dx, -dy);

                        clamp();

                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {

                        // The 10% margin treats a scale near the fit as not zoomed; with fitScale
                        // 0.5, a scale of 0.6 exceeds 0.55 and refits, while 0.52 zooms in.
                        if (
                                currentScale()
                                        > fitScale * 1.1f
                        ) {

                            fit();

                        } else {

                            zoomBy(
                                    2.5f,
                                    e.getX(),
                                    e.getY()
                            );
                        }

                        return true;
                    }
                }
        );
    }

    void setPicture(Bitmap bitmap) {

        bmp = bitmap;

        setImageBitmap(bitmap);

        fit();
    }

    @Override
    protected void onSizeChanged(
            int w,
            int h,
            int ow,
            int oh
    ) {

        super.onSizeChanged(
                w,
                h,
                ow,
                oh
        );

        // fit() returns early while width or height is zero, so this call performs the first fit
        // after layout; it also discards any user zoom on every size change.
        fit();
    }

    private float currentScale() {

        float[] v = new float[9];

        m.getValues(v);

        // Reading only the X scale works because every scale posted here is uniform, with the same
        // factor on both axes.
        return v[Matrix.MSCALE_X];
    }

    private void fit() {

        if (
                bmp == null
                || getWidth() == 0
                || getHeight() == 0
        ) {
            return;
        }

        // For example, a 1000x500 view and a 2000x2000 bitmap give min(0.5, 0.25) = 0.25.
        fitScale = Math.min(
                (float) getWidth()
                        / bmp.getWidth(),

                (float) getHeight()
                        / bmp.getHeight()
        );

        m.reset();

        m.postScale(
                fitScale,
                fitScale
        );

        clamp();
    }

    private void zoomBy(
            float f,
            float px,
            float py
    ) {

        if (bmp == null) {
            return;
        }

        float target = Math.max(
                fitScale,

                Math.min(
                        fitScale * 8f,

                        currentScale()
                                * f
                )
        );

        // postScale multiplies the current scale, so it needs the ratio; at current 2, f 5 and
        // fitScale 0.5, the target is min(4, 10) = 4, so real is 2.
        float real =
                target / currentScale();

        m.postScale(
                real,
                real,
                px,
                py
        );

        clamp();
    }

    private void clamp() {

        RectF r = new RectF(
                0,
                0,
                bmp.getWidth(),
                bmp.getHeight()
        );

        m.mapRect(r);

        float dx = 0;
        float dy = 0;

        float w = getWidth();
        float h = getHeight();

        // On each axis, an image smaller than the view is centred; a larger one is shifted so that
        // no gap shows at an edge. For example, r.left 50 gives dx -50.
        if (r.width() <= w) {

            dx = (w - r.width()) / 2
                    - r.left;

        } else if (r.left > 0) {

            dx = -r.left;

        } else if (r.right < w) {

            dx = w - r.right;
        }

        if (r.height() <= h) {

            dy = (h - r.height()) / 2
                    - r.top;

        } else if (r.top > 0) {

            dy = -r.top;

        } else if (r.bottom < h) {

            dy = h - r.bottom;
        }

        m.postTranslate(dx, dy);

        setImageMatrix(m);
    }

    @Override
    public boolean onTouchEvent(
            MotionEvent e
    ) {

        scaler.onTouchEvent(e);

        // Keeping pinch events from the gesture detector stops a two-finger zoom from also panning
        // the image.
        if (!scaler.isInProgress()) {

            gestures.onTouchEvent(e);
        }

        return true;
    }
}
