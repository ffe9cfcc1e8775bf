/*
 * Binder interface with one call, getInstallReferrer, which sends a Bundle to a remote service
 * under this interface descriptor and returns the Bundle it sends back.
 */
package install.referrer;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import binder.compat.InterfaceStub;
import binder.compat.ParcelHelper;
import binder.compat.RemoteProxy;

public interface InstallReferrerService extends IInterface {

    static abstract class Stub extends InterfaceStub implements InstallReferrerService {

        public Stub() {
            super("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
        }

        public static class Proxy extends RemoteProxy implements InstallReferrerService {
            public Proxy(IBinder iBinder) {
                super(iBinder, "com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
            }

            @Override
            public final Bundle getInstallReferrer(Bundle bundle) {
                // The request holds the interface token and then the typed bundle;
                // transactForReply sends it with the first call code, recycles data and rethrows
                // any remote exception, and the reply is recycled here once it has been read.
                Parcel data = obtainRequestParcel();
                ParcelHelper.writeTypedObject(data, bundle);
                Parcel reply = transactForReply(data);
                Bundle result = ParcelHelper.readTypedObject(reply, Bundle.CREATOR);
                reply.recycle();
                return result;
            }
        }

        /**
         * A null binder gives null; a binder in the same process whose local interface matches is
         * returned directly, and any other binder is wrapped in a Proxy.
         */
        public static InstallReferrerService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
            if (!(queryLocalInterface instanceof InstallReferrerService)) {
                return new Proxy(iBinder);
            }
            return (InstallReferrerService) queryLocalInterface;
        }
    }

    Bundle getInstallReferrer(Bundle bundle);
}
