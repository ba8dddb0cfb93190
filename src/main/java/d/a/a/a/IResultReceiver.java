/*
 * Binder interface for passing a result code and an optional Bundle between processes, following
 * the AIDL layout under the descriptor "android.support.v4.os.IResultReceiver". The abstract stub
 * a_2 is the receiving side: it unpacks transaction 1 and calls k0 on itself. Its nested proxy a_3
 * is the sending side: its k0 packs the same fields into a Parcel and transacts them to a remote
 * binder. c picks between the two for a given IBinder.
 */
package d.a.a.a;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IResultReceiver extends IInterface {

    void k0(int resultCode, Bundle resultData);

    abstract class a_2 extends Binder implements IResultReceiver {

        public a_2() {
            attachInterface(this, "android.support.v4.os.IResultReceiver");
        }

        /**
         * Returns null for a null binder; when the binder lives in this process,
         * queryLocalInterface yields the stub itself so calls stay direct, otherwise the binder is
         * wrapped in an a_3 proxy.
         */
        public static IResultReceiver c(IBinder iBinder) {
            if(iBinder == null) {
                return null;
            } else {
                IInterface iInterface = iBinder.queryLocalInterface("android.support.v4.os.IResultReceiver");
                return (IResultReceiver) (iInterface != null && iInterface instanceof IResultReceiver ? (IResultReceiver)iInterface:new a_3(iBinder));
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int iCode, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (iCode) {
                case 1:
                    data.enforceInterface("android.support.v4.os.IResultReceiver");
                    int resultCode = data.readInt();
                    Bundle resultData;
                    // A leading int flag tells whether a Bundle follows: nonzero means present,
                    // zero means null, mirroring how a_3.k0 writes it.
                    if (0 != data.readInt()) {
                        resultData = (Bundle) Bundle.CREATOR.createFromParcel(data);
                    } else {
                        resultData = null;
                    }

                    this.k0(resultCode, resultData);
                    return true;
                // Answers interface queries with the descriptor so callers can check the binder's
                // type.
                case INTERFACE_TRANSACTION:
                    reply.writeString("android.support.v4.os.IResultReceiver");
                    return true;
                default:
                    return super.onTransact(iCode, data, reply, flags);
            }
        }

        private static class a_3 implements IResultReceiver {
            private IBinder a;

            a_3(IBinder remote) {
                this.a = remote;
            }

            public IBinder asBinder() {
                return this.a;
            }

            public void k0(int resultCode, Bundle resultData) {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("android.support.v4.os.IResultReceiver");
                    _data.writeInt(resultCode);
                    if (resultData != null) {
                        _data.writeInt(1);
                        resultData.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // Flags of 0 make this a blocking two-way call; readException rethrows any
                    // exception the remote side wrote into the reply.
                    this.a.transact(1, _data, _reply, 0);
                    _reply.readException();
                } catch (RemoteException e) {
                    // the remote side is gone, so the result cannot be delivered
                } finally {
                    // Both parcels are recycled even when the transaction fails, returning them to
                    // the shared pool.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

}
