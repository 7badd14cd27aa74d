/*
 * Checks BoundProbe's pure parts without a network: argument parsing and its defaults, the mapping
 * from exceptions to error codes, the response reader fed by a scripted stream, and hostname
 * matching against certificates from the probe.p12 resource. Each test calls BoundProbe's
 * functions directly, so a failure points at one rule.
 */
package com.alvedor.alvedor_vpn

import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.KeyStore
import java.security.cert.X509Certificate
import javax.net.ssl.SSLHandshakeException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class BoundProbeTest {

    /**
     * Host and port are the only fields parse needs; every other field falls back to a default.
     */
    private val base = mapOf("host" to "example.test", "port" to 443)

    /**
     * Extra pairs override base keys, because a map plus a pair replaces an existing key.
     */
    private fun parse(vararg extra: Pair<String, Any?>) = BoundProbe.parse(base + extra)

    @Test
    fun parseDefaultsFallbackAndRejections() {
        val defaults = parse()!!
        assertEquals("example.test", defaults.sni)
        assertEquals("/", defaults.path)
        assertEquals(listOf(4, 16, 48), defaults.marksKb)
        assertFalse(defaults.ladder)
        // The default budget is the sum of three default phases: 6000 + 6000 + 8000 = 20000 ms.
        assertEquals(6000 + 6000 + 8000L, defaults.totalBudgetMs())
        assertEquals("Mozilla/5.0", defaults.userAgent)
        assertNull(defaults.expectTransport)
        // A blank sni falls back to the host, just as a missing one does.
        assertEquals("example.test", parse("sni" to " ")!!.sni)
        assertEquals("front.test", parse("sni" to "front.test")!!.sni)

        assertNull(BoundProbe.parse(null))
        assertNull(parse("host" to " "))
        // Ports must lie in 1..65535, so 0 and 65536 are both rejected.
        assertNull(parse("port" to 0))
        assertNull(parse("port" to 65536))
        assertNull(parse("marksKb" to emptyList<Int>()))
        assertNull(parse("firstByteTimeoutMs" to 0))
        // A space, CR or LF in the path, sni or user agent rejects the whole request instead of
        // being sent.
        assertNull(parse("path" to "/a b"))
        assertNull(parse("sni" to "front\n.test"))
        assertNull(parse("userAgent" to "agent\r\nX: 1"))
    }

    @Test
    fun classifyOrderAndCauses() {
        val refusedButBlocked = ConnectException("Connection refused")
        // A SecurityException in the cause chain wins over the outer exception's own kind, so a
        // refusal with that cause is os_blocked.
        refusedButBlocked.initCause(SecurityException("denied"))
        assertEquals("os_blocked", BoundProbe.classify(refusedButBlocked))
        assertEquals("os_blocked", BoundProbe.classify(SocketException("Network is unreachable")))
        assertEquals("refused", BoundProbe.classify(ConnectException("Connection refused")))
        assertEquals("reset", BoundProbe.classify(SocketException("Connection reset")))
        assertEquals("timeout", BoundProbe.classify(SocketTimeoutException("Read timed out")))
        assertEquals("dns", BoundProbe.classify(UnknownHostException("nowhere.test")))
        assertEquals("tls_alert", BoundProbe.classify(SSLHandshakeException("bad_certificate")))
        // The cause chain is walked several levels deep, so ECONNRESET three causes down still
        // reads as reset.
        val deep = IOException("a", IOException("b", IOException("c", SocketException("ECONNRESET"))))
        assertEquals("reset", BoundProbe.classify(deep))
        assertEquals("other", BoundProbe.classify(IOException("odd")))
    }

    /** Hands out each step in turn: a chunk of that many bytes, an exception, or -1 for EOF. */
    private class Scripted(vararg val steps: Any) : InputStream() {
        private var next = 0
        override fun read(): Int = throw UnsupportedOperationException()
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val step = steps[next++]
            if (step is Exception) throw step
            // Returns a count without filling the buffer, so only counts matter; a 0 step is an
            // empty read, not EOF.
            return minOf(step as Int, len)
        }
    }

    /**
     * Every reader call gets the same inputs: a no-op, a constant 7 that comes back as ttfb,
     * 60_000 and false.
     */
    private fun read(request: BoundProbe.Request, vararg steps: Any) =
        BoundProbe.readResponse(Scripted(*steps), request, {}, { 7 }, { 60_000L }, { false })

    @Test
    fun readResponseBranchLadderEndsAndFaults() {
        val branch = parse()!!
        val ladder = parse("ladder" to true, "marksKb" to listOf(1, 2))!!

        // Branch mode stops after the first data: steps 0 then 100 give bytes and first of 100,
        // and the 900 step is never counted.
        val first = read(branch, 0, 100, 900)
        assertEquals(100, first.bytes)
        assertEquals(100, first.first)
        assertEquals(7, first.ttfb)
        assertNull(first.error)

        // With marks of 1 and 2 KB the ladder stops once 2048 bytes are passed: 1000 + 1000 = 2000
        // falls short, and 3000 ends it before the fourth read.
        val full = read(ladder, 1000, 1000, 1000, 1000)
        assertEquals(3000, full.bytes)
        assertEquals(1000, full.first)
        assertNull(full.error)

        // EOF before any byte counts as a reset, while EOF after 500 bytes is an early end with no
        // error.
        assertEquals("reset", read(ladder, -1).error)
        val endedEarly = read(ladder, 500, -1)
        assertEquals(500, endedEarly.bytes)
        assertNull(endedEarly.error)

        // A timeout before the first byte is an error and leaves ttfb null; in ladder mode after
        // data it is not an error.
        val silent = read(branch, SocketTimeoutException())
        assertEquals("timeout", silent.error)
        assertNull(silent.ttfb)
        assertNull(read(ladder, 500, SocketTimeoutException()).error)

        // A reset after data stays an error and keeps the 500 bytes already read.
        val reset = read(ladder, 500, SocketException("Connection reset"))
        assertEquals("reset", reset.error)
        assertEquals(500, reset.bytes)
    }

    @Test
    fun hostnameMatchesSansAndCommonName() {
        // probe.p12 holds one certificate under the alias san and another under the alias cn.
        val keys = KeyStore.getInstance("PKCS12")
        javaClass.getResourceAsStream("/probe.p12").use { keys.load(it, "changeit".toCharArray()) }
        val san = keys.getCertificate("san") as X509Certificate
        val cn = keys.getCertificate("cn") as X509Certificate

        assertTrue(BoundProbe.hostnameMatches("probe.test", san))
        // Letter case and a trailing dot are ignored.
        assertTrue(BoundProbe.hostnameMatches("PROBE.test.", san))
        assertFalse(BoundProbe.hostnameMatches("other.test", san))
        assertFalse(BoundProbe.hostnameMatches("ignored.test", san))
        // A wildcard covers exactly one label: a.wild.test matches, but a.b.wild.test and the bare
        // wild.test do not.
        assertTrue(BoundProbe.hostnameMatches("a.wild.test", san))
        assertFalse(BoundProbe.hostnameMatches("a.b.wild.test", san))
        assertFalse(BoundProbe.hostnameMatches("wild.test", san))
        assertTrue(BoundProbe.hostnameMatches("127.0.0.1", san))
        assertFalse(BoundProbe.hostnameMatches("127.0.0.2", san))

        // The cn certificate matches its own name even with a trailing dot, and it does not take
        // the san certificate's name.
        assertTrue(BoundProbe.hostnameMatches("cn.test.", cn))
        assertFalse(BoundProbe.hostnameMatches("probe.test", cn))
    }
}
