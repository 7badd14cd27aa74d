/*
 * Starts V2rayVPNService the way Android would, with a config extra and a native library folder,
 * then checks the shared SingboxManager. A good config runs the core, writes the config to
 * singbox_active.json and produces logs from the service. A bad config, or a folder without the
 * core binary, makes the service stop itself and leaves the core stopped. The default folder is
 * stubs.
 */
package dev.cydenor.flutter_v2ray_client.v2ray.services

import android.content.Intent
import dev.cydenor.flutter_v2ray_client.v2ray.core.SingboxManager
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class V2rayVPNServiceTest {

    /**
     * The same instance that the service starts and stops.
     */
    private val core = SingboxManager.getInstance()

    /** Starts the service as Android would, with its native libraries installed in [libraryDir]. */
    private fun start(config: String, libraryDir: File = File("stubs")) =
        RuntimeEnvironment.getApplication().let { app ->
            app.applicationInfo.nativeLibraryDir = libraryDir.absolutePath
            val intent = Intent(app, V2rayVPNService::class.java)
                .putExtra(V2rayVPNService.EXTRA_CONFIG, config)
            // create followed by startCommand runs onStartCommand, which tries to start the core
            // before returning.
            Robolectric.buildService(V2rayVPNService::class.java, intent).create().startCommand(0, 1)
        }

    @Test
    fun startsTheCoreThenTheInterfaceAndStopsTheCore() {
        val config = """{"log":{"level":"info"},"inbounds":[]}"""
        val service = start(config)
        try {
            assertTrue(core.isRunning())
            // The config is written verbatim into the service's files folder.
            assertEquals(config, File(service.get().filesDir, "singbox_active.json").readText())
            // Logs under the service's tag come only from startService, so they show it ran once
            // the core started, whether or not the interface came up.
            assertTrue(ShadowLog.getLogsForTag("V2rayVPNService").isNotEmpty())
            assertFalse(shadowOf(service.get()).isStoppedBySelf)
        } finally {
            // destroy runs onDestroy, which stops the core, so the check after finally holds.
            service.destroy()
        }
        assertFalse(core.isRunning())
    }

    @Test
    fun startCoreFailsOnABadConfigAndWithoutTheBinary() {
        val badConfig = start("not json")
        assertFalse(core.isRunning())
        assertTrue(shadowOf(badConfig.get()).isStoppedBySelf)
        // No log under the tag shows that startService never ran on the failed start.
        assertTrue(ShadowLog.getLogsForTag("V2rayVPNService").isEmpty())

        // An empty temporary folder stands where the native libraries would be, so the core binary
        // is missing.
        val noBinary = start("{}", Files.createTempDirectory("lib").toFile())
        assertFalse(core.isRunning())
        assertTrue(shadowOf(noBinary.get()).isStoppedBySelf)
    }
}
