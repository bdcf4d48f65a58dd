// Stand-in for Google Play services tasks (com.google.android.gms:play-services-tasks): the work
// runs on the main looper, and the listeners are called there with its real outcome.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class Task<TResult> {
    private final Handler handler_ = new Handler(Looper.getMainLooper());
    private final List<OnCompleteListener<TResult>> listeners_ = new ArrayList<>();
    private boolean complete_;
    private TResult result_;
    private Exception exception_;

    public Task(final Callable<TResult> work) {
        handler_.post(() -> {
            try {
                result_ = work.call();
            } catch (Exception e) {
                exception_ = e;
            }
            complete_ = true;
            for (OnCompleteListener<TResult> listener : listeners_) {
                listener.onComplete(this);
            }
        });
    }

    public boolean isSuccessful() {
        return complete_ && exception_ == null;
    }

    public TResult getResult() {
        if (!isSuccessful()) {
            // A failed task also throws IllegalStateException here, with its exception as the
            // cause, whereas in Play services getResult throws RuntimeExecutionException for a
            // failed task.
            throw new IllegalStateException("Task is not successful", exception_);
        }
        return result_;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        if (complete_) {
            handler_.post(() -> listener.onComplete(this));
        } else {
            listeners_.add(listener);
        }
        return this;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) {
        return addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                listener.onSuccess(task.getResult());
            }
        });
    }
}
