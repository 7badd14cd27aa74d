package com.alvedor.alvedor_vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.telephony.TelephonyManager
import io.flutter.plugin.common.EventChannel
import java.util.concurrent.atomic.AtomicInteger

// Provides the "bearer" MethodChannel facts and the "com.alvedor/bearer" EventChannel
// change stream to the Dart side. Pure platform-info reads: the Dart classifier decides;
// this only supplies facts. Any fact that cannot be read stays null.
object BearerFactsReader {

    const val METHOD = "bearerFacts"
    const val EVENT_CHANNEL = "com.alvedor/bearer"

    /**
     * The session's link generation, advanced only by [LinkGenerationTracker] and
     * stamped into every facts map. An AtomicInteger because it is written from
     * network-callback threads and read elsewhere.
     */
    private val linkGeneration = AtomicInteger(0)

    /** The default-network-identity state machine that drives [linkGeneration]. */
    internal val tracker = LinkGenerationTracker(linkGeneration)

    fun read(context: Context): HashMap<String, Any?> {
        // Every key is written up front so the Dart side always receives the full key set. A key
        // left null means that fact could not be read.
        val map = HashMap<String, Any?>()
        map["bearer"] = "unknown"
        map["plmn"] = null
        map["operatorName"] = null
        map["rat"] = null
        map["roaming"] = null
        map["lowPower"] = null
        map["constrained"] = null
        map["expensive"] = null
        map["dozing"] = null
        map["backgroundRestricted"] = null
        map["pdnResolver"] = null
        // The counter is snapshotted at read time, so a change racing with this read shows up in
        // the next emitted map.
        map["linkGeneration"] = linkGeneration.get()
        // Which platform these facts were snapshotted on.
        map["platform"] = "android"

        // Without a connectivity service only the power facts can be filled, and bearer stays
        // "unknown".
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (cm != null) {
            readNetwork(context, cm, map)
            readBackgroundRestriction(cm, map)
        }
        readPower(context, map)
        return map
    }

    private fun readNetwork(context: Context, cm: ConnectivityManager, m: HashMap<String, Any?>) {
        try {
            val network = cm.activeNetwork
            // No active network is reported as "none", which is distinct from "unknown"
            // (unreadable capabilities).
            if (network == null) {
                m["bearer"] = "none"
                return
            }
            // If the capabilities are gone, bearer stays "unknown" and every other network fact
            // stays null.
            val caps = cm.getNetworkCapabilities(network) ?: return
            // Order matters: a network carrying both cellular and Wi-Fi transports reports
            // "cellular".
            val bearer = when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "unknown"
            }
            m["bearer"] = bearer
            // expensive == !NET_CAPABILITY_NOT_METERED (Android's metered signal).
            m["expensive"] = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            // roaming: abstain (left null) when this API can't say.
            if (bearer == "cellular" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                m["roaming"] =
                    !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
            }
            // Operator facts are read only on cellular, so on other bearers plmn and operatorName
            // stay null.
            if (bearer == "cellular") {
                readSim(context, m)
            }
            readResolver(cm.getLinkProperties(network), m)
        } catch (_: Exception) {
            // leave defaults (fail open)
        }
    }

    /** Reports the first DNS server of the link, if any. */
    private fun readResolver(link: LinkProperties?, m: HashMap<String, Any?>) {
        val dns = link?.dnsServers?.firstOrNull() ?: return
        m["pdnResolver"] = dns.hostAddress
    }

    private fun readSim(context: Context, m: HashMap<String, Any?>) {
        try {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                ?: return
            val plmn = tm.networkOperator
            // A blank value counts as unreadable and leaves the key null rather than sending an
            // empty string.
            if (!plmn.isNullOrBlank()) m["plmn"] = plmn
            val name = tm.networkOperatorName
            if (!name.isNullOrBlank()) m["operatorName"] = name
        } catch (_: Exception) {
            // unreadable => abstain (fail open)
        }
    }

    private fun readPower(context: Context, m: HashMap<String, Any?>) {
        try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
            m["lowPower"] = pm.isPowerSaveMode
            m["dozing"] = pm.isDeviceIdleMode
        } catch (_: Exception) {
            // leave nulls (fail open)
        }
    }

    private fun readBackgroundRestriction(cm: ConnectivityManager, m: HashMap<String, Any?>) {
        try {
            m["backgroundRestricted"] =
                cm.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
        } catch (_: Exception) {
            // leave null
        }
    }

    /**
     * The change stream: any network/capability/link change of the default network emits
     * a new facts map so the Dart side can re-classify. The counter advances only via
     * [LinkGenerationTracker], and each emitted map carries the current value.
     */
    class ChangeStream(private val context: Context) : EventChannel.StreamHandler {
        private var callback: ConnectivityManager.NetworkCallback? = null
        private val main = Handler(Looper.getMainLooper())

        override fun onListen(args: Any?, events: EventChannel.EventSink?) {
            // With no sink nothing is registered, so a later onCancel has nothing to unregister.
            if (events == null) return
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                as? ConnectivityManager ?: return
            // Seeding runs before the callback is registered so the first onAvailable already sees
            // the seeded leader.
            seedTracker(cm)
            val cb = object : ConnectivityManager.NetworkCallback() {
                // Each callback feeds the tracker (which may advance linkGeneration) and
                // re-reads and emits the facts, whether or not the counter advanced.
                override fun onAvailable(network: Network) {
                    // A thrown read and a null capabilities result both give null here, which
                    // parks the id as unresolved.
                    val isVpn = try {
                        cm.getNetworkCapabilities(network)
                            ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    } catch (_: Exception) {
                        null // unreadable caps -> unknown role: confirm via capabilities
                    }
                    // The id is the Network's hashCode, and the tracker only compares ids, so
                    // callbacks for the same Network must yield the same value.
                    tracker.onDefaultAvailable(network.hashCode(), isVpn)
                    emit(events)
                }

                override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                    tracker.onDefaultCapabilities(
                        network.hashCode(),
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    )
                    emit(events)
                }

                // Link changes do not touch the tracker. They only re-emit facts, such as a new
                // resolver.
                override fun onLinkPropertiesChanged(network: Network, link: LinkProperties) =
                    emit(events)

                override fun onLost(network: Network) {
                    tracker.onDefaultLost(network.hashCode())
                    emit(events)
                }
            }
            callback = cb
            try {
                // Track the default network only.
                cm.registerDefaultNetworkCallback(cb)
            } catch (_: Exception) {
                // Cleared so onCancel does not try to unregister a callback that was never
                // registered.
                callback = null
            }
        }

        override fun onCancel(args: Any?) {
            val cb = callback ?: return
            // Cleared before unregistering so a repeated onCancel returns early.
            callback = null
            try {
                (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
                    ?.unregisterNetworkCallback(cb)
            } catch (_: Exception) {
                // already unregistered / gone
            }
        }

        /**
         * One-time seed per channel subscription: when the active network is a VPN and
         * exactly one internet-capable non-VPN network exists, the tracker is seeded with
         * it. Otherwise no seed (the first real default onAvailable sets the leader).
         */
        private fun seedTracker(cm: ConnectivityManager) {
            try {
                val active = cm.activeNetwork ?: return
                val activeIsVpn = cm.getNetworkCapabilities(active)
                    ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
                if (!activeIsVpn) return
                // Only internet-capable non-VPN networks count. With zero or several candidates
                // the leader is not guessed.
                val candidates = cm.allNetworks.filter { net ->
                    cm.getNetworkCapabilities(net)?.let { caps ->
                        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                            !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    } == true
                }
                if (candidates.size == 1) {
                    tracker.seedPhysical(candidates[0].hashCode())
                }
            } catch (_: Exception) {
                // no seed (fail open)
            }
        }

        private fun emit(events: EventChannel.EventSink) {
            // Facts are read on the callback thread, and only delivery is posted to the main
            // looper, where Flutter expects EventSink calls.
            val facts = read(context)
            main.post {
                try {
                    events.success(facts)
                } catch (_: Exception) {
                    // sink gone
                }
            }
        }
    }
}
