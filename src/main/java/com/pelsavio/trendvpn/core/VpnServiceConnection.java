/*
 * Handles binding to the callback service: on connect it wraps the binder as an IVpnService proxy,
 * stores it on the ContentShieldService, and copies the remote log level and block-server IP into
 * VpnManager. Disconnect only logs and leaves mServiceProxy as it was.
 */
package com.pelsavio.trendvpn.core;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.pelsavio.trendvpn.IVpnService;

public final class VpnServiceConnection implements ServiceConnection {
    final ContentShieldService service;

    VpnServiceConnection(ContentShieldService contentShieldService) {
        this.service = contentShieldService;
    }

    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        try {
            // The proxy is stored on the service first, because both remote calls below read it
            // back from there.
            this.service.mServiceProxy = IVpnService.Stub.asInterface(iBinder);
            VpnManager instance = VpnManager.INSTANCE;
            IVpnService proxy = this.service.mServiceProxy;
            instance.setLOG_LEVEL(proxy.getLogLevel());
            instance = VpnManager.INSTANCE;
            proxy = this.service.mServiceProxy;
            String blockServerIp = proxy.getBlockServerIp();
            instance.setBLOCK_SERVER(blockServerIp);
            Log.i(ContentShieldService.Companion.getTag(), "Connected to callback service");
        } catch (Throwable thrown) {
            // Any failure, including a checked RemoteException from the remote calls, leaves the
            // callback unchanged and unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    public void onServiceDisconnected(ComponentName componentName) {
        Log.i(ContentShieldService.Companion.getTag(), "Disconnected from callback service");
    }

    // rethrows the exception unchanged, including checked remote exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as is; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
