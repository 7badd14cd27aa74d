/*
 * Checks NetworkChoice's rules on plain candidates. It covers when the active network wins, when
 * the single usable network is picked, when none or several leave no route, the precedence of
 * transport names, and address ownership.
 */
package com.alvedor.alvedor_vpn

import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NetworkChoiceTest {

    /**
     * The arguments are id, internet, notVpn, vpn, wifi, cellular and ethernet; vpn is unusable
     * because notVpn is false and vpn is true.
     */
    private val wifi = NetworkChoice.net(1, true, true, false, true, false, false)
    private val cellular = NetworkChoice.net(2, true, true, false, false, true, false)
    private val vpn = NetworkChoice.net(3, true, false, true, false, false, false)

    @Test
    fun choiceRules() {
        val active = NetworkChoice.choose(2, listOf(wifi, cellular, vpn))
        assertEquals(2, active.id)
        assertNull(active.reason)

        // The active VPN is unusable, so the only usable candidate, wifi with id 1, is chosen.
        val underVpn = NetworkChoice.choose(3, listOf(vpn, wifi))
        assertEquals(1, underVpn.id)

        val none = NetworkChoice.choose(3, listOf(vpn))
        assertNull(none.id)
        assertEquals("no_underlying_network", none.reason)

        // Two usable networks under an active VPN are not guessed between.
        val several = NetworkChoice.choose(3, listOf(vpn, wifi, cellular))
        assertNull(several.id)
        assertEquals("ambiguous_underlying_network", several.reason)

        val both = NetworkChoice.net(4, true, true, false, true, true, true)
        // Cellular wins over wifi and ethernet, and a VPN-only set is named unknown.
        assertEquals("cellular", NetworkChoice.transportName(both.transports))
        assertEquals("wifi", NetworkChoice.transportName(setOf("ethernet", "wifi")))
        assertEquals("unknown", NetworkChoice.transportName(vpn.transports))

        val loopback = InetAddress.getByName("127.0.0.1")
        val link = listOf(InetAddress.getByName("10.0.0.2"), loopback)
        assertTrue(NetworkChoice.ownsAddress(loopback, link))
        assertFalse(NetworkChoice.ownsAddress(InetAddress.getByName("10.0.0.3"), link))
    }
}
