package dev.cydenor.flutter_v2ray_client.v2ray.interfaces;

import android.app.Service;

/**
 * What the core manager needs from the VPN service that starts it.
 */
public interface V2rayServicesListener {
    /** The Android service whose files and native library folder the core uses. */
    Service getService();

    /** Brings the VPN interface up once the core has survived its start. */
    void startService();
}
