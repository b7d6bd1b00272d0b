/*
 * Coordinates install, start, stop and reset of the daemon under one lock on this object, and
 * sends each status change and each redacted log line to registered listeners. init must run
 * first: it loads the manifest and builds the installer, or it sets an error status that later
 * calls return. start() only records credentials and starts DaemonService, whose thread calls
 * launch() to create and start the DaemonProcess. The process field marks the live daemon, so the
 * stop, exit and failed-start paths compare against it and only one of them cleans up, while start
 * callbacks wait until launch or stop resolves them.
 */
package com.sellatia.agent.runtime

import android.content.Context
import android.content.Intent
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * App-scoped runtime lifecycle coordinator. Owns the [RuntimeInstaller],
 * the daemon process, and the (redacted) log ring.
 */
object RuntimeController {
    interface Listener {
        fun onStatus(status: RuntimeStatus)
        fun onLog(line: String, stream: String)
        fun onProgress(done: Long, total: Long)
    }

    /**
     * Copy-on-write lets worker threads iterate over listeners while other threads add or remove
     * them.
     */
    private val listeners = CopyOnWriteArrayList<Listener>()
    private val ring = LogRing(2000)

    @Volatile
    var status: RuntimeStatus = RuntimeStatus("notInstalled", "")
        private set

    private lateinit var app: Context
    private var manifest: RuntimeManifest? = null
    private var installer: RuntimeInstaller? = null
    private var process: DaemonProcess? = null
    private var manifestError: String? = null

    // Credentials for the next launch(), handed over from start() to the
    // thread started by DaemonService.
    private var pending: Credentials? = null
    /**
     * Callbacks of start() calls still waiting for readiness or failure; finishStart drains them.
     */
    private val startWaiters = ArrayList<(String?) -> Unit>()

    @Synchronized
    fun init(context: Context) {
        // Later calls, one per service start, keep the first context and manifest.
        if (::app.isInitialized) return
        app = context.applicationContext
        try {
            val m = RuntimeManifest.load(app)
            manifest = m
            installer = RuntimeInstaller(app, m)
            status = idleStatus()
        } catch (t: Exception) {
            // Installer and manifest stay null, and install, start and reset return this message
            // as their error.
            manifestError = "runtime assets missing or unreadable: ${t.message}"
            status = RuntimeStatus("error", "", error = manifestError)
        }
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    fun logs(lines: Int): List<String> = ring.tail(lines)

    // Lines are redacted through the ring before listeners see them.
    fun log(line: String, stream: String) {
        val clean = ring.add(line)
        for (listener in listeners) {
            listener.onLog(clean, stream)
        }
    }

    /**
     * Every caller holds this object's lock, so status changes and listener notifications happen
     * in one order.
     */
    private fun setStatus(next: RuntimeStatus) {
        status = next
        for (listener in listeners) {
            listener.onStatus(next)
        }
    }

    private fun idleStatus(error: String? = null): RuntimeStatus {
        // Requires a successful init, because both !! operators throw otherwise. A null error with
        // a current install gives installed.
        val i = installer!!
        val phase = when {
            error != null -> "error"
            i.isCurrent() -> "installed"
            else -> "notInstalled"
        }
        return RuntimeStatus(
            phase = phase,
            bundledVersion = manifest!!.runtimeVersion,
            installedVersion = i.installedVersion(),
            error = error,
        )
    }

    // --- install / reset ---

    fun install(done: (String?) -> Unit) {
        // Snapshot the installer under the lock for the worker thread.
        val i: RuntimeInstaller
        synchronized(this) {
            // return done(...) calls the callback and leaves install, so these early results
            // arrive on the caller's thread.
            i = installer ?: return done(manifestError)
            if (status.phase in BUSY_PHASES) return done("runtime is ${status.phase}")
            if (i.isCurrent()) {
                setStatus(idleStatus())
                return done(null)
            }
            // Setting this phase under the lock makes a concurrent install, start or reset see a
            // busy phase.
            setStatus(status.copy(phase = "installing"))
        }
        thread(name = "llai-runtime-install") {
            var error: String? = null
            try {
                // Progress goes straight to listeners from the worker thread, without the lock.
                i.install { d, t ->
                    for (listener in listeners) listener.onProgress(d, t)
                }
            } catch (e: Exception) {
                log("[runtime] install failed: $e", "system")
                error = e.message ?: e.toString()
            }
            synchronized(this) { setStatus(idleStatus(error)) }
            done(error)
        }
    }

    @Throws(IOException::class)
    fun storage(): StorageCheck? = installer?.storage()

    // --- process lifecycle ---

    fun start(gatewayUrl: String, apiKey: String, modelCapabilities: String?, done: (String?) -> Unit) {
        synchronized(this) {
            val i = installer ?: return done(manifestError)
            // A running daemon counts as success; only the installed or error phases may start a
            // new one.
            when (status.phase) {
                "running" -> return done(null)
                "installed", "error" -> {}
                else -> return done("runtime is ${status.phase}")
            }
            if (!i.isCurrent()) return done("runtime is not installed")
            pending = Credentials(gatewayUrl, apiKey, modelCapabilities)
            startWaiters.add(done)
            // While the phase is starting, further start calls are refused, so pending holds just
            // one set of credentials.
            setStatus(idleStatus().copy(phase = "starting"))
        }
        // The foreground service calls back into launch().
        app.startForegroundService(Intent(app, DaemonService::class.java))
    }

    internal fun launch() {
        val creds: Credentials
        val p: DaemonProcess
        synchronized(this) {
            creds = pending ?: return // stopped before the service ran
            pending = null
            p = DaemonProcess(
                app, manifest!!, installer!!.rootfs, ring,
            ) { line, stream -> log(line, stream) }
            // process is set before the blocking start, so a stop that arrives meanwhile takes
            // this process and stops it.
            process = p
        }
        try {
            p.configure(creds.gatewayUrl, creds.apiKey, creds.modelCapabilities)
            // The exit callback is bound to p, so onExit can tell the current daemon's exit from
            // one already stopped.
            val ready = p.start { code -> onExit(p, code) }
            synchronized(this) {
                // If a stop or exit changed process while start was blocking, this call leaves the
                // status as they set it.
                if (process === p) {
                    setStatus(
                        idleStatus().copy(
                            phase = "running",
                            address = ready.address,
                            token = ready.token,
                            protocolVersion = ready.protocolVersion,
                        ),
                    )
                }
            }
            // Waiters get null only when this launch reached running; otherwise they get
            // "stopped".
            finishStart(if (status.phase == "running") null else "stopped")
        } catch (e: Exception) {
            // A stop or exit that already replaced the process owns the cleanup.
            val current = synchronized(this) { process === p }
            if (!current) return
            p.stop()
            val error = e.message ?: e.toString()
            log("[runtime] start failed: $error", "system")
            synchronized(this) {
                process = null
                setStatus(idleStatus(error))
            }
            finishStart(error)
            // No daemon is running, so the foreground service is ended.
            stopService()
        }
    }

    /**
     * Waiters are copied and cleared under the lock and then called outside it, so each runs only
     * once even when both launch and stop finish.
     */
    private fun finishStart(error: String?) {
        val waiters: List<(String?) -> Unit>
        synchronized(this) {
            waiters = startWaiters.toList()
            startWaiters.clear()
        }
        for (waiter in waiters) waiter(error)
    }

    private fun onExit(p: DaemonProcess, code: Int) {
        synchronized(this) {
            if (process !== p) return // expected stop
            process = null
            log("[runtime] daemon exited with code $code", "system")
            // For example, exit code 1 gives the error "engine exited unexpectedly (code 1)".
            setStatus(idleStatus("engine exited unexpectedly (code $code)"))
        }
        stopService()
    }

    fun stop(done: (String?) -> Unit) {
        val p: DaemonProcess?
        synchronized(this) {
            // Any other phase, including installing, completes at once with no error.
            if (status.phase != "starting" &&
                status.phase != "running"
            ) {
                return done(null)
            }
            // Clearing pending makes a launch() that has not yet run return without starting
            // anything.
            pending = null
            p = process
            // Clearing process before stopping makes onExit and a failing launch treat the exit as
            // expected.
            process = null
            setStatus(status.copy(phase = "stopping", address = null, token = null, protocolVersion = null))
        }
        thread(name = "llai-runtime-stop") {
            // p is null when the stop comes before launch created the process.
            p?.stop()
            synchronized(this) { setStatus(idleStatus()) }
            stopService()
            finishStart("stopped") // resolves any start() still awaiting readiness
            done(null)
        }
    }

    fun reset(keepHome: Boolean, deleteProjects: Boolean, done: (String?) -> Unit) {
        // stop always reports null, so reset then goes on to its own busy-phase check.
        stop { stopError ->
            if (stopError != null) return@stop done(stopError)
            val i: RuntimeInstaller
            synchronized(this) {
                i = installer ?: return@stop done(manifestError)
                if (status.phase in BUSY_PHASES) return@stop done("runtime is ${status.phase}")
                // The stopping phase keeps other operations refused until the reset finishes.
                setStatus(status.copy(phase = "stopping"))
            }
            thread(name = "llai-runtime-reset") {
                log("[runtime] reset (keepHome=$keepHome, deleteProjects=$deleteProjects)", "system")
                val error = runCatching { i.reset(keepHome, deleteProjects) }
                    .exceptionOrNull()
                    ?.let { it.message ?: it.toString() }
                synchronized(this) { setStatus(idleStatus(error)) }
                done(error)
            }
        }
    }

    private fun stopService() {
        app.stopService(Intent(app, DaemonService::class.java))
    }

    private class Credentials(
        val gatewayUrl: String,
        val apiKey: String,
        val modelCapabilities: String?,
    )

    /**
     * Install and reset refuse to run in these phases; start uses its own phase check.
     */
    private val BUSY_PHASES = setOf(
        "installing",
        "starting",
        "running",
        "stopping",
    )
}
