package install.referrer;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;

import m4.b_2;
import m4.c_2;

public interface InstallReferrerService extends IInterface {

    static abstract class Stub extends b_2 implements InstallReferrerService {

        public static class Proxy extends m4.a_2 implements InstallReferrerService {
            public Proxy(IBinder iBinder) {
                super(iBinder);
            }

            @Override
            public final Bundle getInstallReferrer(Bundle bundle) {
                Parcel data = P0();
                c_2.b(data, bundle);
                Parcel reply = Q0(data);
                Bundle result = c_2.a(reply, Bundle.CREATOR);
                reply.recycle();
                return result;
            }
        }

        /**
         * Returns null for a null binder rather than a proxy.
         */
        public static InstallReferrerService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // Descriptor of the install referrer service.
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
            // instanceof is false for null, so a binder without a local interface is wrapped in a
            // Proxy.
            if (!(queryLocalInterface instanceof InstallReferrerService)) {
                return new Proxy(iBinder);
            }
            return (InstallReferrerService) queryLocalInterface;
        }
    }

    /**
     * Sends a Bundle and returns the Bundle read from the reply.
     */
    Bundle getInstallReferrer(Bundle bundle);
}
