// Stand-in for ML Kit text recognition (com.google.mlkit), which hands recognition to
// Debian's tesseract. Only what Ocr calls.
package com.google.mlkit.vision.text.latin;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

/** Latin script, which is tesseract's default English data. */
public final class TextRecognizerOptions implements TextRecognizerOptionsInterface {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {}
}
