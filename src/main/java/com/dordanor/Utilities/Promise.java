/*
 * Runs a piece of work once and hands its outcome to callbacks. The mutable fields mState,
 * mResult, mError and mListeners are guarded by the promise's own lock. Callbacks registered while
 * the promise is pending wait in mListeners. Callbacks registered later are posted straight away.
 * Each state-specific callback checks the final state when it runs on the main thread. The static
 * helpers build already-settled promises, combine several promises with join, or delay work on the
 * main thread.
 */
package com.dordanor.Utilities;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A result that arrives later. execute() runs on a worker thread (runAsync) or on the caller's thread
 * (run, e.g. from an executor); finish, fail and cancel settle the promise once, and every callback is
 * delivered on the main thread, also when it is added after the promise settled.
 */
public abstract class Promise<T> implements Runnable {

    /**
     * wrap sets mPromise when the callback is attached, so run() can reach its promise through
     * getPromise. A Callback attached to two promises keeps only the last one.
     */
    public static abstract class Callback<T> {
        private Promise<T> mPromise;

        public Promise<T> getPromise() {
            return mPromise;
        }

        public abstract void run();
    }

    public interface ErrorCallback<T> {
        void onError(Throwable e);
    }

    public interface SuccessCallback<T> {
        void onSuccess(T result);
    }

    public interface AsyncTask {
        void run() throws Throwable;
    }

    /**
     * Only PENDING ever changes, and only once, to one of the other three states.
     */
    private enum State { PENDING, SUCCESS, FAILURE, CANCELED }

    /**
     * A cached pool starts a thread when none is idle and reuses idle ones, so many runAsync calls
     * at once each get a worker.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private State mState = State.PENDING;
    private T mResult;
    private Throwable mError;
    /**
     * Holds listeners only while the promise is pending; settle empties it.
     */
    private final List<Runnable> mListeners = new ArrayList<>();

    public Promise() {
    }

    /**
     * The number only tells promises apart in a debugger; it changes nothing.
     */
    public Promise(int tag) {
    }

    protected abstract T execute() throws Throwable;

    @Override
    public void run() {
        // A promise canceled before its worker started skips execute entirely, and a second run()
        // does nothing.
        if (isSettled())
            return;
        try {
            T result = execute();
            // If cancel or fail won while execute ran, settle ignores this finish and the result
            // is dropped.
            finish(result);
        } catch (Throwable e) {
            // Catching Throwable also routes Errors from execute into the failure state instead of
            // killing the worker.
            fail(e);
        }
    }

    public Promise<T> runAsync() {
        sExecutor.execute(this);
        return this;
    }

    /**
     * When this promise settles, whichever way, next starts on a worker thread.
     */
    public void then(final Promise next) {
        // The listener is posted on the main thread, and runAsync then hands next to the pool, so
        // next starts after success, failure and cancel alike.
        addListener(new Runnable() {
            @Override
            public void run() {
                next.runAsync();
            }
        });
    }

    public void finish(T result) {
        settle(State.SUCCESS, result, null);
    }

    public void fail(Throwable error) {
        settle(State.FAILURE, null, error);
    }

    public void cancel() {
        settle(State.CANCELED, null, null);
    }

    public boolean isFailure() {
        synchronized (this) {
            return mState == State.FAILURE;
        }
    }

    public Throwable getError() {
        synchronized (this) {
            return mError;
        }
    }

    private boolean isSettled() {
        synchronized (this) {
            return mState != State.PENDING;
        }
    }

    private void settle(State state, T result, Throwable error) {
        List<Runnable> listeners;
        synchronized (this) {
            if (mState != State.PENDING)
                return;
            mState = state;
            mResult = result;
            mError = error;
            // The copy is taken under the lock and posted outside it. A concurrent addListener
            // therefore either lands in this copy or sees the settled state and posts itself; no
            // listener is lost or posted twice.
            listeners = new ArrayList<>(mListeners);
            mListeners.clear();
        }
        for (Runnable listener : listeners)
            sMainHandler.post(listener);
    }

    private void addListener(Runnable listener) {
        synchronized (this) {
            if (mState == State.PENDING) {
                mListeners.add(listener);
                return;
            }
        }
        // Posting rather than running inline keeps every callback on the main thread and never
        // inside the caller's own call.
        sMainHandler.post(listener);
    }

    private void when(final State state, final Runnable action) {
        addListener(new Runnable() {
            @Override
            public void run() {
                // The state is already final when this runs, so for example onSuccess added to a
                // canceled promise never fires.
                if (mState == state)
                    action.run();
            }
        });
    }

    private Runnable wrap(final Callback<T> callback) {
        callback.mPromise = this;
        return new Runnable() {
            @Override
            public void run() {
                callback.run();
            }
        };
    }

    public Promise<T> onSuccess(final SuccessCallback<T> callback) {
        when(State.SUCCESS, new Runnable() {
            @Override
            public void run() {
                // mResult was set before any listener was posted, so the callback sees the settled
                // value.
                callback.onSuccess(mResult);
            }
        });
        return this;
    }

    public Promise<T> onError(final ErrorCallback<T> callback) {
        when(State.FAILURE, new Runnable() {
            @Override
            public void run() {
                callback.onError(mError);
            }
        });
        return this;
    }

    public Promise<T> onError(Callback<T> callback) {
        when(State.FAILURE, wrap(callback));
        return this;
    }

    public Promise<T> onCanceled(Callback<T> callback) {
        when(State.CANCELED, wrap(callback));
        return this;
    }

    /**
     * Runs once the promise settled, whether it succeeded, failed or was canceled.
     */
    public Promise<T> onCompletion(Callback<T> callback) {
        addListener(wrap(callback));
        return this;
    }

    public static <T> Promise<T> dummyPromise() {
        return new Promise<T>() {
            @Override
            protected T execute() {
                // Running this promise just succeeds with null, unless it was settled first.
                return null;
            }
        };
    }

    public static <T> Promise<T> successPromise(T result) {
        Promise<T> promise = dummyPromise();
        promise.finish(result);
        return promise;
    }

    public static <T> Promise<T> failurePromise(Object error) {
        Promise<T> promise = dummyPromise();
        // A non-Throwable such as the string "timeout" becomes an Exception with message
        // "timeout"; a null error becomes "null".
        promise.fail(error instanceof Throwable ? (Throwable) error : new Exception(String.valueOf(error)));
        return promise;
    }

    /**
     * Runs the task on a worker thread; the promise fails with whatever the task throws.
     */
    public static Promise<Void> runAsync(final AsyncTask task) {
        return new Promise<Void>() {
            @Override
            protected Void execute() throws Throwable {
                task.run();
                return null;
            }
        }.runAsync();
    }

    /**
     * Settles when every promise settled: with the first failure if one failed, else with success.
     */
    public static Promise join(final List<Promise> promises) {
        final Promise joined = dummyPromise();
        // A one-element array lets the listener decrement the count. All listeners run on the main
        // thread, so the decrements never overlap.
        final int[] left = {promises.size()};
        if (left[0] == 0)
            joined.finish(null);
        for (final Promise promise : promises) {
            promise.addListener(new Runnable() {
                @Override
                public void run() {
                    // With three promises where the second fails, joined fails then, and the later
                    // finish(null) is ignored by settle; the first failure wins.
                    if (promise.isFailure())
                        joined.fail(promise.getError());
                    if (--left[0] == 0)
                        joined.finish(null);
                }
            });
        }
        return joined;
    }

    public static <T> Promise<T> runLater(Runnable runnable) {
        return runLater(0, runnable);
    }

    /**
     * Runs the runnable on the main thread after the delay, unless the returned promise was settled
     * before; then the promise succeeds.
     */
    public static <T> Promise<T> runLater(long delayMillis, final Runnable runnable) {
        final Promise<T> promise = dummyPromise();
        sMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Canceling the returned promise before the delay ends skips the runnable.
                if (promise.isSettled())
                    return;
                runnable.run();
                promise.finish(null);
            }
        }, delayMillis);
        return promise;
    }

    public static void inMainThread(Runnable runnable) {
        // On the main thread the runnable runs at once, synchronously; from any other thread it is
        // queued.
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            sMainHandler.post(runnable);
    }
}
