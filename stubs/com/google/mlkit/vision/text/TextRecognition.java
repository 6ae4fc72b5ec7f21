// Stand-in for ML Kit text recognition (com.google.mlkit), which hands recognition to
// Debian's tesseract. Only what Ocr calls.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class TextRecognition {
    private TextRecognition() {}

    /** Only Latin options exist here; the recogniser runs `tesseract <png> stdout`. */
    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        // The options argument is ignored, so every client behaves the same; ML Kit chooses its
        // script model from the options.
        return new TextRecognizer() {
            @Override
            public Task<Text> process(InputImage image) {
                // Each process call writes a PNG and starts an external tesseract process on its
                // own thread, where ML Kit recognises on the device without an outside program.
                return new Task<>(() -> new Text(tesseract(image.bitmap())));
            }

            // Nothing is held between calls.
            @Override
            public void close() {}
        };
    }

    /** Blocks; a missing binary, a read error or a non-zero exit throws. */
    static String tesseract(Bitmap b) throws IOException, InterruptedException {
        File png = File.createTempFile("ocr", ".png");
        try {
            try (FileOutputStream out = new FileOutputStream(png)) {
                if (!b.compress(Bitmap.CompressFormat.PNG, 100, out))
                    throw new IOException("PNG not written");
            }
            Process p = new ProcessBuilder("tesseract", png.getPath(), "stdout")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0;) text.write(buf, 0, n);
            }
            int code = p.waitFor();
            if (code != 0) throw new IOException("tesseract exit " + code);
            // Tesseract ends each page with a form feed.
            return text.toString(StandardCharsets.UTF_8).replace("\f", "").trim();
        } finally {
            png.delete();
        }
    }
}
