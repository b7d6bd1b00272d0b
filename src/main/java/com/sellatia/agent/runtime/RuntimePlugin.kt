/*
 * Exposes runtime operations to the web layer as the Capacitor plugin "LlaiRuntime". Each plugin
 * method checks or defaults its arguments, then calls the controller. Asynchronous operations
 * finish through a callback that takes a nullable error string. The plugin also registers as a
 * controller listener, so status, progress and log callbacks reach JavaScript as "status",
 * "progress" and "log" events.
 */
package com.sellatia.agent.runtime

import android.os.Build
import android.os.StatFs
import android.webkit.WebView
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.IOException

/**
 * Capacitor bridge to the runtime. Forwards to [RuntimeController]; all state lives there.
 */
@CapacitorPlugin(name = "LlaiRuntime")
class RuntimePlugin : Plugin(), RuntimeController.Listener {

    /**
     * The controller is initialised with the plugin context before this plugin registers as a
     * listener, so it is set up before any event or method call reaches it.
     */
    override fun load() {
        RuntimeController.init(context)
        RuntimeController.addListener(this)
    }

    /**
     * Unregistering stops the controller from notifying a plugin that has been destroyed.
     */
    override fun handleOnDestroy() { RuntimeController.removeListener(this) }

    override fun onStatus(status: RuntimeStatus) { notifyListeners("status", status.toJS()) }
    /**
     * Passes done and total through unchanged, so their units are whatever the controller reports.
     */
    override fun onProgress(done: Long, total: Long) {
        notifyListeners("progress", JSObject().put("done", done).put("total", total))
    }
    override fun onLog(line: String, stream: String) {
        notifyListeners("log", JSObject().put("line", line).put("stream", stream))
    }

    @PluginMethod
    fun getStatus(call: PluginCall) {
        call.resolve(RuntimeController.status.toJS())
    }

    @PluginMethod
    fun install(call: PluginCall) {
        // The call stays pending until the controller invokes the callback.
        RuntimeController.install { err -> settle(call, err) }
    }

    @PluginMethod
    @Throws(IOException::class)
    fun checkStorage(call: PluginCall) {
        val s = RuntimeController.storage()
        // A null result from storage() is treated as missing assets and rejects rather than
        // resolving.
        if (s == null) { call.reject("runtime assets missing"); return }
        call.resolve(JSObject().put("needed", s.needed).put("available", s.available))
    }

    @PluginMethod
    fun start(call: PluginCall) {
        val gatewayUrl = call.getString("gatewayUrl")
        val apiKey = call.getString("apiKey")
        // Both values must be present and non-blank. modelCapabilities is optional and may be
        // passed on as null.
        if (gatewayUrl.isNullOrBlank() || apiKey.isNullOrBlank()) {
            call.reject("gatewayUrl and apiKey are required")
            return
        }
        RuntimeController.start(gatewayUrl, apiKey, call.getString("modelCapabilities")) { err ->
            settle(call, err)
        }
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        RuntimeController.stop { err -> settle(call, err) }
    }

    @PluginMethod
    fun getLogs(call: PluginCall) {
        val arr = JSArray()
        // When "lines" is absent, 200 lines are requested.
        for (line in RuntimeController.logs(call.getInt("lines") ?: 200)) arr.put(line)
        call.resolve(JSObject().put("lines", arr))
    }

    @PluginMethod
    fun deviceInfo(call: PluginCall) {
        val abis = JSArray()
        for (a in Build.SUPPORTED_ABIS) abis.put(a)
        // Any Throwable during the lookup yields null, and the webView key is then left out.
        val webView = try { WebView.getCurrentWebViewPackage() } catch (_: Throwable) { null }
        // freeBytes reports the free space of the filesystem that holds the app's files directory.
        val stat = StatFs(context.filesDir.path)
        val obj = JSObject()
            .put("androidVersion", Build.VERSION.RELEASE)
            .put("sdk", Build.VERSION.SDK_INT)
            .put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("abis", abis)
            .put("freeBytes", stat.availableBytes)
        if (webView != null) obj.put("webView", "${webView.packageName} ${webView.versionName}")
        call.resolve(obj)
    }

    @PluginMethod
    fun reset(call: PluginCall) {
        // When omitted, keepHome defaults to true and deleteProjects to false.
        RuntimeController.reset(
            keepHome = call.getBoolean("keepHome") ?: true,
            deleteProjects = call.getBoolean("deleteProjects") ?: false,
        ) { err -> settle(call, err) }
    }

    /**
     * A null error resolves with no data, and any other value rejects with that text.
     */
    private fun settle(call: PluginCall, err: String?) {
        if (err == null) call.resolve() else call.reject(err)
    }

    /**
     * Null optional fields are left out of the object instead of being sent as null.
     */
    private fun RuntimeStatus.toJS(): JSObject {
        val o = JSObject().put("phase", phase).put("bundledVersion", bundledVersion)
        installedVersion?.let { o.put("installedVersion", it) }
        address?.let { o.put("address", it) }
        token?.let { o.put("token", it) }
        protocolVersion?.let { o.put("protocolVersion", it) }
        error?.let { o.put("error", it) }
        return o
    }
}
