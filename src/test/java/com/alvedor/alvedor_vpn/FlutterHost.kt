package com.alvedor.alvedor_vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.net.InetAddress
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * Plays Flutter's and Android's part for the example and the tests: builds MainActivity, brings
 * networks up and down as Android's connectivity service would, and calls MainActivity's
 * channels as the Dart side does.
 */
class FlutterHost {

    /** One answer on the method channel. */
    class Answer(val value: Any?, val errorCode: String?, val notImplemented: Boolean) {
        override fun toString() = when {
            notImplemented -> "not implemented"
            errorCode != null -> "error $errorCode: $value"
            else -> value.toString()
        }
    }

    private val context: Context = RuntimeEnvironment.getApplication()
    private val cm = context.getSystemService(ConnectivityManager::class.java)!!
    private val activity: MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val messenger = activity.flutterEngine.dartExecutor.binaryMessenger
    private val networks = HashMap<String, Pair<Network, NetworkInfo>>()

    init {
        shadowOf(cm).clearAllNetworks()
    }

    /**
     * Brings a network up by name ("wifi", "cellular", "ethernet" or "vpn"), with INTERNET; its
     * link holds the loopback address and a DNS server.
     */
    fun add(name: String): Network {
        val type = when (name) {
            "wifi" -> ConnectivityManager.TYPE_WIFI
            "cellular" -> ConnectivityManager.TYPE_MOBILE
            "ethernet" -> ConnectivityManager.TYPE_ETHERNET
            "vpn" -> ConnectivityManager.TYPE_VPN
            else -> throw IllegalArgumentException("no network named $name")
        }
        val network = ShadowNetwork.newInstance(type)
        val info = ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED,
        )
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        when (name) {
            "vpn" -> {
                shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
                shadowOf(caps).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            }
            "cellular" -> {
                shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
            }
            else -> {
                shadowOf(caps).addTransportType(
                    if (name == "wifi") NetworkCapabilities.TRANSPORT_WIFI
                    else NetworkCapabilities.TRANSPORT_ETHERNET,
                )
                shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            }
        }
        if (name != "vpn") shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        val link = LinkProperties()
        link.addLinkAddress(LinkAddress(InetAddress.getLoopbackAddress(), 8))
        link.setDnsServers(listOf(InetAddress.getByName("127.0.0.53")))
        shadowOf(cm).addNetwork(network, info)
        shadowOf(cm).setNetworkCapabilities(network, caps)
        shadowOf(cm).setLinkProperties(network, link)
        networks[name] = network to info
        return network
    }

    /** Makes a network the default, bringing it up first if needed, and tells the callbacks. */
    fun makeDefault(name: String) {
        if (name !in networks) add(name)
        val (network, info) = networks.getValue(name)
        shadowOf(cm).setActiveNetworkInfo(info)
        callbacks().forEach { it.onAvailable(network) }
    }

    /** Takes a network down and tells the callbacks; it is no longer the default. */
    fun lose(name: String) {
        val (network, _) = networks.remove(name) ?: return
        shadowOf(cm).removeNetwork(network)
        callbacks().forEach { it.onLost(network) }
    }

    fun callbacks(): List<ConnectivityManager.NetworkCallback> =
        shadowOf(cm).networkCallbacks.toList()

    /** Invokes a method on `com.alvedor/net` and waits on the main looper for its answer. */
    fun call(method: String, args: Any?): Answer {
        var answer: Answer? = null
        val result = object : MethodChannel.Result {
            override fun success(result: Any?) {
                answer = Answer(result, null, false)
            }

            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
                answer = Answer(errorMessage, errorCode, false)
            }

            override fun notImplemented() {
                answer = Answer(null, null, true)
            }
        }
        messenger.invokeMethod(MainActivity.NET_CHANNEL, MethodCall(method, args), result)
        val deadline = System.currentTimeMillis() + 120_000
        while (answer == null && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(10)
        }
        return answer ?: throw AssertionError("no answer to $method")
    }

    fun listen(events: EventChannel.EventSink) =
        messenger.listen(BearerFactsReader.EVENT_CHANNEL, null, events)

    fun cancel() = messenger.cancel(BearerFactsReader.EVENT_CHANNEL, null)

    /** Runs what was posted to the main looper, as Flutter's main thread would. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
