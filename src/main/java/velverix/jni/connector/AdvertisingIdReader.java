package velverix.jni.connector;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Reads the advertising id straight from the Google Play services' advertising id service,
 * without its client library. read blocks, so it must run off the main thread.
 */
class AdvertisingIdReader {
    private static final String INTERFACE_TOKEN = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    static class AdInfo {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        AdInfo(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        String getId() {
            return id;
        }

        boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }

    /**
     * Returns null when the service can't be bound.
     */
    AdInfo read(Context context) throws InterruptedException, RemoteException {
        final BlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>();
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binders.offer(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            return null;
        }
        try {
            IBinder binder = binders.take();
            Parcel id = call(binder, 1, false);
            Parcel limit = call(binder, 2, true);
            AdInfo info = new AdInfo(id.readString(), limit.readInt() != 0);
            id.recycle();
            limit.recycle();
            return info;
        } finally {
            context.unbindService(connection);
        }
    }

    /**
     * Calls the service and returns its reply, past the exception header. The limit flag call
     * is sent a boolean 1.
     */
    private static Parcel call(IBinder binder, int code, boolean sendFlag) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(INTERFACE_TOKEN);
        if (sendFlag) {
            data.writeInt(1);
        }
        binder.transact(code, data, reply, 0);
        data.recycle();
        reply.readException();
        return reply;
    }
}
