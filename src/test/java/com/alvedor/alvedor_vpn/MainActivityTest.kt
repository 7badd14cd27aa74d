/*
 * Drives MainActivity end to end under Robolectric through FlutterHost. It covers bearer facts on
 * wifi and on cellular, the change stream as the default network moves, probe availability with
 * and without an underlying network, the channel's error answers, and a real TLS probe to a local
 * server. Networks are shadowed, and ShadowResolvingNetwork sends each network's lookups through
 * the JVM resolver.
 */
package com.alvedor.alvedor_vpn

import java.net.InetAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowResolvingNetwork::class])
class MainActivityTest {

    /**
     * A fresh host per test builds a new MainActivity and clears every shadowed network.
     */
    private val host = FlutterHost()

    private fun facts(): Map<*, *> = host.call(BearerFactsReader.METHOD, null).value as Map<*, *>

    @Test
    fun bearerFactsOnWifiAndOnCellular() {
        host.makeDefault("wifi")
        val wifi = facts()
        assertEquals("wifi", wifi["bearer"])
        // Wifi comes up with NOT_METERED, so expensive is false, and roaming is null there;
        // cellular, which has NOT_ROAMING, reports false.
        assertEquals(false, wifi["expensive"])
        assertEquals(null, wifi["roaming"])
        // The resolver is the DNS server that FlutterHost puts on every link.
        assertEquals("127.0.0.53", wifi["pdnResolver"])
        assertTrue(wifi["linkGeneration"] is Int)

        host.makeDefault("cellular")
        val cellular = facts()
        assertEquals("cellular", cellular["bearer"])
        assertEquals(true, cellular["expensive"])
        assertEquals(false, cellular["roaming"])
        assertEquals("127.0.0.53", cellular["pdnResolver"])
        assertEquals("android", cellular["platform"])
    }

    @Test
    fun changeStreamFollowsTheDefaultNetwork() {
        host.makeDefault("cellular")
        val events = ArrayList<Map<*, *>>()
        host.listen { events.add(it as Map<*, *>) }
        // Listening registers exactly one network callback, and cancel later removes it.
        assertEquals(1, host.callbacks().size)

        // The tracker keeps its leader between tests, so generations are compared, not counted.
        host.makeDefault("cellular")
        // idle runs what the callback posted to the main looper before the events are read.
        host.idle()
        val before = events.last()["linkGeneration"] as Int
        host.makeDefault("wifi")
        host.idle()
        // Moving the default from cellular to wifi advances the generation by exactly one.
        assertEquals(before + 1, events.last()["linkGeneration"])
        assertEquals("wifi", events.last()["bearer"])

        host.makeDefault("vpn")
        host.lose("vpn")
        host.makeDefault("wifi")
        host.idle()
        // The vpn coming up, the vpn being lost and wifi becoming default again leave five events
        // in all, with the generation still where the wifi switch left it.
        assertEquals(5, events.size)
        assertEquals(before + 1, events.last()["linkGeneration"])

        host.cancel()
        assertEquals(0, host.callbacks().size)
    }

    @Test
    fun boundProbeAvailability() {
        host.makeDefault("wifi")
        // With wifi and a VPN up, the VPN is the default, yet the probe route is wifi, the one
        // usable network.
        host.makeDefault("vpn")
        val available = host.call(BoundProbe.AVAILABLE_METHOD, null).value as Map<*, *>
        assertEquals(true, available["available"])
        assertEquals("wifi", available["transport"])

        // Losing wifi leaves only the VPN, which is not usable, so no route exists.
        host.lose("wifi")
        val none = host.call(BoundProbe.AVAILABLE_METHOD, null).value as Map<*, *>
        assertEquals(false, none["available"])
        assertEquals("no_underlying_network", none["reason"])
    }

    @Test
    fun unknownMethodAndMalformedProbe() {
        assertTrue(host.call("nothing", null).notImplemented)
        // A missing host makes parse fail, and that answers with a bad_args error rather than
        // not-implemented.
        val badArgs = host.call(BoundProbe.METHOD, mapOf("port" to 443))
        assertEquals("bad_args", badArgs.errorCode)
        assertFalse(badArgs.notImplemented)
    }

    @Test
    fun boundProbeReachesATlsServerThroughTheRoute() {
        host.makeDefault("wifi")
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        javaClass.getResourceAsStream("/probe.p12").use { keys.load(it, password) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        managers.init(keys, password)
        val tls = SSLContext.getInstance("TLS")
        tls.init(managers.keyManagers, null, null)
        // A loopback server on a free port with a backlog of one.
        val server = tls.serverSocketFactory.createServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val headers = ArrayList<String>()
        // Serves one connection: reads the request headers up to the blank line, then writes a
        // 5-byte body.
        val serving = thread {
            server.accept().use { socket ->
                val reader = socket.getInputStream().bufferedReader()
                generateSequence { reader.readLine() }.takeWhile { it.isNotEmpty() }
                    .forEach { headers.add(it) }
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello".toByteArray())
            }
        }
        // The SNI differs from the host, and the last assertion checks that the Host header
        // follows the SNI.
        val args = mapOf("host" to "127.0.0.1", "port" to server.localPort, "sni" to "probe.test")
        val answer = host.call(BoundProbe.METHOD, args).value as Map<*, *>
        // Joining before the assertions makes the header list complete, and the 10 s cap keeps a
        // stuck server from hanging the test.
        serving.join(10_000)
        server.close()

        assertEquals(null, answer["error"])
        assertEquals(true, answer["connected"])
        assertEquals(true, answer["handshakeCompleted"])
        // The probe rejects the server's certificate, yet the handshake is reported complete and
        // the body is still read.
        assertEquals(true, answer["certificateRejected"])
        assertTrue(answer["ttfbMs"] is Int)
        assertTrue(answer["bytes"] as Int > 0)
        assertTrue("Host: probe.test" in headers)
    }
}
