// Stand-in for Play services tasks (com.google.android.gms.tasks), used by the ML Kit stand-in
// that hands text recognition to Debian's tesseract. Only what Ocr calls.
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
