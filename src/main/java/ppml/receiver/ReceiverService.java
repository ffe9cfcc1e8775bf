/*
 * Binder interface with one call, deliver, which sends a Bundle to a remote receiver under this
 * interface descriptor and returns the int from its reply. The Proxy marshals the request, and
 * asInterface chooses between the local object and a Proxy.
 */
package ppml.receiver;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ReceiverService extends IInterface {

    static abstract class Stub extends Binder implements ReceiverService {

        public static class Proxy implements ReceiverService {

            /**
             * Static, so all proxies share it; it stays null until some code assigns it.
             */
            public static ReceiverService defaultImpl;
            public IBinder remote;

            public Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public int deliver(Bundle bundle) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.facebook.ppml.receiver.IReceiverService");
                        // The 1 or 0 marker tells the remote side whether a bundle follows, so
                        // that null can be sent.
                        if (bundle != null) {
                            data.writeInt(1);
                            bundle.writeToParcel(data, 0);
                        } else {
                            data.writeInt(0);
                        }
                        // When transact returns false and a default implementation is set, the
                        // call goes to that implementation; otherwise the reply is read as normal.
                        if (!this.remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0) && Stub.getDefaultImpl() != null) {
                            return Stub.getDefaultImpl().deliver(bundle);
                        }
                        // readException rethrows any exception written by the remote side, and
                        // after that the int result is read.
                        reply.readException();
                        return reply.readInt();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (RemoteException e) {
                    // deliver declares no checked exceptions, so the RemoteException is rethrown
                    // without being wrapped.
                    throw sneakyThrow(e);
                }
            }

            /** Rethrows a checked exception without declaring it. */
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }

        public static ReceiverService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.facebook.ppml.receiver.IReceiverService");
            // The Proxy is used both when there is no local interface and when the local object
            // does not implement ReceiverService.
            if (queryLocalInterface == null || !(queryLocalInterface instanceof ReceiverService)) {
                return new Proxy(iBinder);
            }
            return (ReceiverService) queryLocalInterface;
        }

        public static ReceiverService getDefaultImpl() {
            return Proxy.defaultImpl;
        }
    }

    int deliver(Bundle bundle);
}
