/* Stand-in for Play Core's OnSuccessListener. */
package com.google.android.play.core.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
