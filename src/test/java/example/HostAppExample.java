/*
 * Runs the host app's calls in order against one Robolectric activity. Each call is wrapped by
 * step, so a failure is printed with its cause chain and the next call still runs. The transaction
 * created in one step reaches the later ones through a one-element array, because a lambda can
 * only capture effectively final locals. Nothing is asserted, so the test passes whatever the SDK
 * does, and the printed lines are its result.
 */
package example;

import android.app.Activity;
import android.content.Intent;

import app.device.info.ChallengeEvent;
import app.device.info.ChallengeStatusReceiver;
import app.device.info.ErrorDetails;
import app.device.info.NamedValue;
import app.device.info.SecurityCore;

import com.alrovan.ipworks3ds.sdk.e_2;
import com.alrovan.ipworks3ds.sdk.k_2;
import com.alrovan.ipworks3ds.sdk.l_2;
import com.alrovan.ipworks3ds.sdk.model.a;
import com.alrovan.ipworks3ds.sdk.model.f_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The host app's part, as an app runs the SDK: initialize, create a transaction, fetch the SDK
 * token, start the challenge on the app's activity, see the challenge screen come up, release.
 * Each step prints its result, or the exception at which that step stops. Not part of the default test run: see README.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    /**
     * Unlike Runnable it returns a value to print and may throw a checked exception, so each
     * step's body can call the SDK directly.
     */
    interface Step {
        Object run() throws Exception;
    }

    /**
     * Catching Throwable keeps an Error from ending the run. The loop walks getCause to the end,
     * so every wrapped exception is shown, not just the outermost.
     */
    private static void step(String name, Step step) {
        System.out.println("== " + name);
        try {
            System.out.println("   -> " + step.run());
        } catch (Throwable e) {
            System.out.println("   stopped: " + e);
            for (Throwable cause = e.getCause(); cause != null; cause = cause.getCause()) {
                System.out.println("   caused by: " + cause);
            }
        }
    }

    @Test
    public void run() {
        // setup() takes the activity through create, start and resume, so the SDK is handed an
        // activity in the resumed state.
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();

        e_2 options = new e_2();
        options.parameterKeys.add("model");
        f_2 customization = new f_2();
        customization.backgroundColor = "#FFFFFF";
        a submit = new a();
        submit.backgroundColor = "#1565C0";
        customization.buttons.put(f_2.a.SUBMIT, submit);
        // k_2 is written as a lambda, so it has a single abstract method taking two values. Here
        // those values are only printed.
        k_2 warnings = (severity, threat) -> System.out.println("   warning: " + severity + " " + threat);

        step("initialize", () -> {
            SecurityCore.INSTANCE.initialize(app, options, null, customization,
                    (level, message, tag) -> System.out.println("   log " + level + " " + tag + ": " + message), warnings);
            return "initialized";
        });
        // If creating the transaction fails, the slot stays null and "start the challenge" stops
        // with a NullPointerException, printed like any other failure.
        l_2[] transaction = new l_2[1];
        step("create a transaction", () -> transaction[0] = SecurityCore.INSTANCE.startChallenge("server-tx-1", "acs-tx-1"));
        step("fetch the SDK token", () -> SecurityCore.INSTANCE.fetchToken());
        step("start the challenge", () -> {
            transaction[0].a(app, "http://127.0.0.1:8443/challenge", new ChallengeStatusReceiver() {
                public void completed(NamedValue event) { System.out.println("   completed"); }
                public void cancelled() { System.out.println("   cancelled"); }
                public void blocked() { System.out.println("   blocked"); }
                public void protocolError(ChallengeEvent event) { System.out.println("   protocol error"); }
                public void runtimeError(ErrorDetails event) { System.out.println("   runtime error"); }
            }, 5);
            return "started";
        });
        step("the challenge screen", () -> {
            Intent screen = null;
            // Polls up to 40 times, 50 ms apart (about two seconds), for an activity started from
            // app. getNextStartedActivity consumes each Intent it returns. If none appeared, null
            // is printed.
            for (int i = 0; i < 40 && screen == null; i++) {
                Thread.sleep(50);
                screen = Shadows.shadowOf(app).getNextStartedActivity();
            }
            return screen;
        });
        step("release", () -> {
            // This still runs after earlier failures, because step caught them.
            SecurityCore.INSTANCE.release(app);
            return "released";
        });
    }
}
