/*
 * Stand-in for Google Play services' com.google.android.gms.tasks.Task (play-services-tasks), for the calls the account
 * screens make. A Task here is already complete when it is handed out (see Tasks); a listener added with an Activity is
 * called on the main looper, as the real one is.
 */
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Task<T> {
    private static final String TAG = "Task";
    private final T result;
    private final Exception exception;

    Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Exception getException() {
        return exception;
    }

    public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
        Log.d(TAG, "getResult " + exceptionType.getSimpleName() + " -> " + (exception == null ? result : exception));
        if (exception == null) {
            return result;
        }
        if (exceptionType.isInstance(exception)) {
            throw exceptionType.cast(exception);
        }
        // Play services wraps such a failure in RuntimeExecutionException instead.
        throw new IllegalStateException(exception);
    }

    /**
     * Posts even after the Activity stops; Play services drops such listeners at onStop.
     */
    public Task<T> addOnCompleteListener(Activity activity, final OnCompleteListener<T> listener) {
        Log.d(TAG, "addOnCompleteListener " + activity.getClass().getSimpleName() + " successful=" + isSuccessful());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
