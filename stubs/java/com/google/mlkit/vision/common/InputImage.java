/*
 * Stand-in for ML Kit's input image, written for VxOcr: it holds the bitmap that fromBitmap is
 * given, for the stand-in TextRecognizer to read. VxOcr always passes rotation 0, which is how the
 * pixels are read.
 */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    public final Bitmap bitmap;

    private InputImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        return new InputImage(bitmap);
    }
}
