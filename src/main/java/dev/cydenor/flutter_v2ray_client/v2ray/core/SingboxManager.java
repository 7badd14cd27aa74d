/*
 * Runs sing-box as a child process for a VPN service, using a JSON config written to app storage.
 * A lazily created singleton holds the current Process and the thread that drains its output.
 * startCore writes the config, launches the binary, waits for a readiness line or an early exit,
 * then calls the listener's startService. stopCore kills the process and clears both references.
 * The volatile readiness flag is written by the drain thread and read by the starting thread.
 */
package dev.cydenor.flutter_v2ray_client.v2ray.core;

import android.app.Service;
import android.os.Build;
import android.util.Log;

import dev.cydenor.flutter_v2ray_client.v2ray.interfaces.V2rayServicesListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;

/**
 * Launches the sing-box binary (shipped as libsingbox.so in the native
 * library dir) as a subprocess, pointing it at the given config.
 */
public class SingboxManager {
    private static final String TAG = "SingboxManager";
    private static final String BIN = "libsingbox.so";
    private static final int SOCKS_PORT = 10808;

    /**
     * Created on the first getInstance call, which is synchronized so concurrent first calls share
     * one instance.
     */
    private static SingboxManager instance;

    private Process process;
    private Thread logPump;
    /**
     * Only the log thread sets this; volatile lets the startup loop see the change without
     * locking.
     */
    private volatile boolean socksReady = false;

    public static synchronized SingboxManager getInstance() {
        if (instance == null) instance = new SingboxManager();
        return instance;
    }

    public static boolean isSupported() {
        return true;
    }

    public boolean isRunning() {
        // Reads the field once, so a concurrent stopCore clearing it cannot cause a null
        // dereference between the check and isAlive.
        Process process = this.process;
        return process != null && process.isAlive();
    }

    public boolean startCore(V2rayServicesListener vpnService, String configContent) {
        try {
            Service service = vpnService.getService();
            if (!isSupported()) {
                Log.e(TAG, "singbox subprocess needs API 33+ (excludeRoute) — refusing on SDK " + Build.VERSION.SDK_INT);
                return false;
            }

            File cfgFile = new File(service.getFilesDir(), "singbox_active.json");
            try (FileWriter w = new FileWriter(cfgFile)) {
                w.write(configContent);
            }
            // Logs at most the first 700 characters with runs of whitespace collapsed to single
            // spaces; a 2000-character config logs only its head.
            String head = configContent.substring(0, Math.min(700, configContent.length())).replaceAll("\\s+", " ");
            Log.i(TAG, "singbox config head: " + head);

            File binFile = new File(service.getApplicationInfo().nativeLibraryDir, BIN);
            if (!binFile.exists()) {
                Log.e(TAG, "sing-box binary missing at " + binFile.getAbsolutePath() + " (is android:extractNativeLibs=true + jniLibs packaged?)");
                return false;
            }

            File cacheDir = new File(service.getFilesDir(), "singbox");
            // A failure here is only warned about; sing-box still gets this -D path.
            if (!cacheDir.exists() && !cacheDir.mkdirs()) {
                Log.w(TAG, "could not create working dir " + cacheDir);
            }

            ProcessBuilder pb = new ProcessBuilder(
                    binFile.getAbsolutePath(),
                    "run", "-c", cfgFile.getAbsolutePath(), "-D", cacheDir.getAbsolutePath());
            // Merging stderr into stdout lets the one reader thread drain all output, so neither
            // pipe can fill up and stall the child.
            pb.redirectErrorStream(true);
            pb.directory(service.getFilesDir());
            process = pb.start();
            socksReady = false;

            // Forwards the subprocess output to logcat and flags readiness
            // once sing-box reports that it has started.
            logPump = new Thread(() -> {
                try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = r.readLine()) != null) {
                        Log.i("sing-box", line);
                        if (line.contains("tcp server started") || line.contains("sing-box started")) {
                            socksReady = true;
                        }
                    }
                } catch (Exception ignored) {
                }
            });
            // Daemon so a readLine blocked on a stuck child never keeps the process alive at exit.
            logPump.setDaemon(true);
            logPump.start();

            // A short grace period catches configs that make sing-box exit at once; exitValue is
            // safe here because the process is known to be dead.
            Thread.sleep(300);
            if (!process.isAlive()) {
                Log.e(TAG, "sing-box exited immediately, code=" + process.exitValue());
                stopCore();
                return false;
            }

            // Wait up to 1.5s for the readiness line, bailing out if the process dies.
            for (int waited = 0; waited < 1500 && !socksReady; waited += 100) {
                if (!process.isAlive()) {
                    Log.e(TAG, "sing-box died during startup, code=" + process.exitValue());
                    stopCore();
                    return false;
                }
                Thread.sleep(100);
            }
            Log.i(TAG, "sing-box subprocess started (socksReady=" + socksReady + ")");

            vpnService.startService();
            return true;
        } catch (Exception e) {
            Log.e(TAG, "startCore failed => ", e);
            // Any failure after launch also kills the child, so no orphan process is left.
            stopCore();
            return false;
        }
    }

    public void stopCore() {
        try {
            if (process != null) {
                // Asks for graceful termination first, waits 200 ms, then forces a kill if the
                // process is still alive.
                process.destroy();
                try {
                    if (process.isAlive()) {
                        Thread.sleep(200);
                        if (process.isAlive()) process.destroyForcibly();
                    }
                } catch (InterruptedException ignored) {
                }
                Log.i(TAG, "sing-box subprocess stopped");
            }
        } catch (Exception e) {
            Log.e(TAG, "stopCore failed => ", e);
        } finally {
            // Cleared in finally so isRunning reports false and a later start begins fresh, even
            // if shutdown threw.
            process = null;
            logPump = null;
        }
    }
}
