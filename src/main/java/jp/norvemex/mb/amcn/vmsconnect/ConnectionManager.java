/*
 * Adapts a ServiceConnection to a callback. When the binding comes up, it unwraps the local binder
 * into the VmsConnectionService and passes it on with the kind fixed at construction, together
 * with itself so the caller knows which connection answered.
 */
package jp.norvemex.mb.amcn.vmsconnect;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * One binding to VmsConnectionService: hands the bound service and the request kind to the
 * callback.
 */
public class ConnectionManager implements ServiceConnection {

    public interface ConnectionCallback {
        void onServiceBound(ConnectionManager connection, VmsConnectionService service, int kind);
    }

    private final ConnectionCallback callback;
    private final int kind;

    public ConnectionManager(ConnectionCallback callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast holds only for a LocalBinder returned in the same process.
        callback.onServiceBound(this, ((VmsConnectionService.LocalBinder) binder).getService(), kind);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
