/*
 * Stand-in for com.android.volley.toolbox.RequestFuture (this Volley variant is not served by
 * any registry): a Future that is passed to a request as both its listener and its error
 * listener. get() returns the response, throws ExecutionException (cause: the VolleyError) for
 * an error, and TimeoutException when the timed get runs out.
 */
package com.android.volley.toolbox;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class RequestFuture<T> implements Future<T>, Response.Listener<T>, Response.ErrorListener {

    private boolean mHasResult;
    private T mResult;
    private VolleyError mError;
    private boolean mCancelled;

    public static <E> RequestFuture<E> newFuture() {
        return new RequestFuture<E>();
    }

    private RequestFuture() {
    }

    @Override
    public synchronized void onResponse(T response) {
        if (isDone()) {
            return;
        }
        mHasResult = true;
        mResult = response;
        notifyAll();
    }

    @Override
    public synchronized void onErrorResponse(VolleyError error) {
        if (isDone()) {
            return;
        }
        mError = error;
        notifyAll();
    }

    /** Stops waiting; it does not reach the request, which RequestQueue.cancelAll does. */
    @Override
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        if (isDone()) {
            return false;
        }
        mCancelled = true;
        notifyAll();
        return true;
    }

    @Override
    public synchronized boolean isCancelled() {
        return mCancelled;
    }

    @Override
    public synchronized boolean isDone() {
        return mHasResult || mError != null || mCancelled;
    }

    @Override
    public synchronized T get() throws InterruptedException, ExecutionException {
        while (!isDone()) {
            wait();
        }
        return result();
    }

    @Override
    public synchronized T get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (!isDone()) {
            long left = deadline - System.nanoTime();
            if (left <= 0) {
                throw new TimeoutException();
            }
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        return result();
    }

    private T result() throws ExecutionException {
        if (mCancelled) {
            throw new CancellationException();
        }
        if (mError != null) {
            throw new ExecutionException(mError);
        }
        return mResult;
    }
}
