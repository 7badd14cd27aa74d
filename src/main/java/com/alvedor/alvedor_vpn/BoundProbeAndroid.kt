/*
 * Builds a probe route over one underlying network. It snapshots the capabilities of every
 * network, lets NetworkChoice pick one by hashCode id, and maps that id back to its Network. The
 * route carries that network's socket factory and resolver, and checks local addresses against the
 * link addresses. A null route always comes with a reason string.
 */
package com.alvedor.alvedor_vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * The Android binding for a [BoundProbe].
 *
 * Picks the underlying route via [NetworkChoice], hands out that network's socket
 * factory and resolver, and checks local addresses against the network's link addresses.
 */
object BoundProbeAndroid {

    /** The chosen underlying route, or a reason to fail closed. */
    class RouteChoice(val route: BoundProbe.Route?, val reason: String?)

    fun route(context: Context): RouteChoice {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return RouteChoice(null, "no_underlying_network")
        val nets = HashMap<Int, Network>()
        /**
         * Networks whose capabilities can't be read are skipped, so they can never be chosen.
         */
        val candidates = cm.allNetworks.mapNotNull { n ->
            val c = cm.getNetworkCapabilities(n) ?: return@mapNotNull null
            // hashCode is the id handed to NetworkChoice, and nets maps that id back to the
            // Network object later.
            nets[n.hashCode()] = n
            NetworkChoice.net(
                n.hashCode(),
                c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
                c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN),
                c.hasTransport(NetworkCapabilities.TRANSPORT_VPN),
                c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR),
                c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET),
            )
        }
        val choice = NetworkChoice.choose(cm.activeNetwork?.hashCode(), candidates)
        val chosenId = choice.id
            ?: return RouteChoice(null, choice.reason)
        /**
         * A chosen id that is missing from nets fails closed with the same reason as a missing
         * ConnectivityManager.
         */
        val net = nets[chosenId]
            ?: return RouteChoice(null, "no_underlying_network")
        val cand = candidates.first { it.id == chosenId }
        /**
         * ownsAddress re-reads the link properties on each call, so later address changes are
         * seen. Null properties count as not owned.
         */
        return RouteChoice(
            BoundProbe.Route(
                transport = NetworkChoice.transportName(cand.transports),
                socketFactory = net.socketFactory,
                ownsAddress = { addr ->
                    val props = cm.getLinkProperties(net)
                    props != null &&
                        NetworkChoice.ownsAddress(addr, props.linkAddresses.map { it.address })
                },
                resolve = { host -> net.getAllByName(host) },
            ),
            null,
        )
    }
}
