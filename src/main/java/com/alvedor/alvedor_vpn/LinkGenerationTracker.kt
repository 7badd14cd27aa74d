package com.alvedor.alvedor_vpn

import java.util.concurrent.atomic.AtomicInteger

/**
 * Default-network-identity tracking for [BearerFactsReader]'s link generation. Driven
 * by the registered default network callback, classified by that network's VPN
 * transport:
 *
 *  - a distinct physical network promoted to default: counter + 1;
 *  - a VPN network becoming default: the id is remembered as VPN-owned so a later
 *    `onLost` of it cannot clear the physical leader, and the counter does not move;
 *  - a non-VPN default network lost: the leader is cleared if it was that network,
 *    and the counter advances.
 *
 * Availability with an unknown role (capabilities unreadable) parks the id as
 * `unresolved` until [onDefaultCapabilities] confirms its transport.
 */
class LinkGenerationTracker(private val counter: AtomicInteger) {
    /**
     * Ids seen as VPN defaults. Each is removed on its onLost, so an id is skipped only once.
     */
    private val vpnIds = HashSet<Int>()
    private var lastPhysical: Int? = null
    /**
     * Only one parked id is held, and a newer unknown-role availability replaces it.
     */
    private var unresolved: Int? = null

    /** Records the physical leader without advancing the counter. No effect once any
     *  leader exists. */
    @Synchronized
    fun seedPhysical(id: Int) {
        if (lastPhysical == null) lastPhysical = id
    }

    /**
     * `isVpn == null` means the capability read failed (unknown role): park and wait
     * for confirmation via [onDefaultCapabilities]. Returns whether the counter advanced.
     */
    @Synchronized
    fun onDefaultAvailable(id: Int, isVpn: Boolean?): Boolean {
        if (isVpn == null) {
            unresolved = id
            return false
        }
        if (unresolved == id) unresolved = null
        if (isVpn) {
            vpnIds.add(id) // keep the leader: this is a tunnel change
            return false
        }
        // Re-announcing the current leader does not advance: A then A gives one increment, while A
        // then B gives two.
        val leadershipChanged = lastPhysical != id
        lastPhysical = id
        if (leadershipChanged) counter.incrementAndGet()
        return leadershipChanged
    }

    /** Invariant: a VPN-owned id never clears the physical leader or moves the counter. */
    @Synchronized
    fun onDefaultLost(id: Int): Boolean {
        if (unresolved == id) unresolved = null
        if (vpnIds.remove(id)) return false
        val wasLeader = lastPhysical == id
        if (wasLeader) lastPhysical = null
        // Advances for any non-VPN loss, even when the lost id was not the leader.
        counter.incrementAndGet()
        return true
    }

    /**
     * Only an id whose availability was parked unresolved is recorded; capability
     * updates for any other network change nothing.
     */
    @Synchronized
    fun onDefaultCapabilities(id: Int, isVpn: Boolean): Boolean {
        if (unresolved != id) return false
        // Delegating also clears unresolved and applies the normal VPN and physical rules.
        return onDefaultAvailable(id, isVpn)
    }
}
