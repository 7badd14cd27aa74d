package dev.cydenor.flutter_v2ray_client.v2ray.services;

import android.app.Service;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import dev.cydenor.flutter_v2ray_client.v2ray.core.SingboxManager;
import dev.cydenor.flutter_v2ray_client.v2ray.interfaces.V2rayServicesListener;

import java.net.InetAddress;

/**
 * The VPN service: started with the core's JSON config, it starts the sing-box core and, once
 * the core has survived its start, brings the VPN interface up.
 */
public class V2rayVPNService extends VpnService implements V2rayServicesListener {
    private static final String TAG = "V2rayVPNService";
    /** The string extra that carries the core's JSON config. */
    public static final String EXTRA_CONFIG = "config";

    private ParcelFileDescriptor tunnel;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!SingboxManager.getInstance().startCore(this, intent.getStringExtra(EXTRA_CONFIG))) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public Service getService() {
        return this;
    }

    @Override
    public void startService() {
        try {
            // The InetAddress overloads: the String ones parse through a hidden platform call.
            tunnel = new Builder()
                    .setSession("alvedor_vpn")
                    .addAddress(InetAddress.getByName("172.19.0.1"), 30)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .establish();
            if (tunnel == null) {
                Log.e(TAG, "VPN interface not established: the platform gave no descriptor");
            } else {
                Log.i(TAG, "VPN interface up");
            }
        } catch (Exception e) {
            Log.e(TAG, "startService failed => ", e);
        }
    }

    @Override
    public void onDestroy() {
        SingboxManager.getInstance().stopCore();
        try {
            if (tunnel != null) tunnel.close();
        } catch (Exception e) {
            Log.e(TAG, "closing the VPN interface failed => ", e);
        }
        tunnel = null;
        super.onDestroy();
    }
}
