/*
 * Submits one succeeding and one failing ResultCallback to TaskExecutor and checks where each
 * outcome lands. The thrown exception reaches onError unchanged, and the success value reaches
 * onSuccess on the main looper's thread.
 */
package app.payment.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TaskExecutorTest {

    @Test
    public void successArrivesOnTheMainThreadAndErrorsAreReported() throws Exception {
        CountDownLatch failed = new CountDownLatch(1);
        // One-element arrays let the anonymous callbacks store results, since captured locals must
        // be effectively final.
        String[] got = new String[1];
        Thread[] successThread = new Thread[1];
        Exception[] error = new Exception[1];
        TaskExecutor executor = new TaskExecutor();
        executor.execute(new ResultCallback<String>() {
            @Override
            public String call() {
                return "done";
            }

            @Override
            public void onSuccess(String result) {
                got[0] = result;
                successThread[0] = Thread.currentThread();
            }

            @Override
            public void onError(Exception e) {
            }
        });
        IllegalStateException thrown = new IllegalStateException("boom");
        // Only call and onError are overridden here, so onSuccess must not be abstract in
        // ResultCallback.
        executor.execute(new ResultCallback<String>() {
            @Override
            public String call() {
                throw thrown;
            }

            @Override
            public void onError(Exception e) {
                error[0] = e;
                failed.countDown();
            }
        });
        // onError releases the latch without the main looper being idled first.
        assertTrue(failed.await(5, TimeUnit.SECONDS));
        assertSame(thrown, error[0]);
        long end = System.currentTimeMillis() + 5000;
        // Robolectric runs main looper work only when the test idles it, so the loop idles it
        // every 10 ms until onSuccess has run or 5 seconds pass.
        while (got[0] == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals("done", got[0]);
        assertSame(Looper.getMainLooper().getThread(), successThread[0]);
    }
}
