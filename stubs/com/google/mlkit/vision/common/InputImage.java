// Stand-in for ML Kit text recognition (com.google.mlkit), which hands recognition to
// Debian's tesseract. Only what Ocr calls.
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/** A picture to recognise, turned upright. */
public final class InputImage {
    private final Bitmap bitmap;

    private InputImage(Bitmap bitmap) { this.bitmap = bitmap; }

    /**
     * Any angle is accepted and the bitmap is turned here; ML Kit accepts only 0, 90, 180 or 270
     * and throws IllegalArgumentException for any other value.
     */
    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        if (rotationDegrees % 360 == 0) return new InputImage(bitmap);
        Matrix m = new Matrix();
        m.postRotate(rotationDegrees);
        return new InputImage(Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), m, true));
    }

    /** For the recogniser. */
    public Bitmap bitmap() { return bitmap; }
}
