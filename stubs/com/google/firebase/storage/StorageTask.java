// Stand-in for Firebase Storage: StorageTask, a running transfer. Its progress, success and failure reach the
// listeners on the main thread; a listener added after the end still gets the outcome.
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;
import java.util.List;

/**
 * This is not a Task here and has no cancel, pause or completion listeners, all of which the real
 * StorageTask has.
 */
public abstract class StorageTask<ResultT> {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // The fields below are read and written on the main thread only.
    private final List<OnSuccessListener<? super ResultT>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();
    private final List<OnProgressListener<? super ResultT>> progressListeners = new ArrayList<>();
    private boolean done;
    private ResultT result;
    private Exception error;

    public StorageTask<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener) {
        mainHandler.post(() -> {
            if (!done) successListeners.add(listener);
            else if (error == null) listener.onSuccess(result);
        });
        return this;
    }

    public StorageTask<ResultT> addOnFailureListener(OnFailureListener listener) {
        mainHandler.post(() -> {
            if (!done) failureListeners.add(listener);
            else if (error != null) listener.onFailure(error);
        });
        return this;
    }

    public StorageTask<ResultT> addOnProgressListener(OnProgressListener<? super ResultT> listener) {
        mainHandler.post(() -> {
            if (!done) progressListeners.add(listener);
        });
        return this;
    }

    void progress(ResultT snapshot) {
        mainHandler.post(() -> {
            for (OnProgressListener<? super ResultT> listener : progressListeners)
                listener.onProgress(snapshot);
        });
    }

    void finish(ResultT snapshot, Exception e) {
        mainHandler.post(() -> {
            done = true;
            result = snapshot;
            error = e;
            if (e == null)
                for (OnSuccessListener<? super ResultT> listener : successListeners) listener.onSuccess(snapshot);
            else
                for (OnFailureListener listener : failureListeners) listener.onFailure(e);
        });
    }
}
