// Stand-in for ML Kit text recognition (com.google.mlkit), which hands recognition to
// Debian's tesseract. Only what Ocr calls.
package com.google.mlkit.vision.text;

/** The text read from one picture. */
public class Text {
    private final String text;

    Text(String text) { this.text = text; }

    public String getText() { return text; }
}
