// Stand-in for Google Play services Tasks (com.google.android.gms.tasks.Task): a result that
// completes later. Listeners run on the main looper; the stand-ins complete tasks through
// setResult and setException.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class Task<TResult> {
    private final CountDownLatch done = new CountDownLatch(1);
    private final List<OnCompleteListener<TResult>> listeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    public boolean isSuccessful() {
        synchronized (this) { return complete && exception == null; }
    }

    public Exception getException() {
        synchronized (this) { return exception; }
    }

    public TResult getResult() {
        synchronized (this) {
            if (!complete) throw new IllegalStateException("Task is not yet complete");
            // A failure comes out as a plain RuntimeException wrapping the cause; the real SDK
            // throws RuntimeExecutionException.
            if (exception != null) throw new RuntimeException(exception);
            return result;
        }
    }

    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        synchronized (this) {
            if (exception != null && exceptionType.isInstance(exception)) throw exceptionType.cast(exception);
        }
        return getResult();
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        boolean now;
        synchronized (this) {
            now = complete;
            if (!now) listeners.add(listener);
        }
        if (now) post(listener);
        return this;
    }

    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        // The activity is ignored, so the listener stays registered and still runs after the
        // activity stops; the real SDK removes it when the activity stops.
        return addOnCompleteListener(listener);
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        return addOnCompleteListener(task -> { if (task.isSuccessful()) listener.onSuccess(task.getResult()); });
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return addOnCompleteListener(task -> { if (!task.isSuccessful()) listener.onFailure(task.getException()); });
    }

    public void setResult(TResult value) {
        finish(value, null);
    }

    public void setException(Exception e) {
        finish(null, e);
    }

    private void finish(TResult value, Exception e) {
        List<OnCompleteListener<TResult>> toRun;
        synchronized (this) {
            if (complete) throw new IllegalStateException("Task is already complete");
            complete = true;
            result = value;
            exception = e;
            toRun = new ArrayList<>(listeners);
            listeners.clear();
        }
        done.countDown();
        for (OnCompleteListener<TResult> l : toRun) post(l);
    }

    boolean await(long timeout, java.util.concurrent.TimeUnit unit) throws InterruptedException {
        return done.await(timeout, unit);
    }

    private void post(OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
    }
}
