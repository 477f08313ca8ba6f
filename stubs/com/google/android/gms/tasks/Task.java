// Stand-in for Google Play services' Task (README): a finished task that tells whether it
// succeeded and hands itself to each completion listener.
package com.google.android.gms.tasks;

public class Task<TResult> {

    private final boolean successful;

    public Task(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }

    /**
     * Calls the listener at once on the calling thread; Play services posts listeners to the main
     * thread.
     */
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
