/*
 * Checks that an instance of b, written to a Parcel, still gets results delivered to it. A raw
 * binder transaction is sent to the binder read back from that parcel, and the test expects the
 * Recording override of k to see its code and Bundle. The parcel is then re-read through CREATOR,
 * and a call on the copy's f is expected to reach the same instance.
 */
package d.a.a.a;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResultReceiverTest {

    /**
     * Keeps the last code and Bundle handed to k, so the asserts can read what a transaction
     * delivered.
     */
    static class Recording extends b {
        int code;
        Bundle data;

        Recording(Parcel parcel) {
            super(parcel);
        }

        @Override
        protected void k(int resultCode, Bundle resultData) {
            code = resultCode;
            data = resultData;
        }
    }

    @Test
    public void resultSentThroughParcelledBinderReachesOriginal() throws Exception {
        // The constructor reads from a Parcel, so it gets one holding only a null strong binder.
        // The parcel is rewound to position 0 so the read starts at that entry.
        Parcel empty = Parcel.obtain();
        empty.writeStrongBinder(null);
        empty.setDataPosition(0);
        Recording original = new Recording(empty);

        Parcel parcel = Parcel.obtain();
        original.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so without this rewind readStrongBinder would
        // find no binder there.
        parcel.setDataPosition(0);
        IBinder binder = parcel.readStrongBinder();

        // The transaction the cross-process proxy sends: token, code, Bundle flag, Bundle.
        Bundle bundle = new Bundle();
        bundle.putString("status", "Y");
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("android.support.v4.os.IResultReceiver");
        data.writeInt(7);
        data.writeInt(1);
        bundle.writeToParcel(data, 0);
        data.setDataPosition(0);
        // The reply parcel is never read. Only the effect on original is checked.
        binder.transact(1, data, Parcel.obtain(), 0);
        assertEquals(7, original.code);
        assertEquals("Y", original.data.getString("status"));

        // In this process the re-read receiver is the local one itself.
        parcel.setDataPosition(0);
        // Rewinding again lets CREATOR read the same binder that the transaction above went
        // through.
        b copy = b.CREATOR.createFromParcel(parcel);
        // The code is 3, not the 7 sent before, so the assert shows that this call, with no
        // Bundle, reached original.
        copy.f.k0(3, null);
        assertEquals(3, original.code);
    }
}
