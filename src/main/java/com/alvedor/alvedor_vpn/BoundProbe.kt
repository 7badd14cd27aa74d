package com.alvedor.alvedor_vpn

import java.io.InputStream
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.CertificateParsingException
import java.security.cert.X509Certificate
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.net.SocketFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Per-transport HTTPS probe. Opens a TCP socket through the route's
 * [SocketFactory], performs a TLS handshake on it, sends one HTTP/1.1 GET and
 * measures the time to the first response byte, optionally reading on up to
 * the last [Request.marksKb] mark. Every outcome is returned as a structured
 * result map.
 */
object BoundProbe {
  const val AVAILABLE_METHOD = "boundProbeAvailable"
  const val METHOD = "boundProbe"

  // ── Wire errors ────────────────────────────────────────────────────────
  const val ERR_NOT_BOUND = "not_bound" // socket is not on the expected transport
  const val ERR_DNS = "dns"
  const val ERR_TIMEOUT = "timeout" // connect/handshake/first-byte budget exhausted
  const val ERR_REFUSED = "refused"
  const val ERR_RESET = "reset"
  const val ERR_TLS_ALERT = "tls_alert" // TLS-level failure
  const val ERR_OS_BLOCKED = "os_blocked" // permission denied / network unreachable or down
  const val ERR_OTHER = "other"

  class Request(
    val host: String,
    val port: Int,
    /** SNI and Host header value; [parse] falls back to [host]. */
    val sni: String,
    val path: String,
    val ladder: Boolean,
    val marksKb: List<Int>,
    val connectTimeoutMs: Int,
    val handshakeTimeoutMs: Int,
    val firstByteTimeoutMs: Int,
    val ladderStepTimeoutMs: Int,
    val userAgent: String,
    /** Optional transport pin: when set and not equal to [Route.transport],
     *  the probe does not run and returns `not_bound`. */
    val expectTransport: String? = null,
  ) {
    fun totalBudgetMs(): Long =
      connectTimeoutMs.toLong() +
        handshakeTimeoutMs +
        firstByteTimeoutMs +
        if (ladder) ladderStepTimeoutMs.toLong() * marksKb.size else 0
  }

  class Route(
    val transport: String,
    /** Creates the unconnected sockets used for this transport. */
    val socketFactory: SocketFactory,
    /** Optional check that a socket's local address belongs to this route;
     *  a connected socket failing it yields `not_bound`. */
    val ownsAddress: ((InetAddress) -> Boolean)? = null,
    /** DNS lookup used for the probe host. */
    val resolve: (String) -> Array<InetAddress>,
  )

  class ReadOutcome(
    val bytes: Int,
    val first: Int,
    val ttfb: Int?,
    val error: String?,
  )

  /** Records whether the trust manager rejected the server certificate chain. */
  private class Recorder {
    @Volatile var rejected: Boolean = false
  }

  // Daemon threads: (1) the blocking DNS resolver, bounded by the connect
  // budget; (2) the scheduler that fires the absolute budget watchdog,
  // force-closing the probe's sockets.
  private val resolver: ExecutorService = Executors.newCachedThreadPool { r ->
    Thread(r, "boundprobe-resolve").apply { isDaemon = true }
  }
  private val watchdog: ScheduledExecutorService = ScheduledThreadPoolExecutor(1) { r ->
    Thread(r, "boundprobe-watchdog").apply { isDaemon = true }
  }.apply { removeOnCancelPolicy = true }

  private const val MAX_ADDRESSES = 4

  private fun parseStr(args: Map<*, *>, key: String) = args[key] as? String

  private fun parseInt(args: Map<*, *>, key: String) = (args[key] as? Number)?.toInt()

  /** Lenient parse; null on shape error. Missing timeouts, marks, path and
   *  user agent fall back to defaults; non-positive timeouts, an empty mark
   *  list and control characters in host, SNI, path or user agent are
   *  rejected. */
  fun parse(args: Map<*, *>?): Request? {
    if (args == null) return null
    val host = parseStr(args, "host") ?: return null
    val portN = parseInt(args, "port") ?: return null
    val marksRaw = args["marksKb"] as? List<*>
    val marks = marksRaw?.mapNotNull { (it as? Number)?.toInt() }
      ?: listOf(4, 16, 48)
    if (host.isBlank() || portN !in 1..65535 || marks.isEmpty()) return null
    // SNI / Host header value; a missing or blank one falls back to the host.
    val sni = parseStr(args, "sni")?.takeIf { it.isNotBlank() } ?: host
    val path = parseStr(args, "path")?.takeIf { it.startsWith("/") } ?: "/"
    if (!isTokenSafe(host) || !isTokenSafe(sni) || !isTokenSafe(path))
      return null
    val userAgent = parseStr(args, "userAgent")
    if (userAgent != null && userAgent.any { it.code < 0x20 || it.code == 0x7F })
      return null
    val connect = parseInt(args, "connectTimeoutMs") ?: 6000
    val handshake = parseInt(args, "handshakeTimeoutMs") ?: 6000
    val firstByte = parseInt(args, "firstByteTimeoutMs") ?: 8000
    val ladderStep = parseInt(args, "ladderStepTimeoutMs") ?: 6000
    for (v in listOf(connect, handshake, firstByte, ladderStep)) {
      if (v <= 0) return null
    }
    return Request(
      host = host,
      port = portN,
      sni = sni,
      path = path,
      ladder = args["ladder"] as? Boolean ?: false,
      marksKb = marks,
      connectTimeoutMs = connect,
      handshakeTimeoutMs = handshake,
      firstByteTimeoutMs = firstByte,
      ladderStepTimeoutMs = ladderStep,
      userAgent = parseStr(args, "userAgent") ?: "Mozilla/5.0",
      expectTransport = parseStr(args, "expectTransport")?.takeIf { it.isNotBlank() },
    )
  }

  private fun isTokenSafe(value: String): Boolean =
    value.none { it.code <= 0x20 || it.code == 0x7F }

  /** Reports whether bound probing is usable on this route, i.e. whether a
   *  socket can be created on its SocketFactory. */
  fun available(route: Route?, why: String? = null): Map<String, Any?> {
    if (route == null) {
      return mapOf("available" to false, "reason" to (why ?: "no_underlying_network"))
    }
    return try {
      route.socketFactory.createSocket().close()
      mapOf("available" to true, "transport" to route.transport)
    } catch (e: Exception) {
      mapOf(
        "available" to false,
        "reason" to classify(e),
        "transport" to route.transport,
      )
    }
  }

  /** Runs one bound probe on the calling thread. Socket, DNS and TLS failures
   *  come back as the `error` entry of the result map.
   *
   *  [trust] replaces the platform's default trust manager when non-null;
   *  either way certificate rejections are recorded by [recordingTrustManager].
   */
  fun run(req: Request, route: Route, trust: X509TrustManager? = null): Map<String, Any?> {
    val startNs = System.nanoTime()
    var connected = false
    var handshakeOk = false
    var certRejected = false
    var ttfb: Int? = null
    var bytes = 0
    var firstChunk = 0
    // The absolute budget is enforced by a watchdog that force-closes the
    // open sockets, so a blocked connect, handshake or read unwinds once the
    // whole budget is spent.
    class Open {
      @Volatile var raw: Socket? = null
      @Volatile var tls: SSLSocket? = null
      @Volatile var deadlineHit: Boolean = false
      fun closeAll() {
        try { raw?.close() } catch (_: Exception) {}
        try { tls?.close() } catch (_: Exception) {}
      }
    }
    val open = Open()

    fun finish(error: String?) = runResult(
      route, connected, handshakeOk, certRejected, ttfb, bytes,
      firstChunk, startNs, error,
    )

    // Transport pin: refuse before opening a socket.
    if (req.expectTransport != null && req.expectTransport != route.transport) {
      return finish(ERR_NOT_BOUND)
    }

    val deadlineFuture = watchdog.schedule(Runnable {
      open.deadlineHit = true
      open.closeAll()
    }, req.totalBudgetMs(), TimeUnit.MILLISECONDS)

    try {
      val deadlineNs = startNs + req.connectTimeoutMs * 1_000_000L
      fun msLeft(): Long = (deadlineNs - System.nanoTime()) / 1_000_000L

      // ── 1. DNS on the resolver pool, bounded by the connect budget. ─────
      val resolveFuture = resolver.submit(Callable { route.resolve(req.host) })
      val resolved = try {
        resolveFuture.get(msLeft().coerceAtLeast(1), TimeUnit.MILLISECONDS)
      } catch (e: TimeoutException) {
        resolveFuture.cancel(true)
        return finish(ERR_TIMEOUT)
      } catch (e: ExecutionException) {
        return finish(classify(e.cause ?: e))
      }
      if (resolved.isEmpty()) return finish(ERR_DNS)

      // IPv4 addresses first, at most MAX_ADDRESSES candidates.
      val addrs = resolved
        .sortedBy { if (it is Inet4Address) 0 else 1 }
        .take(MAX_ADDRESSES)

      // ── 2. Connect to each candidate in turn through the route's factory.
      // Each attempt gets its share of the remaining connect budget, at least
      // one second. Timeouts, resets and refusals are reported ahead of any
      // other attempt error.
      var socket: Socket? = null
      var connectError: String? = null
      var otherError: String? = null
      for ((index, address) in addrs.withIndex()) {
        val remaining = msLeft()
        if (remaining <= 0) {
          if (connectError == null) connectError = ERR_TIMEOUT
          break
        }
        val attemptsLeft = addrs.size - index
        val timeout = (remaining / attemptsLeft)
          .coerceAtLeast(1000L)
          .coerceAtMost(remaining)
        // A fresh socket per attempt.
        val candidate = route.socketFactory.createSocket()
        open.raw = candidate
        try {
          candidate.connect(
            InetSocketAddress(address, req.port),
            timeout.toInt(),
          )
          socket = candidate
          break
        } catch (e: Exception) {
          try { candidate.close() } catch (_: Exception) {}
          if (open.deadlineHit) {
            if (connectError == null) connectError = ERR_TIMEOUT
            break
          }
          val attemptError = classify(e)
          when (attemptError) {
            ERR_TIMEOUT, ERR_RESET, ERR_REFUSED -> {
              if (connectError == null) connectError = attemptError
            }
            else -> {
              if (otherError == null) otherError = attemptError
            }
          }
        }
      }
      val sock = socket ?: return finish(connectError ?: otherError ?: ERR_OTHER)

      // ── 2b. When the route can tell, require the socket's local address
      // to belong to it. ───────────────────────────────────────────────────
      val confirm = route.ownsAddress
      if (confirm != null) {
        val local = sock.localAddress
        if (local == null || !confirm(local)) {
          return finish(ERR_NOT_BOUND)
        }
      }
      connected = true

      // ── 3. TLS handshake on the connected socket. A rejected chain or a
      // hostname mismatch is recorded as certificateRejected rather than
      // failing the handshake, so the stream can still be measured. ───────
      val rec = Recorder()
      val ssl = SSLContext.getInstance("TLS")
      ssl.init(null, arrayOf<TrustManager>(recordingTrustManager(rec, trust)), null)
      val tls = ssl.socketFactory
        .createSocket(sock, req.sni, req.port, true) as SSLSocket
      open.tls = tls
      tls.soTimeout = req.handshakeTimeoutMs
      tls.startHandshake()
      handshakeOk = true
      certRejected = rec.rejected || !hostnameMatches(req.sni, tls)

      // ── 4. HTTP/1.1 GET, then branch-point + optional prefix ladder ────
      tls.getOutputStream().write(
        (
          "GET ${req.path} HTTP/1.1\r\n" +
            "Host: ${req.sni}\r\n" +
            "User-Agent: ${req.userAgent}\r\n" +
            "Accept: */*\r\nConnection: close\r\n\r\n"
          ).toByteArray(Charsets.US_ASCII),
      )
      tls.getOutputStream().flush()

      // The read loop is bounded by the whole-probe budget.
      val branchDeadlineNs =
        startNs + req.totalBudgetMs() * 1_000_000L
      val outcome = readResponse(
        tls.getInputStream(),
        req,
        { ms -> tls.soTimeout = ms },
        { runElapsedMs(startNs) },
        { (branchDeadlineNs - System.nanoTime()) / 1_000_000L },
        { open.deadlineHit },
      )
      bytes = outcome.bytes
      firstChunk = outcome.first
      ttfb = outcome.ttfb
      return finish(outcome.error)
    } catch (e: Exception) {
      // The watchdog may have closed the sockets to enforce the deadline;
      // the resulting exception must read as a timeout.
      return finish(
        if (open.deadlineHit) ERR_TIMEOUT else classify(e),
      )
    } finally {
      deadlineFuture.cancel(false)
      open.closeAll()
    }
  }

  // Milliseconds elapsed since [startNs].
  internal fun runElapsedMs(startNs: Long): Int =
    ((System.nanoTime() - startNs) / 1_000_000L).toInt()

  private fun runResult(
    route: Route,
    connected: Boolean,
    handshakeOk: Boolean,
    certRejected: Boolean,
    ttfb: Int?,
    bytes: Int,
    firstChunk: Int,
    startNs: Long,
    error: String?,
  ): Map<String, Any?> = mapOf(
    "available" to true,
    "transport" to route.transport,
    "connected" to connected,
    "handshakeCompleted" to handshakeOk,
    "certificateRejected" to certRejected,
    "ttfbMs" to ttfb,
    "bytes" to bytes,
    "firstChunkBytes" to firstChunk,
    "elapsedMs" to runElapsedMs(startNs),
    "error" to error,
  )

  /**
   * Reads the response without parsing it. The first non-empty read sets the
   * time to first byte and the first-chunk size; without a ladder reading stops
   * there, otherwise it continues with the ladder step timeout until the last
   * mark in [Request.marksKb] is reached.
   *
   * [setSoTimeout] sets each read's timeout, [elapsedMs]/[msLeft] report the
   * probe clock and remaining budget, and [deadlineHit] tells whether the
   * caller's watchdog closed the socket, so such a close reads as a timeout.
   * Failing before any byte arrived is an error; after the first byte only a
   * reset is reported, anything else keeps the bytes read so far.
   */
  fun readResponse(
    input: InputStream,
    req: Request,
    setSoTimeout: (Int) -> Unit,
    elapsedMs: () -> Int,
    msLeft: () -> Long,
    deadlineHit: () -> Boolean,
  ): ReadOutcome {
    var bytes = 0
    var first = 0
    var ttfb: Int? = null
    var readTimeout = req.firstByteTimeoutMs
    val finalTarget = req.marksKb.last() * 1024
    val buf = ByteArray(16384)
    while (true) {
      val left = msLeft()
      if (left <= 0L) {
        return if (ttfb == null) ReadOutcome(bytes, first, ttfb, ERR_TIMEOUT)
        else ReadOutcome(bytes, first, ttfb, null)
      }
      val read = try {
        setSoTimeout(
          minOf(readTimeout.toLong(), left)
            .toInt().coerceAtLeast(1),
        )
        input.read(buf)
      } catch (e: SocketTimeoutException) {
        // Nothing received yet = timeout; otherwise stop with what arrived.
        return ReadOutcome(
          bytes,
          first,
          ttfb,
          if (ttfb == null) ERR_TIMEOUT else null,
        )
      } catch (e: Exception) {
        // The watchdog may have force-closed the socket at the deadline:
        // that, not the close's SocketException, is what happened.
        if (deadlineHit()) {
          return ReadOutcome(
            bytes,
            first,
            ttfb,
            if (ttfb == null) ERR_TIMEOUT else null,
          )
        }
        return if (ttfb == null) ReadOutcome(bytes, first, ttfb, classify(e))
        else ReadOutcome(
          bytes,
          first,
          ttfb,
          // After the first byte only a reset is reported; other faults keep
          // the bytes read so far without an error.
          if (classify(e) == ERR_RESET) ERR_RESET else null,
        )
      }
      if (read < 0) {
        // A close before the first byte is the peer dropping the request,
        // unless the watchdog closed the socket at the deadline.
        return if (ttfb == null) ReadOutcome(
          bytes,
          first,
          ttfb,
          if (deadlineHit()) ERR_TIMEOUT else ERR_RESET,
        )
        else ReadOutcome(bytes, first, ttfb, null)
      }
      // An empty read is no progress; read again.
      if (read == 0) continue
      if (ttfb == null) {
        ttfb = elapsedMs()
        first = read
        bytes += read
        if (!req.ladder) {
          // Branch point only: never read more of a possibly-streaming body.
          return ReadOutcome(bytes, first, ttfb, null)
        }
        // Ladder: continue on the same connection with the per-step timeout.
        readTimeout = req.ladderStepTimeoutMs
        if (bytes >= finalTarget) {
          return ReadOutcome(bytes, first, ttfb, null)
        }
        continue
      }
      bytes += read
      // Stop once the last ladder mark is reached.
      if (bytes >= finalTarget) {
        return ReadOutcome(bytes, first, ttfb, null)
      }
    }
  }

  /** Maps an exception and up to four of its causes (types and messages) to
   *  one of the wire errors. */
  fun classify(e: Throwable): String {
    var tokens = ""
    var os = false
    var timeout = false
    var dns = false
    var tls = false
    var t: Throwable? = e
    var depth = 0
    while (t != null && depth < 5) {
      tokens += " " + (t.message ?: "")
      if (t is SecurityException) os = true
      if (t is SocketTimeoutException) timeout = true
      if (t is UnknownHostException) dns = true
      if (t is SSLException) tls = true
      t = t.cause
      depth++
    }
    // OS-blocked wins first: permission denials and an unreachable or down
    // network are checked before refused, reset and timeout.
    if (
      os ||
      tokens.contains("EPERM") ||
      tokens.contains("EACCES") ||
      tokens.contains("ENETUNREACH") ||
      tokens.contains("ENETDOWN") ||
      tokens.contains("Operation not permitted") ||
      tokens.contains("Permission denied") ||
      tokens.contains("Network is unreachable") ||
      tokens.contains("Network is down")
    ) return ERR_OS_BLOCKED
    if (tokens.contains("ECONNREFUSED") || tokens.contains("Connection refused"))
      return ERR_REFUSED
    if (
      tokens.contains("ECONNRESET") ||
      tokens.contains("Connection reset") ||
      tokens.contains("Broken pipe") ||
      tokens.contains("EPIPE")
    ) return ERR_RESET
    if (
      timeout || tokens.contains("ETIMEDOUT") || tokens.contains("timed out")
    ) return ERR_TIMEOUT
    if (dns) return ERR_DNS
    if (tls) return ERR_TLS_ALERT
    return ERR_OTHER
  }

  /** Wraps [overrideTrust], or the platform's default X509 trust manager when
   *  it is null, so that a rejected server chain is recorded in [rec] instead
   *  of failing the handshake. */
  private fun recordingTrustManager(
    rec: Recorder,
    overrideTrust: X509TrustManager?,
  ): X509TrustManager {
    val delegate: X509TrustManager = overrideTrust ?: run {
      val tmf = TrustManagerFactory.getInstance(
        TrustManagerFactory.getDefaultAlgorithm(),
      )
      tmf.init(null as KeyStore?)
      tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
    }
    return object : X509TrustManager {
      override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) =
        delegate.checkClientTrusted(chain, authType)

      override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
        try {
          delegate.checkServerTrusted(chain, authType)
        } catch (e: CertificateException) {
          // Record the rejection and let the handshake go on so the stream
          // can still be measured.
          rec.rejected = true
        }
      }

      override fun getAcceptedIssuers() = delegate.getAcceptedIssuers()
    }
  }

  /** Checks the peer's leaf certificate against [host]; false when there is
   *  none or it cannot be read. */
  fun hostnameMatches(host: String, socket: SSLSocket): Boolean = try {
    val cert = socket.session.peerCertificates.firstOrNull()
      as? X509Certificate
    cert != null && hostnameMatches(host, cert)
  } catch (_: Exception) {
    false
  }

  /** Certificate half of the hostname check. IP targets match iPAddress SAN
   *  entries, other targets dNSName entries; the subject CN is consulted only
   *  for non-IP targets when the certificate has no dNSName or iPAddress SAN. */
  fun hostnameMatches(host: String, cert: X509Certificate): Boolean {
    val target = host.lowercase().trimEnd('.')
    val ipTarget = target.matches(IPV4) || ':' in target
    var hadSanNames = false
    val sans = try {
      cert.subjectAlternativeNames
    } catch (_: CertificateParsingException) {
      null
    }
    sans?.forEach { san ->
      val type = san[0] as? Int ?: return@forEach
      val value = san[1] as? String ?: return@forEach
      when (type) {
        // dNSName — only considered for non-IP targets.
        2 -> if (!ipTarget) {
          if (dnsMatches(target, value.lowercase().trimEnd('.'))) return true
        }
        // iPAddress — only considered for IP targets.
        7 -> if (ipTarget && value.equals(target, ignoreCase = true)) return true
        else -> return@forEach
      }
      hadSanNames = true
    }

    // The CN fallback applies only without dNSName / iPAddress SAN entries.
    if (hadSanNames) return false
    val subjectCommonName = Regex(
      """(?:^|,)CN=((?:\\.|[^,\\])*)""",
      RegexOption.IGNORE_CASE,
    )
    val cn = subjectCommonName.find(cert.subjectX500Principal.name)?.groupValues?.get(1)
      ?.lowercase()?.trimEnd('.')
    return cn != null && !ipTarget && dnsMatches(target, cn)
  }

  /** Exact match, or a `*.` wildcard standing for exactly one leading label. */
  private fun dnsMatches(host: String, pattern: String): Boolean {
    if (pattern == host) return true
    if (!pattern.startsWith("*.")) return false
    val suffix = pattern.drop(1)
    if (!host.endsWith(suffix)) return false
    val leftmost = host.removeSuffix(suffix)
    return leftmost.isNotEmpty() && '.' !in leftmost
  }
  private val IPV4 = Regex("""\d{1,3}(\.\d{1,3}){3}""")
}
