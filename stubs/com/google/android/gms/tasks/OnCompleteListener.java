package com.google.android.gms.tasks;

/**
 * Stand-in for a task's complete-listener.
 */
public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
