package com.alvedor.alvedor_vpn

import android.content.Intent
import dev.cydenor.flutter_v2ray_client.v2ray.core.SingboxManager
import dev.cydenor.flutter_v2ray_client.v2ray.services.V2rayVPNService
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The start that users run (README): plays Flutter's and Android's part around MainActivity.
 * `-Dcall=<method> [-Dargs=<JSON object>]` calls `com.alvedor/net`; `-Dcall=listen
 * -Dnetworks=wifi,vpn,-vpn` listens on `com.alvedor/bearer` while networks come and go;
 * `-Dcall=startCore -Dconfig=<file>` starts and stops V2rayVPNService with that config.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowResolvingNetwork::class])
class ChannelExample {

    @Test
    fun run() {
        val call = System.getProperty("call", BearerFactsReader.METHOD)
        if (call == "startCore") return startCore(File(System.getProperty("config")).readText())
        val host = FlutterHost()
        host.makeDefault("wifi")
        when (call) {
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

    /** Android installs the core binary in the native library folder; here that is stubs/. */
    private fun startCore(config: String) {
        val app = RuntimeEnvironment.getApplication()
        app.applicationInfo.nativeLibraryDir = File("stubs").absolutePath
        val intent = Intent(app, V2rayVPNService::class.java)
            .putExtra(V2rayVPNService.EXTRA_CONFIG, config)
        val service = Robolectric.buildService(V2rayVPNService::class.java, intent)
            .create().startCommand(0, 1)
        println("core running: ${SingboxManager.getInstance().isRunning()}")
        val written = File(service.get().filesDir, "singbox_active.json")
        println("singbox_active.json: ${if (written.exists()) written.readText() else null}")
        service.destroy()
        println("core running after stop: ${SingboxManager.getInstance().isRunning()}")
    }

    /** JSON objects to maps and arrays to lists, as Flutter's codec hands them over. */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
