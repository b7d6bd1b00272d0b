/*
 * Bridges the web layer to the engine's skills and settings. Most methods take their arguments
 * from the call, find the engine directory as the host path of a guest config folder, and hand the
 * work to SkillInstaller or EngineFiles. The short methods run inside guard, which turns any
 * exception into a rejection carrying the message or class name. install downloads on its own
 * thread and passes open as the stream source, so the HTTP status and final scheme are checked
 * before any bytes are read.
 */
package com.sellatia.agent.device

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

// Installs skills into the engine's config directory and reads and writes its settings.
@CapacitorPlugin(name = "LlaiSkills")
class SkillsPlugin : Plugin() {
    private fun engine(): File = GuestPaths.toHost(context, "/root/.config/llai-agent")

    @PluginMethod
    fun states(call: PluginCall) = guard(call) {
        // Non-string entries and a missing array are dropped, so a call without slugs resolves
        // with an empty states object.
        val slugs = call.getArray("slugs")?.toList<Any>()?.filterIsInstance<String>().orEmpty()
        val engine = engine()
        val result = JSObject()
        for (slug in slugs) {
            // An invalid slug is left out of the result entirely, while a valid slug with no state
            // maps to null.
            if (!SkillInstaller.validSlug(slug)) continue
            result.put(slug, SkillInstaller.state(engine, slug) ?: JSObject.NULL)
        }
        call.resolve(JSObject().put("states", result))
    }

    @PluginMethod
    fun install(call: PluginCall) {
        val slug = call.getString("slug")
        val version = call.getString("version")
        val url = call.getString("url")
        val sha256 = call.getString("sha256")
        // A size that is missing or not positive counts as absent.
        val size = call.data.optLong("size", -1).takeIf { it > 0 }
        if (slug == null || version == null || url == null || sha256 == null || size == null) {
            return call.reject("slug, version, url, sha256 and size are required")
        }
        // getBoolean may give null; comparing with true makes null count as false.
        val replaceForeign = call.getBoolean("replace", false) == true
        // The call is resolved or rejected from this worker thread, after the plugin method has
        // already returned.
        thread(name = "llai-skill-install") {
            try {
                val engine = engine()
                // Without `replace`, a skill of the same name not installed by this app is left alone.
                if (!replaceForeign && SkillInstaller.state(engine, slug) == "foreign") {
                    // The FOREIGN code lets callers tell this case apart from download or install
                    // failures.
                    call.reject("a skill named $slug is already installed", "FOREIGN")
                    return@thread
                }
                SkillInstaller.install(engine, slug, version, url, sha256, size, replaceForeign, ::open)
                call.resolve()
            } catch (error: Exception) {
                call.reject(error.message ?: error::class.java.simpleName, error)
            }
        }
    }

    @PluginMethod
    fun readEngineSettings(call: PluginCall) = guard(call) {
        call.resolve(JSObject().put("text", EngineFiles.read(engine()) ?: JSObject.NULL))
    }

    @PluginMethod
    fun writeEngineSettings(call: PluginCall) {
        // A missing text rejects before guard runs, but an empty string is still written.
        val text = call.getString("text") ?: return call.reject("text is required")
        guard(call) {
            EngineFiles.write(engine(), text)
            call.resolve()
        }
    }

    // Whether a command is available inside the engine's rootfs.
    @PluginMethod
    fun commandExists(call: PluginCall) {
        val command = call.getString("command") ?: return call.reject("command is required")
        guard(call) {
            // Unlike the other methods, this one looks in the runtime rootfs, not the engine
            // config directory.
            val rootfs = File(context.filesDir, "runtime/rootfs")
            call.resolve(JSObject().put("exists", EngineFiles.commandExists(rootfs, GuestPaths.home(context), command)))
        }
    }

    // Redirects are followed, but the final URL must still be https.
    private fun open(url: String): InputStream {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = true
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        // Reading responseCode sends the request and follows any redirects before the checks
        // below.
        val code = connection.responseCode
        if (code !in 200..299) {
            connection.disconnect()
            throw IOException("the download failed with HTTP $code")
        }
        // connection.url is the address reached after any redirects.
        if (connection.url.protocol != "https") {
            connection.disconnect()
            throw IOException("the download left https")
        }
        return connection.inputStream
    }

    /**
     * guard resolves nothing on success, so block must resolve the call itself.
     */
    private inline fun guard(call: PluginCall, block: () -> Unit) {
        try {
            block()
        } catch (error: Exception) {
            call.reject(error.message ?: error::class.java.simpleName, error)
        }
    }
}
