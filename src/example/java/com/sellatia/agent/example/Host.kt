/*
 * The host side of the start example, shared with the tests. It boots MainActivity under Robolectric
 * with the stand-ins installed, hands plugin calls to Capacitor's message handler as the WebView's
 * script does, and collects every reply and event the app sends back. It also plays the parts that
 * Robolectric leaves to its caller: the services the app starts or stops, activity results, new
 * intents, notification taps, permission answers, the speech recognizer, configuration and network
 * changes, and the browser of the sign-in.
 */
package com.sellatia.agent.example

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ClipData
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.webkit.WebView
import com.getcapacitor.MessageHandler
import com.sellatia.agent.MainActivity
import com.sellatia.agent.stubs.AndroidKeyStoreStandIn
import com.sellatia.agent.stubs.ShadowNetworkWebView
import java.io.File
import java.net.Socket
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowWebView

class Host(private val print: (String) -> Unit = {}) {
    val app: Application = RuntimeEnvironment.getApplication()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val webView: WebView get() = activity.bridge.webView

    /** Every message the app sent to the page, replies and events, in order. */
    val messages = ArrayList<JSONObject>()
    /** Calls not answered yet, and listeners, by callback id: "Plugin.method" and "Plugin.event". */
    private val calls = HashMap<String, String>()
    private val listeners = HashMap<String, String>()
    private val services = HashMap<String, ServiceController<out Service>>()
    private val serviceRequests = ArrayDeque<Pair<Boolean, Intent>>()
    private var nextId = 0
    private var lastScript: String? = null
    /** The activity the app started last. */
    var lastStarted: Intent? = null
        private set
    private var network: Boolean? = null

    /** Installs the stand-ins, then starts the app as the launcher does, or with [intent]. */
    fun start(intent: Intent? = null): Host {
        AndroidKeyStoreStandIn.install()
        ShadowWebView.setCurrentWebViewPackage(
            PackageInfo().apply { packageName = "com.android.webview"; versionName = "130.0.6723.58" },
        )
        app.applicationInfo.nativeLibraryDir = File("stubs/proot").absolutePath
        // Robolectric's StatFs knows only registered volumes: this machine's figures for filesDir.
        val files = app.filesDir.apply { mkdirs() }
        ShadowStatFs.registerStats(files, (files.totalSpace / 4096).toInt(), (files.freeSpace / 4096).toInt(), (files.usableSpace / 4096).toInt())
        val recognizer = ComponentName("com.android.speech", "com.android.speech.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(recognizer)
        shadowOf(app.packageManager).addIntentFilterForService(recognizer, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        pump()
        return this
    }

    /** The user leaves the app and starts it again with [intent], as a share sheet or the launcher does. */
    fun relaunch(intent: Intent) {
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        pump()
    }

    /** Posts a call to the bridge as the page's script does; returns its callback id. */
    fun call(plugin: String, method: String, options: String = "{}"): String {
        val id = (++nextId).toString()
        if (method == "addListener") listeners[id] = "$plugin." + JSONObject(options).optString("eventName")
        else calls[id] = "$plugin.$method"
        val handler = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage(
            JSONObject().put("callbackId", id).put("pluginId", plugin).put("methodName", method)
                .put("options", JSONObject(options)).toString(),
        )
        return id
    }

    /** Pumps until the call is answered; its reply, or null after [timeoutMs]. */
    fun await(id: String, timeoutMs: Long = 60_000): JSONObject? {
        val end = System.currentTimeMillis() + timeoutMs
        while (id in calls && System.currentTimeMillis() < end) {
            pump()
            Thread.sleep(5)
        }
        pump()
        return messages.lastOrNull { it.getString("callbackId") == id }
    }

    /** Pumps until every call is answered, or [timeoutMs] passes. */
    fun awaitAll(timeoutMs: Long) {
        val end = System.currentTimeMillis() + timeoutMs
        calls.keys.toList().forEach { await(it, (end - System.currentTimeMillis()).coerceAtLeast(0)) }
    }

    /** Pumps for [ms]. */
    fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        do {
            pump()
            Thread.sleep(5)
        } while (System.currentTimeMillis() < end)
    }

    /** The data of each event the listener [listenerId] got. */
    fun events(listenerId: String): List<JSONObject> =
        messages.filter { it.getString("callbackId") == listenerId }.map { it.getJSONObject("data") }

    /** Runs the main looper's due tasks one at a time, reading each script the app evaluates. */
    fun pump() {
        val looper = shadowOf(Looper.getMainLooper())
        read()
        while (!looper.isIdle) {
            looper.runOneTask()
            read()
        }
        while (true) {
            val started = shadowOf(app).nextStartedActivity ?: break
            lastStarted = started
            print("started ${describe(started)}")
        }
        for ((starts, next) in listOf(true to { shadowOf(app).nextStartedService }, false to { shadowOf(app).nextStoppedService })) {
            while (true) {
                val intent = next() ?: break
                serviceRequests += starts to intent
                print("service ${if (starts) "start" else "stop"} requested: ${intent.component?.shortClassName} ${intent.action ?: ""}")
            }
        }
        val up = Shadow.extract<ShadowNetworkWebView>(webView).networkAvailable
        if (up != network) {
            network = up
            print("webview network ${if (up == true) "available" else "unavailable"}")
        }
    }

    private fun read() {
        val script = shadowOf(webView).lastEvaluatedJavascript
        if (script == null || script === lastScript) return
        lastScript = script
        if (!script.startsWith(FROM_NATIVE)) return print("script $script")
        val message = JSONObject(script.substring(FROM_NATIVE.length, script.length - 1))
        messages += message
        val id = message.getString("callbackId")
        val ok = message.getBoolean("success")
        val body = if (ok) message.opt("data") ?: "" else message.opt("error")
        listeners[id]?.let { return print("event $it $body") }
        print("reply $id ${calls.remove(id)} ${if (ok) "ok" else "error"} $body")
    }

    /** Runs the services that the app started, with their intents, and ends those it stopped. */
    fun runServices() {
        while (true) {
            val (starts, intent) = serviceRequests.removeFirstOrNull() ?: break
            val name = intent.component!!.className
            if (starts) {
                @Suppress("UNCHECKED_CAST")
                val service = services.getOrPut(name) {
                    Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
                }
                service.withIntent(intent).startCommand(0, services.size)
                print("service ran ${intent.component?.shortClassName} ${intent.action ?: ""}")
            } else if (services.remove(name)?.destroy() != null) {
                print("service destroyed ${intent.component?.shortClassName}")
            }
        }
        pump()
    }

    /** Delivers the result of the activity started last, as the picker or scanner does. */
    fun result(resultCode: Int, data: Intent?) {
        shadowOf(activity).receiveResult(lastStarted, resultCode, data)
        pump()
    }

    fun newIntent(intent: Intent) {
        controller.newIntent(intent)
        pump()
    }

    /** Taps the newest notification, or the newest one with an action or title of [label]. */
    fun tap(label: String?) {
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications +
            services.values.mapNotNull { shadowOf(it.get()).lastForegroundNotification }
        val pending = if (label == null) shown.last().contentIntent else shown.asReversed().firstNotNullOf { n ->
            n.actions?.firstOrNull { it.title.toString() == label }?.actionIntent
                ?: n.contentIntent.takeIf { n.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == label }
        }
        val intent = shadowOf(pending).savedIntent
        if (shadowOf(pending).isActivityIntent) newIntent(intent) else app.startService(intent)
        pump()
    }

    /** Answers the app's last permission request. */
    fun answerPermissions(granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        if (granted) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val answer = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Through the activity's result dispatch, as Android answers, so its one-request-at-a-time flag clears.
        val result = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) { answer })
        shadowOf(activity).receiveResult(app.packageManager.buildRequestPermissionsIntent(request.requestedPermissions), Activity.RESULT_OK, result)
        pump()
    }

    /** The recognizer the app started reports `partial`, `final` (text), `level` (dB) or `error` (code). */
    fun speech(kind: String, value: String) {
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        val results = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(value)) }
        when (kind) {
            "partial" -> recognizer.triggerOnPartialResults(results)
            "final" -> recognizer.triggerOnResults(results)
            "level" -> recognizer.triggerOnRmsChanged(value.toFloat())
            "error" -> recognizer.triggerOnError(value.toInt())
        }
        pump()
    }

    /** A configuration change: `fontScale` and `night` (true or false). */
    fun configure(change: JSONObject) {
        val config = Configuration(activity.resources.configuration)
        if (change.has("fontScale")) config.fontScale = change.getDouble("fontScale").toFloat()
        if (change.has("night")) {
            val night = if (change.getBoolean("night")) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
            config.uiMode = (config.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or night
        }
        controller.configurationChange(config)
        pump()
    }

    /** What the page's `window.LLaiDisplay.fontScale()` returns. */
    fun fontScale(): Float {
        val display = shadowOf(webView).getJavascriptInterface("LLaiDisplay")
        return display.javaClass.getMethod("fontScale").apply { isAccessible = true }.invoke(display) as Float
    }

    /** The device loses or regains its network. */
    fun network(up: Boolean) {
        val manager = app.getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(manager)
        val network = manager.activeNetwork ?: ShadowNetwork.newInstance(1)
        connectivity.setDefaultNetworkActive(up)
        for (callback in connectivity.networkCallbacks) {
            if (up) callback.onAvailable(network) else callback.onLost(network)
        }
        pump()
    }

    /**
     * The browser opens [url] on the loopback receiver and does what the relay page's script does:
     * with a fragment, it posts it to `/deliver` from the page's origin. Returns each status line.
     */
    fun browse(url: String): List<String> {
        val uri = URI(url)
        val statuses = mutableListOf(http(uri.port, "GET", uri.rawPath, ""))
        if ((uri.rawFragment ?: "").isNotEmpty()) statuses += http(uri.port, "POST", "/deliver", "#" + uri.rawFragment)
        statuses.forEach { print("browser $it") }
        return statuses
    }

    private fun http(port: Int, method: String, path: String, body: String): String = Socket("127.0.0.1", port).use { socket ->
        val bytes = body.toByteArray()
        socket.getOutputStream().write(
            ("$method $path HTTP/1.1\r\nHost: 127.0.0.1:$port\r\nOrigin: http://127.0.0.1:$port\r\n" +
                "Content-Length: ${bytes.size}\r\n\r\n").toByteArray() + bytes,
        )
        val reply = socket.getInputStream().readBytes().toString(Charsets.UTF_8)
        "$method $path -> ${reply.substringBefore("\r\n")} ${reply.substringAfter("\r\n\r\n").take(80)}"
    }

    companion object {
        private const val FROM_NATIVE = "window.Capacitor.fromNative("

        /**
         * An intent from JSON: `action`, `data`, `type`, `flags`, `clip` (URIs) and `extras`, whose
         * file: and content: strings become URIs and whose arrays become lists.
         */
        fun intent(spec: JSONObject): Intent {
            val intent = Intent(spec.optString("action").ifEmpty { null })
            val data = spec.optString("data").ifEmpty { null }?.let(Uri::parse)
            intent.setDataAndType(data, spec.optString("type").ifEmpty { null })
            intent.addFlags(spec.optInt("flags"))
            spec.optJSONArray("clip")?.let { uris ->
                val clip = ClipData.newRawUri("", Uri.parse(uris.getString(0)))
                for (i in 1 until uris.length()) clip.addItem(ClipData.Item(Uri.parse(uris.getString(i))))
                intent.clipData = clip
            }
            val extras = spec.optJSONObject("extras") ?: JSONObject()
            for (key in extras.keys()) {
                when (val value = extras.get(key)) {
                    is JSONArray -> {
                        val items = (0 until value.length()).map { value.getString(it) }
                        if (items.all(::isUri)) intent.putParcelableArrayListExtra(key, ArrayList(items.map(Uri::parse)))
                        else intent.putCharSequenceArrayListExtra(key, ArrayList<CharSequence>(items))
                    }
                    is String -> if (isUri(value)) intent.putExtra(key, Uri.parse(value)) else intent.putExtra(key, value)
                    is Boolean -> intent.putExtra(key, value)
                    is Number -> intent.putExtra(key, value.toInt())
                }
            }
            return intent
        }

        private fun isUri(text: String) = text.startsWith("file:/") || text.startsWith("content:/")

        fun describe(intent: Intent): String = buildString {
            append(intent.action ?: intent.component?.className)
            intent.data?.let { append(" $it") }
            intent.type?.let { append(" $it") }
            val extras = intent.extras ?: return@buildString
            for (key in extras.keySet().sorted()) {
                @Suppress("DEPRECATION")
                val value = extras.get(key)
                append(" $key=${if (value is Intent) "{${describe(value)}}" else if (value is Array<*>) value.contentToString() else value}")
            }
        }
    }
}
