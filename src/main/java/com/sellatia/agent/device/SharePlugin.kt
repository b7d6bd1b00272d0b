package com.sellatia.agent.device

import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File
import java.util.UUID
import kotlin.concurrent.thread

// Receives share-sheet intents and launcher shortcuts. Shared content is copied into a
// per-share inbox on a worker thread; the web layer is told through a `launch` event and
// collects the pending launch with `takeLaunch`.
@CapacitorPlugin(name = "LlaiShare")
class SharePlugin : Plugin() {
    // Lazy because the context is not available while the plugin is constructed.
    private val inbox: File by lazy { File(context.filesDir, "share-inbox") }
    /**
     * Written from the share worker thread and read by takeLaunch on the plugin's call thread.
     */
    @Volatile private var pending: JSObject? = null

    override fun load() {
        // Runs before the launch intent is received, so no share from this process is in the inbox
        // yet.
        ShareInbox.sweep(inbox, null)
        // Only the intent that started the activity arrives here; later ones come through
        // handleOnNewIntent.
        receive(activity.intent)
    }

    override fun handleOnNewIntent(intent: Intent) {
        super.handleOnNewIntent(intent)
        receive(intent)
    }

    private fun receive(intent: Intent?) {
        intent ?: return
        // A launch from recents replays the original intent; ignore it so it is not handled again.
        if ((intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return
        val action = intent.action

        // A null or unknown action finds no entry and falls through to the share check.
        SHORTCUTS[action]?.let { target ->
            consume(intent)
            offer(JSObject().put("kind", "shortcut").put("target", target))
            return
        }

        if (action != Intent.ACTION_SEND && action != Intent.ACTION_SEND_MULTIPLE) return

        // Every field is read before consume(), which removes the text and stream extras.
        val subject = intent.getStringExtra(Intent.EXTRA_SUBJECT)
        val texts = texts(intent)
        val streams = streams(intent)
        val mimeType = intent.type
        // Strip the share from the intent so it is not received twice.
        consume(intent)

        // This id names the inbox entry File(inbox, id) and is what finishShare later receives.
        val id = UUID.randomUUID().toString()
        thread(name = "llai-share") {
            // Only names, sizes and types are queried here; each stream is opened later through
            // the Source lambda.
            val sources = streams.map { source(it, mimeType) }
            val result = try {
                ShareInbox.receive(inbox, id, subject, texts, sources)
            } catch (cause: Exception) {
                // Keep the text and report every file as unreadable rather than dropping the share.
                ShareInbox.Result(
                    File(inbox, id),
                    ShareInbox.draftText(subject, texts).first,
                    false,
                    emptyList(),
                    sources.map { (it.name ?: "file") to ShareInbox.Skip.UNREADABLE },
                )
            }
            // With nothing to report, no event is sent and the current pending launch stays in
            // place.
            if (result.text.isEmpty() && result.items.isEmpty() && result.skipped.isEmpty()) return@thread
            val files = JSArray()
            for (item in result.items) files.put(
                JSObject()
                    .put("name", item.file.name)
                    .put("mime", item.mime)
                    .put("path", item.file.absolutePath)
                    .put("size", item.file.length())
            )
            val skipped = JSArray()
            for ((name, reason) in result.skipped) skipped.put(
                JSObject().put("name", name).put("reason", reason.name.lowercase())
            )
            offer(
                JSObject()
                    .put("kind", "share")
                    .put(
                        "share",
                        JSObject()
                            .put("id", id)
                            .put("text", result.text)
                            .put("textTruncated", result.textTruncated)
                            .put("files", files)
                            .put("skipped", skipped)
                    )
            )
        }
    }

    private fun consume(intent: Intent) {
        // With the action set to MAIN, the check against ACTION_SEND stops a second receive of the
        // same intent.
        intent.action = Intent.ACTION_MAIN
        intent.removeExtra(Intent.EXTRA_STREAM)
        intent.removeExtra(Intent.EXTRA_TEXT)
    }

    private fun offer(launch: JSObject) {
        // Swapped under one lock with takeLaunch, so no launch is lost and a collected share is
        // never released here.
        val previous = synchronized(this) { pending.also { pending = launch } }
        // A replaced share is never collected, so its inbox entry is released.
        previous?.getJSObject("share")?.getString("id")?.let {
            ShareInbox.finish(inbox, it, emptyList(), null)
        }
        // The event has an empty payload; listeners fetch the content with takeLaunch.
        notifyListeners("launch", JSObject())
    }

    // Hands the pending launch, if any, to the web layer exactly once.
    @PluginMethod
    fun takeLaunch(call: PluginCall) {
        val launch = synchronized(this) { pending.also { pending = null } }
        // A missing launch is sent as an explicit JSON null rather than an absent key.
        call.resolve(JSObject().put("launch", launch ?: JSObject.NULL))
    }

    @PluginMethod
    fun finishShare(call: PluginCall) {
        val id = call.getString("id")
        if (id.isNullOrEmpty()) return call.reject("id is required")
        // A missing names array becomes an empty list.
        val names = call.getArray("names", JSArray())?.toList<String>().orEmpty()
        val guestDir = call.getString("guestDir")
        thread(name = "llai-share-finish") {
            try {
                val moved = ShareInbox.finish(
                    inbox,
                    id,
                    names,
                    guestDir?.let { GuestPaths.toHost(context, it) },
                )
                // Host paths returned by finish are mapped back to guest paths for the web layer.
                call.resolve(JSObject().put("files", JSArray(moved.map { GuestPaths.toGuest(context, it) })))
            } catch (error: Exception) {
                call.reject(error.message ?: error::class.java.simpleName, error)
            }
        }
    }

    private fun texts(intent: Intent): List<String> {
        val list = intent.getCharSequenceArrayListExtra(Intent.EXTRA_TEXT)
        // The array form of EXTRA_TEXT takes precedence over the single value.
        return if (list != null) list.map(CharSequence::toString)
        else listOfNotNull(intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString())
    }

    private fun streams(intent: Intent): List<Uri> {
        val extra = if (intent.action == Intent.ACTION_SEND_MULTIPLE)
            intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty()
        else listOfNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        if (extra.isNotEmpty()) return extra
        // Some senders leave EXTRA_STREAM null and put the real items here.
        val clip = intent.clipData ?: return emptyList()
        // Clip items that carry only text have no uri and are dropped.
        return (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
    }

    private fun source(uri: Uri, intentType: String?): ShareInbox.Source {
        val resolver = context.contentResolver
        var name: String? = null
        var size: Long? = null
        var mime: String? = null
        try {
            // The projection order fixes the column indexes read below: 0 is the name and 1 is the
            // size.
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
                ?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        if (!cursor.isNull(0)) name = cursor.getString(0)
                        if (!cursor.isNull(1)) size = cursor.getLong(1)
                    }
                }
        } catch (_: Exception) {
        }
        try {
            mime = resolver.getType(uri)
        } catch (_: Exception) {
        }
        if (mime == null && intentType != null && !intentType.contains('*')) mime = intentType
        return ShareInbox.Source(name ?: uri.lastPathSegment, mime, size) { resolver.openInputStream(uri) }
    }

    private companion object {
        val SHORTCUTS = mapOf(
            "com.sellatia.agent.shortcut.NEW_TASK" to "newTask",
            "com.sellatia.agent.shortcut.CREATE_IMAGE" to "createImage",
            "com.sellatia.agent.shortcut.EMPLOYEES" to "bots",
        )
    }
}
