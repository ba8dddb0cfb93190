/*
 * Runs a ResultCallback's call on a cached thread pool and delivers a successful result to
 * onSuccess on the main thread through a Handler. onError runs on the thread where the failure
 * happens. That is the worker thread if call throws, or the calling thread if the pool rejects the
 * task.
 */
package app.payment.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TaskExecutor {
    /**
     * Bound to the main looper, so the executor can be created on any thread and still reports
     * success on the main thread.
     */
    private final Handler mainHandler =
            new Handler(Looper.getMainLooper());
    /**
     * The cached pool creates threads on demand and reuses idle ones; each TaskExecutor instance
     * owns its own pool.
     */
    private final Executor executor = Executors.newCachedThreadPool();

    public <R> void execute(ResultCallback<R> rResultCallback) {
        try {
            executor.execute(new CallableRunner<>(mainHandler, rResultCallback));
        } catch (Exception e) {
            rResultCallback.onError(e);
        }
    }

    public static class CallableRunner<T> implements Runnable {
        private final Handler handler;
        private final ResultCallback<T> callback;

        public CallableRunner(Handler handler, ResultCallback<T> callback) {
            this.handler = handler;
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                T result = callback.call();
                // call has already run on this pool thread, so only the hand-off of the result is
                // posted to the handler.
                handler.post(new ResultPoster<>(callback, result));
            } catch (Exception e) {
                callback.onError(e);
            }
        }
    }

    public static class ResultPoster<T> implements Runnable {
        private final ResultCallback<T> callback;
        private final T result;

        public ResultPoster(ResultCallback<T> callback,
                            T result) {
            this.callback = callback;
            this.result = result;
        }


        @Override
        public void run() {
            callback.onSuccess(result);
        }
    }
}
