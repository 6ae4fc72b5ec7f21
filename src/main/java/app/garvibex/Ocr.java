package app.garvibex;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * On-device OCR of an attachment via ML Kit's Latin-script recognizer. The
 * recognised text is cached on the Attach (attach.ocr); PDFs are read up to
 * MAX_PAGES pages. Pages are decoded on a single background thread, recognition
 * and the Done callback run on the main thread.
 */
final class Ocr {

    interface Done { void result(String text, boolean failed); }

    private Ocr() {}

    /**
     * One thread runs decode jobs one at a time, in submission order.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor();
    private static final int MAX_PAGES = 8;

    static void read(Context ctx, Attach at, Done done) {
        // A cached result is reported at once on the caller's thread. A fresh read reports later
        // on the main thread.
        if (at.ocr != null) { done.result(at.ocr, false); return; }
        Handler main = new Handler(Looper.getMainLooper());
        File f = Att.file(ctx, at);
        EXEC.execute(() -> {
            List<Bitmap> pages = new ArrayList<>();
            if (at.isPdf()) {
                // At most MAX_PAGES pages are read. A non-positive page count reads none and ends
                // as a failure.
                int n = Math.min(Att.pdfPages(f), MAX_PAGES);
                for (int i = 0; i < n; i++) {
                    Bitmap b = Att.pdfPage(f, i, 1800);
                    // Pages that fail to render are skipped, and the rest are still read.
                    if (b != null) pages.add(b);
                }
            } else {
                Bitmap b = Att.decode(f, 2400);
                if (b != null) pages.add(b);
            }
            // If nothing decoded, at.ocr stays null, so a later call tries again.
            if (pages.isEmpty()) { main.post(() -> done.result("", true)); return; }
            main.post(() -> {
                TextRecognizer r;
                try { r = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS); }
                catch (RuntimeException e) { done.result("", true); return; }
                next(r, pages, 0, new StringBuilder(), at, done);
            });
        });
    }

    /** Recognises page i, then the rest in turn; stores and reports the text after the last. */
    private static void next(TextRecognizer r, List<Bitmap> pages, int i, StringBuilder sb,
                             Attach at, Done done) {
        if (i >= pages.size()) {
            r.close();
            // The text is cached only after every page succeeds. An empty string is cached too and
            // is returned next time without rereading.
            at.ocr = sb.toString().trim();
            done.result(at.ocr, false);
            return;
        }
        r.process(InputImage.fromBitmap(pages.get(i), 0))
                .addOnSuccessListener(text -> {
                    sb.append(text.getText()).append("\n\n");
                    pages.get(i).recycle();
                    // The next page starts only after this one has finished, so text keeps page
                    // order.
                    next(r, pages, i + 1, sb, at, done);
                })
                .addOnFailureListener(e -> { r.close(); done.result("", true); });
    }
}
