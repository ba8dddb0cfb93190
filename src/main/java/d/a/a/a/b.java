/*
 * Parcelable handle to a result receiver that can be sent to another process and called back
 * there. Writing it lazily creates a local b_2 stub and writes that stub's binder; reading it back
 * turns the binder into a receiver through IResultReceiver.a_2.c. Incoming k0 calls on the stub
 * reach the overridable k, either directly or as a queued c runnable on the handler e.
 */
package d.a.a.a;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint(
        value = {"BanParcelableUsage"}
)
public class b implements Parcelable {
    IResultReceiver f;
    final Handler e = null;
    public static final Creator<b> CREATOR = new Creator<b>() {
        public b createFromParcel(Parcel in) {
            return new b(in);
        }

        public b[] newArray(int size) {
            return new b[size];
        }
    };

    b(Parcel parcel) {
        this.f = IResultReceiver.a_2.c(parcel.readStrongBinder());
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        // The lock makes concurrent writes share one stub; an instance read from a parcel already
        // holds a receiver, so it forwards that same binder instead of creating a new one.
        synchronized(this) {
            if(this.f == null) {
                this.f = new b.b_2();
            }

            dest.writeStrongBinder(this.f.asBinder());
        }
    }

    // receives delivered results; does nothing by default
    protected void k(int resultCode, Bundle resultData) {
    }

    class b_2 extends IResultReceiver.a_2 {
        b_2() {
        }

        public void k0(int resultCode, Bundle resultData) {
            // With a handler the result is posted to run later on the handler's thread; without
            // one k runs right away on the calling thread.
            if(b.this.e != null) {
                b.this.e.post(b.this.new c(resultCode, resultData));
            } else {
                b.this.k(resultCode, resultData);
            }

        }
    }

    // Carries the code and Bundle so k can run later on the handler's thread.
    class c implements Runnable {
        final int e;
        final Bundle f;

        c(int resultCode, Bundle resultData) {
            this.e = resultCode;
            this.f = resultData;
        }

        public void run() {
            b.this.k(this.e, this.f);
        }
    }
}
