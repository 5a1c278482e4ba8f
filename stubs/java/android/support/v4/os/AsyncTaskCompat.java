/*
 * Stand-in for android.support.v4.os.AsyncTaskCompat (support library, not served by any
 * registry, and AndroidX has no such class): runs a task on the parallel executor.
 */
package android.support.v4.os;

import android.os.AsyncTask;

public final class AsyncTaskCompat {

    private AsyncTaskCompat() {
        // no instance
    }

    /**
     * Starts the task on AsyncTask.THREAD_POOL_EXECUTOR, so it runs beside other tasks instead
     * of queueing behind them, and returns the same task.
     */
    @SafeVarargs
    public static <Params, Progress, Result> AsyncTask<Params, Progress, Result> executeParallel(
            AsyncTask<Params, Progress, Result> task, Params... params) {
        if (task == null) {
            throw new IllegalArgumentException("task can not be null");
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        return task;
    }
}
