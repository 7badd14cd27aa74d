package com.alvedor.alvedor_vpn

import java.net.InetAddress

/**
 * Picks the underlying (non-VPN) network that a [BoundProbe] runs on, from plain facts about
 * each network, so that [BoundProbeAndroid] only has to read them.
 */
object NetworkChoice {

    /** One network: its id, the transports it carries, and whether it can carry the probe. */
    class Candidate(val id: Int, val transports: Set<String>, val usable: Boolean)

    /** The chosen network's id, or the reason why none is chosen. */
    class Choice(val id: Int?, val reason: String?)

    fun net(
        id: Int,
        internet: Boolean,
        notVpn: Boolean,
        vpn: Boolean,
        wifi: Boolean,
        cellular: Boolean,
        ethernet: Boolean,
    ): Candidate {
        val transports = LinkedHashSet<String>()
        if (wifi) transports.add("wifi")
        if (cellular) transports.add("cellular")
        if (ethernet) transports.add("ethernet")
        if (vpn) transports.add("vpn")
        return Candidate(id, transports, internet && notVpn && !vpn)
    }

    /**
     * The active network when it can carry the probe; otherwise the only candidate that can.
     * With none the reason is `no_underlying_network`; with several the route is not guessed.
     */
    fun choose(activeId: Int?, candidates: List<Candidate>): Choice {
        val usable = candidates.filter { it.usable }
        if (activeId != null && usable.any { it.id == activeId }) return Choice(activeId, null)
        return when (usable.size) {
            0 -> Choice(null, "no_underlying_network")
            1 -> Choice(usable[0].id, null)
            else -> Choice(null, "ambiguous_underlying_network")
        }
    }

    /** Names the bearer with the same precedence as [BearerFactsReader]. */
    fun transportName(transports: Set<String>): String = when {
        "cellular" in transports -> "cellular"
        "wifi" in transports -> "wifi"
        "ethernet" in transports -> "ethernet"
        else -> "unknown"
    }

    fun ownsAddress(address: InetAddress, linkAddresses: List<InetAddress>): Boolean =
        address in linkAddresses
}
