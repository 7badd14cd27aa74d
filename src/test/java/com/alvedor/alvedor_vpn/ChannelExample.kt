package com.alvedor.alvedor_vpn

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start that users run (README): plays Flutter's and Android's part around MainActivity.
 * `-Dcall=<method> [-Dargs=<JSON object>]` calls `com.alvedor/net`; `-Dcall=listen
 * -Dnetworks=wifi,vpn,-vpn` listens on `com.alvedor/bearer` while networks come and go.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowResolvingNetwork::class])
class ChannelExample {

    @Test
    fun run() {
        val host = FlutterHost()
        host.makeDefault("wifi")
        when (val call = System.getProperty("call", BearerFactsReader.METHOD)) {
            "listen" -> listen(host, System.getProperty("networks", "wifi").split(","))
            else -> {
                val args = System.getProperty("args")?.let { plain(JSONObject(it)) }
                println("$call -> ${host.call(call, args)}")
            }
        }
    }

    private fun listen(host: FlutterHost, sequence: List<String>) {
        sequence.filter { !it.startsWith("-") }.forEach { host.add(it) }
        host.listen { println("facts: $it") }
        for (step in sequence) {
            println(step)
            if (step.startsWith("-")) host.lose(step.drop(1)) else host.makeDefault(step)
            host.idle()
        }
        host.cancel()
        println("cancelled; callbacks left: ${host.callbacks().size}")
    }

    /** JSON objects to maps and arrays to lists, as Flutter's codec hands them over. */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
