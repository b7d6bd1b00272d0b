package com.sellatia.agent.runtime

import android.content.Context
import android.net.ConnectivityManager
import android.system.Os
import android.system.OsConstants
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.security.SecureRandom
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Launches the guest daemon under proot and parses its one-line `ready`
 * descriptor from stdout. The process is long-lived and its streams stay
 * open after the handshake.
 */
internal class DaemonProcess(
    private val context: Context,
    private val manifest: RuntimeManifest,
    private val rootfs: File,
    private val ring: LogRing,
    private val log: (line: String, stream: String) -> Unit,
) {
    private val home = File(context.filesDir, "home")
    private val tmp = File(context.cacheDir, "proot-tmp")
    private val libDir = context.applicationInfo.nativeLibraryDir
    private var child: Process? = null
    // Set after the handshake. The daemon's parent is the proot tracer, so
    // stop() matches on the parent pid before signalling the daemon.
    @Volatile private var daemonPid: Int = 0
    @Volatile private var prootPid: Int = 0
    // Guarded by `this`; set by stop() so that nothing is spawned afterwards.
    private var stopped = false

    class Ready(
        val address: String,
        val protocolVersion: Int,
        val pid: Int,
        val token: String,
    )

    /**
     * Run the daemon with `--configure-gateway` to write the gateway URL, API
     * key and optional model capabilities into the guest config. Throws if it
     * fails or times out.
     */
    fun configure(gatewayUrl: String, apiKey: String, modelCapabilities: String? = null) {
        ring.addSecret(apiKey)
        home.mkdirs()
        tmp.mkdirs()
        writeResolvConf(context, rootfs)
        val env = mutableMapOf(
            "LLAI_GATEWAY_URL" to gatewayUrl,
            "LLAI_API_KEY" to apiKey,
        )
        // A blank value is left out rather than passed as empty.
        if (!modelCapabilities.isNullOrBlank()) env["LLAI_MODEL_CAPABILITIES"] = modelCapabilities
        val p = spawn(listOf("--configure-gateway"), env)
        var lastError: String? = null
        // stdout is drained even though unused, so the child cannot block on a full pipe.
        val out = p.inputStream.bufferedReader()
            .pump("stdout") {}
        val err = p.errorStream.bufferedReader()
            .pump("stderr") { lastError = it }
        if (!p.waitFor(CONFIGURE_TIMEOUT_S, TimeUnit.SECONDS)) {
            p.destroyForcibly()
            throw IOException("gateway configuration timed out")
        }
        // Joins give the stderr pump time to finish so lastError holds the final line.
        out.join(1000)
        err.join(1000)
        // Cleared only if still this process, since start() may have replaced child.
        synchronized(this) { if (child === p) child = null }
        if (p.exitValue() != 0) {
            throw IOException(
                "gateway configuration failed (exit ${p.exitValue()})" +
                    (lastError?.let { ": $it" } ?: ""),
            )
        }
    }

    /**
     * Start the daemon and wait for its ready descriptor. Throws if it exits
     * first or does not report readiness within the timeout.
     */
    fun start(onExit: (exitCode: Int) -> Unit): Ready {
        // 32 random bytes give a 64-character hex token. It is registered before spawning, ahead
        // of any line the pumps could log.
        val token = ByteArray(32).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }
        ring.addSecret(token)

        // Port 0 lets the OS pick a free port. The real address arrives in the ready line.
        val p = spawn(
            listOf("--bind", "127.0.0.1:0", "--allow-origin", "https://localhost"),
            mapOf("WAKU_DAEMON_TOKEN" to token),
        )

        var firstLine: String? = null
        var lastError: String? = null
        val gotFirst = CountDownLatch(1)

        val out = p.inputStream.bufferedReader().pump("stdout") { line ->
            if (gotFirst.count > 0) {
                firstLine = line
                gotFirst.countDown()
            }
        }
        val err = p.errorStream.bufferedReader().pump("stderr") { lastError = it }

        var ready: Ready? = null
        thread(isDaemon = true, name = "llai-daemon-wait") {
            var code = -1
            try {
                code = p.waitFor()
            } catch (_: InterruptedException) {
            }
            out.join(2000)
            err.join(2000)
            // Also releases start() when the process exits before printing anything. firstLine
            // then stays null and start() reports an early exit instead of waiting out the
            // timeout. The pumps are joined first, so lastError holds the final stderr line.
            gotFirst.countDown()
            // Only announce exits after the handshake; earlier ones are
            // reported by start() itself.
            val report = synchronized(this) {
                val wasCurrent = child === p
                if (wasCurrent) child = null
                // Exits are reported only for the current child, and only after the handshake
                // completed and stop() has not been called. Exits during the handshake or after
                // stop() are never passed to onExit.
                wasCurrent && !stopped && ready != null
            }
            if (report) onExit(code)
        }

        if (!gotFirst.await(READY_TIMEOUT_S, TimeUnit.SECONDS)) {
            throw IOException("daemon did not report its address within ${READY_TIMEOUT_S}s")
        }
        val line = firstLine ?: throw IOException(
            "daemon exited before it was ready" + (lastError?.let { ": $it" } ?: ""),
        )
        val json = try {
            JSONObject(line)
        } catch (e: Exception) {
            throw IOException("unexpected first daemon line: $line")
        }
        val r = Ready(
            address = json.getString("address"),
            protocolVersion = json.getInt("protocolVersion"),
            pid = json.getInt("pid"),
            token = token,
        )
        daemonPid = r.pid
        // pidOf() returns 0 when the reflective read fails. In that case the daemon's parent from
        // /proc stands in for the proot pid.
        if (prootPid == 0) prootPid = parentPid(r.pid)
        synchronized(this) {
            // stop() may have run during the handshake. The caller then gets an error rather than
            // a Ready for a process being torn down.
            if (stopped) throw IOException("stopped")
            ready = r
        }
        return r
    }

    /**
     * Stop the daemon. SIGTERM only when its parent is still the proot tracer;
     * otherwise SIGQUIT goes to proot, followed by a forced kill.
     */
    fun stop() {
        val p = synchronized(this) {
            stopped = true // nothing is spawned past here
            child
        } ?: return
        val dPid = daemonPid
        val pPid = prootPid
        // Only signal the daemon pid while its parent is still our proot, so a
        // reused pid is never hit. If it doesn't exit within the grace period,
        // fall back to stopping proot.
        val terminated = if (dPid > 0 && parentPid(dPid) == pPid) {
            signal(dPid, OsConstants.SIGTERM)
            // True only if the process exited within the grace period.
            p.waitFor(STOP_GRACE_S, TimeUnit.SECONDS)
        } else {
            false
        }
        if (!terminated) {
            if (pPid > 0) signal(pPid, OsConstants.SIGQUIT)
            if (!p.waitFor(2, TimeUnit.SECONDS)) p.destroyForcibly()
        }
        try {
            // Reaps the process after the forced kill. This wait has no timeout.
            p.waitFor()
        } catch (_: InterruptedException) {
        }
        log("[runtime] daemon stopped", "system")
    }

    private fun spawn(args: List<String>, extraEnv: Map<String, String>): Process {
        val prootArgs = buildList {
            // Kill every traced process on the tracer's exit, so the daemon
            // does not linger orphaned when proot dies.
            add("--kill-on-exit")
            addAll(listOf("--link2symlink", "--sysvipc", "-L"))
            addAll(listOf("-0", "-r", rootfs.absolutePath))
            addAll(listOf("-b", "/dev"))
            addAll(listOf("-b", "/proc"))
            addAll(listOf("-b", "/sys"))
            addAll(listOf("-b", "/proc/self/fd:/dev/fd"))
            addAll(listOf("-b", "/proc/self/fd/0:/dev/stdin"))
            addAll(listOf("-b", "/proc/self/fd/1:/dev/stdout"))
            addAll(listOf("-b", "/proc/self/fd/2:/dev/stderr"))
            addAll(listOf("-b", "/dev/urandom:/dev/random"))
            addAll(listOf("-b", "${home.absolutePath}:/root"))
            addAll(listOf("-b", "${tmp.absolutePath}:/tmp"))
            addAll(listOf("-w", "/root"))
            add(manifest.daemonPath)
            addAll(args)
        }
        val pb = ProcessBuilder(listOf("$libDir/libproot.so") + prootArgs)
            .directory(context.filesDir)
        pb.environment().apply {
            // Only the manifest's guest env, the loader settings and extraEnv reach proot.
            // extraEnv goes last, so it overrides any key with the same name.
            clear()
            putAll(manifest.guestEnv)
            put("PROOT_LOADER", "$libDir/libproot-loader.so")
            put("PROOT_TMP_DIR", tmp.absolutePath)
            put("LD_LIBRARY_PATH", libDir)
            putAll(extraEnv)
        }
        log("[runtime] launching ${manifest.daemonPath} ${args.joinToString(" ")}", "system")
        // The stopped check and start() share one lock with stop(). Either stop() sees this child
        // or this call throws, never neither.
        return synchronized(this) {
            // stop() may already have run; refuse to start a process nobody
            // would stop.
            if (stopped) throw IOException("stopped")
            pb.start().also {
                child = it
                prootPid = pidOf(it)
            }
        }
    }

    private fun pidOf(p: Process): Int = try {
        // Reads the private "pid" field by reflection. Any failure yields 0.
        val f = p.javaClass.getDeclaredField("pid")
        f.isAccessible = true
        f.getInt(p)
    } catch (_: Exception) {
        0
    }

    private fun BufferedReader.pump(stream: String, onLine: (String) -> Unit): Thread =
        thread(isDaemon = true, name = "llai-daemon-$stream") {
            try {
                useLines { lines -> lines.forEach { onLine(it); log(it, stream) } }
            } catch (_: IOException) {
            }
        }

    private fun signal(pid: Int, sig: Int) {
        try {
            Os.kill(pid, sig)
        } catch (_: Exception) {
        }
    }

    companion object {
        private const val CONFIGURE_TIMEOUT_S = 120L
        private const val READY_TIMEOUT_S = 120L
        private const val STOP_GRACE_S = 5L

        /** Read the parent pid from `/proc/<pid>/stat`; 0 on any error. */
        fun parentPid(pid: Int): Int = try {
            // The comm field in parentheses may itself contain spaces or ')', so fields are split
            // only after the last ')'. Then index 0 is the state and index 1 the ppid, e.g. "812
            // (a b) S 640 …" gives 640.
            File("/proc/$pid/stat")
                .readText()
                .substringAfterLast(')')
                .trim()
                .split(' ')[1]
                .toInt()
        } catch (_: Exception) {
            0
        }

        // Public resolvers appended after the network's own servers.
        private val FALLBACK_DNS = listOf("223.5.5.5", "119.29.29.29")
        private const val NAMESERVERS_MAX = 3 // stub resolvers: MAXNS

        /**
         * Rewrite `<rootfs>/etc/resolv.conf` from the active network's DNS
         * servers, with public fallbacks always appended. The file is written
         * to a temp file and renamed into place.
         */
        fun writeResolvConf(context: Context, rootfs: File) {
            val fromLinkProperties = try {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
                    as ConnectivityManager
                cm.getLinkProperties(cm.activeNetwork)?.dnsServers.orEmpty()
            } catch (_: Exception) {
                emptyList()
            }
            val servers = (pickDns(fromLinkProperties) + FALLBACK_DNS)
                .distinct()
                .take(NAMESERVERS_MAX)
            val etc = File(rootfs, "etc")
            etc.mkdirs()
            // Replace atomically so readers never see a partial file.
            val tmpFile = File(etc, ".resolv.conf.tmp")
            tmpFile.writeText(servers.joinToString("") { "nameserver $it\n" })
            // The temp file sits in the same directory, so the rename replaces resolv.conf in one
            // step.
            Os.rename(tmpFile.path, File(etc, "resolv.conf").path)
        }

        /**
         * Network-reported servers with link-local ones dropped, IPv4 before
         * IPv6 (order otherwise preserved), scope ids stripped, distinct, at
         * most two.
         */
        fun pickDns(addresses: List<InetAddress>): List<String> = addresses
            .filterNot { it.isLinkLocalAddress }
            .sortedBy { if (it is Inet4Address) 0 else 1 }
            .mapNotNull { it.hostAddress?.substringBefore('%') }
            .distinct()
            .take(2)
    }
}
