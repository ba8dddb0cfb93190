/*
 * show() only marks the dialog pending and schedules showNow on the main looper. showNow displays
 * the dialog if it is still pending, and dismiss() cancels the schedule, so a step that finishes
 * within the delay never shows it.
 */
package app.device.info;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * The progress dialog shown while a challenge step is sent. With a delay set, it appears only
 * when the step takes longer than that; it counts as showing from show() on.
 */
public class LoadingDialog extends ProgressDialog {
    public int delaySeconds;
    public boolean pending;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable showNow = new Runnable() {
        @Override
        public void run() {
            // A second show() posts a second run, which finds pending already false and does
            // nothing.
            if (pending) {
                pending = false;
                LoadingDialog.super.show();
            }
        }
    };

    public LoadingDialog(Context context) {
        super(context);
        setCancelable(false);
        setIndeterminate(true);
        setMessage(context.getString(com.alrovan.ipworks3ds.sdk.R.string.loading));
    }

    public void setDelay(int seconds) {
        this.delaySeconds = seconds;
    }

    @Override
    public void show() {
        pending = true;
        // With the default delay of 0, the dialog still appears on a later main-loop turn, not
        // during show(); a delay of 2 waits 2000 ms.
        handler.postDelayed(showNow, delaySeconds * 1000L);
    }

    @Override
    public boolean isShowing() {
        return pending || super.isShowing();
    }

    @Override
    public void dismiss() {
        pending = false;
        handler.removeCallbacks(showNow);
        super.dismiss();
    }
}
