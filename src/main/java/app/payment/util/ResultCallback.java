/*
 * Work unit for TaskExecutor: call produces the result, and then onSuccess or onError receives the
 * outcome.
 */
package app.payment.util;

import java.util.concurrent.Callable;

public abstract class ResultCallback<T> implements Callable<T> {
    @Override
    public abstract T call();

    public void onSuccess(T result) {
    }

    public abstract void onError(Exception e);
}
