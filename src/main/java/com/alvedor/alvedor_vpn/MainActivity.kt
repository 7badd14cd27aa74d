/*
 * Sends calls on `com.alvedor/net` either to the bearer-facts reader or to the bound probe, and
 * serves bearer change events on a separate event channel. Both the availability call and the
 * probe call first ask BoundProbeAndroid for a route. When there is no route, the probe call
 * answers with the same unavailable map that the availability call returns, and nothing runs. When
 * there is a route, the probe runs on the cached pool and its answer is posted back to the main
 * looper.
 */
package com.alvedor.alvedor_vpn

import android.os.Handler
import android.os.Looper
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// The start: joins the platform channels that the Dart side calls.
class MainActivity : FlutterActivity() {

    companion object {
        /**
         * The tests' FlutterHost calls this same channel name.
         */
        const val NET_CHANNEL = "com.alvedor/net"
    }

    // A probe blocks for up to its request's whole budget, so it runs here, off the main thread.
    private val probes: ExecutorService = Executors.newCachedThreadPool()
    /**
     * Posts probe answers back to the main looper, so the method channel's Result is answered on
     * the main thread and not on a pool thread.
     */
    private val main = Handler(Looper.getMainLooper())

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, NET_CHANNEL).setMethodCallHandler { call, result ->
            when (call.method) {
                BearerFactsReader.METHOD ->
                    result.success(BearerFactsReader.read(applicationContext))
                BoundProbe.AVAILABLE_METHOD -> {
                    val choice = BoundProbeAndroid.route(applicationContext)
                    result.success(BoundProbe.available(choice.route, choice.reason))
                }
                // Arguments that are not a map arrive as null, and parse rejects null.
                BoundProbe.METHOD -> probe(call.arguments as? Map<*, *>, result)
                else -> result.notImplemented()
            }
        }
        EventChannel(messenger, BearerFactsReader.EVENT_CHANNEL)
            .setStreamHandler(BearerFactsReader.ChangeStream(applicationContext))
    }

    private fun probe(args: Map<*, *>?, result: MethodChannel.Result) {
        val request = BoundProbe.parse(args)
            ?: return result.error("bad_args", "boundProbe arguments are malformed", null)
        val choice = BoundProbeAndroid.route(applicationContext)
        val route = choice.route
            ?: return result.success(BoundProbe.available(null, choice.reason))
        probes.execute {
            val answer = BoundProbe.run(request, route)
            main.post { result.success(answer) }
        }
    }
}
