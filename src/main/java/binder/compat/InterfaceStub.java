package binder.compat;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Base class for a binder stub that checks the interface descriptor before handling a call.
 */
public class InterfaceStub extends Binder implements IInterface {

    public InterfaceStub(String descriptor) {
        // Lets queryLocalInterface return this object, so asInterface in the same process skips
        // the proxy.
        attachInterface(this, descriptor);
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int operation, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        // Codes above LAST_CALL_TRANSACTION are system transactions handled by Binder; only
        // unhandled ones fall through.
        if (operation > IBinder.LAST_CALL_TRANSACTION) {
            if (super.onTransact(operation, data, reply, flags)) {
                return true;
            }
        } else {
            // Enforce the binder descriptor.
            data.enforceInterface(getInterfaceDescriptor());
        }

        return handleTransaction(operation, data, reply, flags);
    }

    /** Handles an incoming call; subclasses override this. */
    public boolean handleTransaction(int operation, Parcel data, Parcel reply, int flags) {
        // Throws NullPointerException unless overridden.
        throw null;
    }
}
