/* Stand-in for Play Core's Task: the result of a Play Store call, delivered later on the main thread. */
package com.google.android.play.core.tasks;

import com.sollavo.stubs.AdStandIns;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class Task<T> {
    private final List<OnSuccessListener<? super T>> onSuccess = new ArrayList<>();
    private final List<OnFailureListener> onFailure = new ArrayList<>();
    private boolean complete;
    private T result;
    private Exception error;

    /** The work runs later on the main thread; its result or its exception completes the task. */
    public Task(Callable<T> work) {
        AdStandIns.later(() -> {
            try {
                result = work.call();
            } catch (Exception e) {
                error = e;
            }
            complete = true;
            deliver();
        });
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        onSuccess.add(listener);
        if (complete) AdStandIns.later(this::deliver);
        return this;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        onFailure.add(listener);
        if (complete) AdStandIns.later(this::deliver);
        return this;
    }

    private void deliver() {
        if (error == null) {
            for (OnSuccessListener<? super T> listener : onSuccess) listener.onSuccess(result);
        } else {
            for (OnFailureListener listener : onFailure) listener.onFailure(error);
        }
        onSuccess.clear();
        onFailure.clear();
    }
}
