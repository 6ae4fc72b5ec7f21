// Stand-in for ML Kit text recognition (com.google.mlkit), which hands recognition to
// Debian's tesseract. Only what Ocr calls.
package com.google.mlkit.vision.text;

/** Which recogniser getClient gives. */
public interface TextRecognizerOptionsInterface {
}
