package com.alvedor.alvedor_vpn

import android.net.Network
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

/**
 * Stands in for Android's per-network resolver, which Robolectric does not shadow: a
 * network's lookups go through the JVM's resolver.
 */
@Implements(Network::class)
class ShadowResolvingNetwork : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
