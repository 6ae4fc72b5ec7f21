package app.garvibex;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** The attachment files in the app's own storage (files/att), and their pictures and PDF pages. */
final class Att {

    private Att() {}

    private static File dir(Context c) {
        File d = new File(c.getFilesDir(), "att");
        // A failed mkdirs is not reported; the later file write will fail instead.
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }

    static File file(Context c, Attach a) { return new File(dir(c), a.fileName()); }

    static void delete(Context c, Attach a) { file(c, a).delete(); }

    /** A shared or picked file; its display name, when the provider gives one, becomes the name. */
    static Attach importUri(Context c, Uri uri) throws IOException {
        String name = null;
        try (Cursor q = c.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (q != null && q.moveToFirst()) name = q.getString(0);
        } catch (RuntimeException e) {
            // no name from the provider; the path's last part stands in
        }
        if (name == null) name = uri.getLastPathSegment();
        try (InputStream in = c.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("cannot open " + uri);
            return save(c, in, name);
        }
    }

    /** A copy of src (the camera's file, which the next photo overwrites). */
    static Attach importFile(Context c, File src, String name) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            return save(c, in, name);
        }
    }

    /** Copies in, then keeps the file only when its header shows a picture or a PDF. */
    private static Attach save(Context c, InputStream in, String name) throws IOException {
        Attach at = new Attach();
        File part = new File(dir(c), at.id + ".part");
        try {
            Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
            at.mime = type(part);
            if (at.mime == null) throw new IOException("not a picture or PDF: " + name);
            at.name = name == null || name.trim().isEmpty() ? at.fileName() : name.trim();
            if (!part.renameTo(file(c, at))) throw new IOException("cannot store " + at.name);
            return at;
        } finally {
            // left over only on failure
            part.delete();
        }
    }

    /** Attach.PDF for "%PDF", the picture's type when the decoder reads its size, else null. */
    private static String type(File f) throws IOException {
        byte[] head = new byte[4];
        try (InputStream in = new FileInputStream(f)) {
            if (in.read(head) == 4 && head[0] == '%' && head[1] == 'P' && head[2] == 'D' && head[3] == 'F') {
                return Attach.PDF;
            }
        }
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getPath(), o);
        if (o.outWidth <= 0 || o.outHeight <= 0) return null;
        return o.outMimeType != null ? o.outMimeType : "image/*";
    }

    static Bitmap thumb(Context c, Attach a, int maxPx) {
        File f = file(c, a);
        return a.isPdf() ? pdfPage(f, 0, maxPx) : decode(f, maxPx);
    }

    /** The picture with its longer side at most maxPx, turned upright by its EXIF tag; null when unreadable. */
    static Bitmap decode(File f, int maxPx) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getPath(), o);
            int longest = Math.max(o.outWidth, o.outHeight);
            if (longest <= 0) return null;
            // The largest power of two that still leaves at least maxPx; the matrix below scales the rest.
            int sample = 1;
            while (longest / (sample * 2) >= maxPx) sample *= 2;
            o = new BitmapFactory.Options();
            o.inSampleSize = sample;
            Bitmap b = BitmapFactory.decodeFile(f.getPath(), o);
            if (b == null) return null;
            Matrix m = new Matrix();
            float s = (float) maxPx / Math.max(b.getWidth(), b.getHeight());
            if (s < 1) m.postScale(s, s);
            int deg = rotation(f);
            if (deg != 0) m.postRotate(deg);
            if (m.isIdentity()) return b;
            Bitmap r = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
            if (r != b) b.recycle();
            return r;
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    private static int rotation(File f) {
        try {
            switch (new ExifInterface(f.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default: return 0;
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }

    // PdfRenderer failures can be Errors (LinkageError), not only Exceptions. One renderer per call,
    // since a renderer allows one open page and these run on both the UI and the OCR thread.

    static int pdfPages(File f) {
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer r = new PdfRenderer(fd)) {
            return r.getPageCount();
        } catch (Exception | LinkageError e) {
            return 0;
        }
    }

    /** Page pageIndex with its longer side maxPx, on white (a PDF may leave its background clear). */
    static Bitmap pdfPage(File f, int pageIndex, int maxPx) {
        try (ParcelFileDescriptor fd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
             PdfRenderer r = new PdfRenderer(fd);
             PdfRenderer.Page p = r.openPage(pageIndex)) {
            float s = (float) maxPx / Math.max(p.getWidth(), p.getHeight());
            Bitmap b = Bitmap.createBitmap(Math.max(1, Math.round(p.getWidth() * s)),
                    Math.max(1, Math.round(p.getHeight() * s)), Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.WHITE);
            p.render(b, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            return b;
        } catch (Exception | LinkageError e) {
            return null;
        }
    }
}
