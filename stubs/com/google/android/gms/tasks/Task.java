// Stand-in for Play services tasks (com.google.android.gms.tasks), used by the ML Kit stand-in
// that hands text recognition to Debian's tesseract. Only what Ocr calls.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Runs its work on a background thread and ends once: with the result for the success
 * listeners or with the exception for the failure listeners, always on the main thread.
 */
public class Task<TResult> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final List<OnSuccessListener<? super TResult>> ok = new ArrayList<>();
    private final List<OnFailureListener> bad = new ArrayList<>();
    private boolean done;
    private TResult result;
    private Exception error;

    public Task(Callable<TResult> work) {
        Thread t = new Thread(() -> {
            TResult r = null;
            Exception e = null;
            try { r = work.call(); }
            catch (Exception x) { e = x; }
            // Anything else thrown still ends the task, as a failure.
            catch (Throwable x) { e = new RuntimeException(x); }
            TResult fr = r;
            Exception fe = e;
            MAIN.post(() -> finish(fr, fe));
        }, "Task");
        t.setDaemon(true);
        t.start();
    }

    private void finish(TResult r, Exception e) {
        List<OnSuccessListener<? super TResult>> okNow;
        List<OnFailureListener> badNow;
        synchronized (this) {
            done = true;
            result = r;
            error = e;
            okNow = new ArrayList<>(ok);
            badNow = new ArrayList<>(bad);
            ok.clear();
            bad.clear();
        }
        if (e == null) for (OnSuccessListener<? super TResult> l : okNow) l.onSuccess(r);
        else for (OnFailureListener l : badNow) l.onFailure(e);
    }

    /** A listener added after the end is still called, later on the main thread. */
    public synchronized Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> l) {
        if (!done) ok.add(l);
        else if (error == null) { TResult r = result; MAIN.post(() -> l.onSuccess(r)); }
        return this;
    }

    public synchronized Task<TResult> addOnFailureListener(OnFailureListener l) {
        if (!done) bad.add(l);
        else if (error != null) { Exception e = error; MAIN.post(() -> l.onFailure(e)); }
        return this;
    }
}
