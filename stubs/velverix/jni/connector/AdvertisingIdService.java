/*
 * Stand-in for Google Play services' advertising id service: a Binder that answers the id
 * (transaction 1) and the limit flag (transaction 2) that it was made with.
 */
package velverix.jni.connector;

import android.os.Binder;
import android.os.Parcel;

public class AdvertisingIdService extends Binder {
    private final String id;
    private final boolean limitAdTrackingEnabled;

    public AdvertisingIdService(String id, boolean limitAdTrackingEnabled) {
        this.id = id;
        this.limitAdTrackingEnabled = limitAdTrackingEnabled;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        data.enforceInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
        reply.writeNoException();
        if (code == 1) {
            reply.writeString(id);
        } else {
            data.readInt();
            reply.writeInt(limitAdTrackingEnabled ? 1 : 0);
        }
        return true;
    }
}
