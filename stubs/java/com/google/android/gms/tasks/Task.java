/*
 * Stand-in for Google Play services' Task (com.google.android.gms.tasks), with only the members the push
 * engine calls: the outcome of an asynchronous operation, with listeners run on the main thread.
 */
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract Exception getException();

    /** The listener runs on the main thread once the task is complete. */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
