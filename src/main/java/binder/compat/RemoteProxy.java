package binder.compat;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for a binder proxy that writes the interface descriptor into each request.
 */
public class RemoteProxy implements IInterface {

    public final IBinder remote;
    public final String descriptor;

    public RemoteProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    public final Parcel obtainRequestParcel() {
        Parcel data = Parcel.obtain();
        // Written first, so the stub's enforceInterface check accepts the request.
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /**
     * One-way: the caller does not wait, and no reply parcel is read.
     */
    public final void transactOneway(int operation, Parcel data) {
        try {
            try {
                remote.transact(operation, data, null, IBinder.FLAG_ONEWAY);
            } finally {
                // data is recycled even when transact throws, so callers must not touch it
                // afterwards.
                data.recycle();
            }
        } catch (RemoteException e) {
            throw sneakyThrow(e);
        }
    }

    /** Performs a two-way transaction and rethrows any exception written to the reply. */
    public final void transactForResult(int operation, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(operation, data, reply, 0);
            // Rethrows an exception the remote side wrote into the reply.
            reply.readException();
        } finally {
            // Both parcels are recycled here, so the caller's data parcel is consumed by this
            // call.
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Two-way transaction with the first call code that returns the reply for the caller to read
     * and recycle; data is recycled, and an exception written by the remote side is rethrown.
     */
    public final Parcel transactForReply(Parcel data) {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            reply.readException();
            return reply;
        } catch (RemoteException | RuntimeException e) {
            reply.recycle();
            throw sneakyThrow(e);
        } finally {
            data.recycle();
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
