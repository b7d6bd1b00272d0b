/*
 * Exposes device functions to the Capacitor web UI as the "LlaiDevice" plugin: key/value storage
 * through SecureStore, importing picked files into guest directories, writing, sharing and
 * exporting guest files, QR scanning, and session notifications. Each file operation maps the
 * caller's guest path to a host file with GuestPaths. Picker-based methods start an activity for
 * result and finish in the @ActivityCallback named in that call. Import and save then copy on a
 * background thread and settle the call from there. A notification tap brings its session id back
 * through the launch intent to deliverOpenSession, which emits an "openSession" event and also
 * keeps the id until takeOpenSession collects it.
 */
package com.sellatia.agent.device

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.OpenableColumns
import android.provider.Settings
import android.text.format.DateUtils
import android.webkit.MimeTypeMap
import androidx.activity.result.ActivityResult
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.FileProvider
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import com.sellatia.agent.R
import java.io.File
import java.util.UUID

/**
 * [LlaiDevice]: the UI's handles on the device — secure storage, file import, export and sharing,
 * QR scanning and session notifications. Guest paths are mapped to host files through [GuestPaths].
 */
@CapacitorPlugin(name = "LlaiDevice")
class DevicePlugin : Plugin() {

    /**
     * Built on the first call to a secure* method, not when the plugin object is constructed.
     */
    private val secure by lazy { SecureStore(context) }

    /**
     * Holds the latest deep-linked session id that takeOpenSession has not yet collected. A second
     * id arriving before collection replaces the first.
     */
    @Volatile private var pendingSession: String? = null

    override fun load() {
        // Checks the intent that started the activity, so a notification tap that cold-started the
        // app is also delivered.
        deliverOpenSession(activity.intent)
    }

    override fun handleOnNewIntent(intent: Intent) {
        // A tap that reuses the running activity arrives here instead of through load.
        super.handleOnNewIntent(intent)
        deliverOpenSession(intent)
    }

    private fun deliverOpenSession(intent: Intent?) {
        // Intents without the extra return here with no effect.
        val sessionId = intent?.getStringExtra(EXTRA_SESSION_ID) ?: return
        // Removing the extra stops a later pass over the same intent object from delivering the
        // session a second time.
        intent.removeExtra(EXTRA_SESSION_ID)
        // The id is stored as well as emitted, so a UI that was not yet listening can still fetch
        // it with takeOpenSession.
        synchronized(this) { pendingSession = sessionId }
        notifyListeners("openSession", JSObject().put("sessionId", sessionId))
    }

    /** Hands over the deep-linked session, or null, and clears it so it is delivered only once. */
    @PluginMethod
    fun takeOpenSession(call: PluginCall) {
        // Read and cleared under one lock, so an id stored in between is not cleared unseen.
        val sessionId = synchronized(this) { pendingSession.also { pendingSession = null } }
        // A missing id is sent as JSON null, so the "sessionId" key is always present.
        call.resolve(JSObject().put("sessionId", sessionId ?: JSObject.NULL))
    }

    @PluginMethod
    fun secureSet(call: PluginCall) {
        val key = call.getString("key")
        val value = call.getString("value")
        // An empty value is accepted, but an empty or missing key is rejected before the store is
        // touched.
        if (key.isNullOrEmpty() || value == null) {
            call.reject("key and value are required")
            return
        }
        // guard turns any exception from the store into a rejection of this call.
        guard(call) {
            secure.set(key, value)
            call.resolve()
        }
    }

    @PluginMethod
    fun secureGet(call: PluginCall) {
        val key = call.getString("key")
        if (key.isNullOrEmpty()) {
            call.reject("key is required")
            return
        }
        guard(call) {
            // An unknown key resolves with value null rather than rejecting.
            call.resolve(JSObject().put("value", secure.get(key) ?: JSObject.NULL))
        }
    }

    @PluginMethod
    fun secureRemove(call: PluginCall) {
        val key = call.getString("key")
        if (key.isNullOrEmpty()) {
            call.reject("key is required")
            return
        }
        guard(call) {
            secure.remove(key)
            call.resolve()
        }
    }

    @PluginMethod
    fun importFiles(call: PluginCall) {
        guard(call) {
            // Fail fast: an invalid guest directory is rejected before the picker opens. The same
            // mapping runs again when the picked files are written.
            GuestPaths.toHost(context, call.getString("guestDir"))
            // With EXTRA_ALLOW_MULTIPLE, several picks come back in clipData and a single pick in
            // data; importResult handles both.
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
            // The call is saved and handed to importResult, which reads guestDir from it again.
            startActivityForResult(call, intent, "importResult")
        }
    }

    @PluginMethod
    fun scanQr(call: PluginCall) {
        val options = ScanOptions()
            .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            .setPrompt(call.getString("prompt") ?: "")
            .setBeepEnabled(false)
            .setOrientationLocked(false)
        startActivityForResult(call, ScanContract().createIntent(context, options), "scanResult")
    }

    @ActivityCallback
    private fun scanResult(call: PluginCall?, result: ActivityResult) {
        if (call == null) return
        // A cancelled scan leaves contents null, so the call resolves with text null instead of
        // rejecting.
        val scan = ScanIntentResult.parseActivityResult(result.resultCode, result.data)
        call.resolve(JSObject().put("text", scan.contents ?: JSObject.NULL))
    }

    @ActivityCallback
    private fun importResult(call: PluginCall?, result: ActivityResult) {
        if (call == null) return
        val data = result.data
        // A cancelled picker resolves with an empty files list, not a rejection.
        if (result.resultCode != Activity.RESULT_OK || data == null) {
            call.resolve(JSObject().put("files", JSArray()))
            return
        }
        // If neither clipData nor data is set, listOfNotNull yields an empty list and the call
        // resolves with no files.
        val uris = data.clipData?.let { clip -> (0 until clip.itemCount).map { clip.getItemAt(it).uri } }
            ?: listOfNotNull(data.data)
        // Copying runs off the UI thread; the call is resolved or rejected from this thread.
        Thread({
            try {
                val dir = GuestPaths.toHost(context, call.getString("guestDir"))
                // A failed check throws IllegalStateException, which the catch below turns into a
                // rejection.
                check(dir.isDirectory || dir.mkdirs()) { "cannot create ${call.getString("guestDir")}" }
                // The returned path is computed from the file actually created, not from the source name.
                val files = JSArray()
                for (uri in uris) {
                    // The display name may be null; createUnique receives it as is.
                    val target = GuestPaths.createUnique(dir, displayName(uri))
                    try {
                        copy(uri, target)
                    } catch (e: Exception) {
                        // Only the partly written target is removed; files copied earlier in this
                        // loop stay on disk while the whole call is rejected.
                        target.delete()
                        throw e
                    }
                    files.put(GuestPaths.toGuest(context, target))
                }
                call.resolve(JSObject().put("files", files))
            } catch (e: Exception) {
                call.reject(e.message ?: e.javaClass.simpleName, e)
            }
        }, "llai-import").start()
    }

    @PluginMethod
    fun writeText(call: PluginCall) {
        guard(call) {
            // Missing parent directories are created; the mkdirs result is ignored, so a failure
            // surfaces from writeText.
            val file = GuestPaths.toHost(context, call.getString("guestPath"))
            file.parentFile?.mkdirs()
            // A missing text writes an empty file, replacing any existing content.
            file.writeText(call.getString("text") ?: "")
            call.resolve()
        }
    }

    @PluginMethod
    fun shareFile(call: PluginCall) {
        guard(call) {
            val file = existingFile(call)
            // Share a staged copy under cache/share; stages older than a day are pruned first.
            val root = File(context.cacheDir, "share")
            // Stage directories last modified more than 24 hours before now are deleted; listFiles
            // returns null when the share root does not exist yet, which skips pruning.
            val cutoff = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS
            root.listFiles()?.filter { it.lastModified() < cutoff }?.forEach(File::deleteRecursively)
            // A fresh random directory per share keeps the original file name without colliding
            // with earlier stages.
            val stage = File(root, UUID.randomUUID().toString()).apply(File::mkdirs)
            file.copyTo(File(stage, file.name))
            // The content URI authority is built from the package name plus ".fileprovider".
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                File(stage, file.name),
            )
            val send = Intent(Intent.ACTION_SEND)
                .setType(mimeType(call, file))
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Set the ClipData explicitly so the read grant covers the shared URI.
            send.clipData = ClipData.newRawUri(file.name, uri)
            // The chooser intent carries the read grant as well. The call resolves once the
            // chooser starts, not when sharing finishes.
            activity.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            call.resolve()
        }
    }

    @PluginMethod
    fun saveFile(call: PluginCall) {
        guard(call) {
            val file = existingFile(call) // fail before showing the picker, not after the user chose
            val intent = Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mimeType(call, file))
                .putExtra(Intent.EXTRA_TITLE, file.name)
            // The call is handed to saveResult, which reads guestPath from it again.
            startActivityForResult(call, intent, "saveResult")
        }
    }

    /** A cancelled create-document picker resolves with `saved: false` rather than rejecting. */
    @ActivityCallback
    private fun saveResult(call: PluginCall?, result: ActivityResult) {
        if (call == null) return
        // The destination URI the user chose in the create-document picker.
        val dest = result.data?.data
        if (result.resultCode != Activity.RESULT_OK || dest == null) {
            call.resolve(JSObject().put("saved", false))
            return
        }
        Thread({
            try {
                // The source is checked again, since it may have changed while the picker was
                // open.
                val file = existingFile(call)
                // "wt": a reused destination must be truncated, not partially overwritten.
                (context.contentResolver.openOutputStream(dest, "wt")
                    ?: throw IllegalStateException("cannot open destination"))
                    .use { output -> file.inputStream().use { it.copyTo(output) } }
                call.resolve(JSObject().put("saved", true))
            } catch (e: Exception) {
                call.reject(e.message ?: e.javaClass.simpleName, e)
            }
        }, "llai-save").start()
    }

    @PluginMethod
    fun notify(call: PluginCall) {
        // The id is required because it keys the notification tag, its numeric id and the
        // PendingIntent request code.
        val id = call.getString("id")
        if (id.isNullOrEmpty()) {
            call.reject("id is required")
            return
        }
        guard(call) {
            // Creating a channel that already exists does not replace its importance, so calling
            // this on every notify is harmless.
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    context.getString(R.string.notification_channel_agent),
                    NotificationManager.IMPORTANCE_DEFAULT,
                ),
            )

            // Tapping reopens the launcher activity with the session id as an extra, which
            // deliverOpenSession picks up.
            val open = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(EXTRA_SESSION_ID, id)
            // The request code comes from the session id, so notifying the same session again
            // reuses it, and FLAG_UPDATE_CURRENT refreshes its extras.
            val pending = PendingIntent.getActivity(
                context,
                id.hashCode(),
                open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // Missing title or body become empty strings.
            val title = call.getString("title") ?: ""
            val body = call.getString("body") ?: ""
            // BigTextStyle shows the full body when expanded; auto-cancel removes the notification
            // when tapped.
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build()
            // Tag and id are both derived from the session id.
            manager.notify(TAG_PREFIX + id, id.hashCode(), notification)
            call.resolve()
        }
    }

    @PluginMethod
    fun batteryOptimization(call: PluginCall) {
        // Resolves with two flags: whether the app is exempt from battery optimization and whether
        // its notifications are enabled.
        val power = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        call.resolve(
            JSObject()
                .put("ignored", power.isIgnoringBatteryOptimizations(context.packageName))
                .put("notifications", NotificationManagerCompat.from(context).areNotificationsEnabled()),
        )
    }

    @PluginMethod
    fun openNotificationSettings(call: PluginCall) {
        guard(call) {
            // Opens this app's notification settings page; the call resolves without waiting for
            // the user.
            activity.startActivity(
                Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
            )
            call.resolve()
        }
    }

    @PluginMethod
    fun requestBatteryExemption(call: PluginCall) {
        guard(call) {
            try {
                // Asks directly for the exemption for this package.
                activity.startActivity(
                    Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:${context.packageName}"),
                    ),
                )
            } catch (e: ActivityNotFoundException) {
                // Without a handler for the direct request, the general battery-optimization list
                // is opened; if that also fails, guard rejects the call.
                activity.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            }
            call.resolve()
        }
    }

    /**
     * Runs the block and turns any exception into a rejection, using the message or, when it is
     * null, the exception's class name.
     */
    private fun guard(call: PluginCall, block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            call.reject(e.message ?: e.javaClass.simpleName, e)
        }
    }

    private fun existingFile(call: PluginCall): File {
        val file = GuestPaths.toHost(context, call.getString("guestPath"))
        // require throws IllegalArgumentException, which the caller's guard or thread catch turns
        // into a rejection.
        require(file.isFile) { "not a file: ${call.getString("guestPath")}" }
        return file
    }

    /**
     * A non-blank mimeType from the call wins; otherwise the lowercased extension is looked up, so
     * "report.PDF" gives "application/pdf", and an unknown extension falls back to
     * "application/octet-stream".
     */
    private fun mimeType(call: PluginCall, file: File): String =
        call.getString("mimeType")?.takeIf(String::isNotBlank)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
            ?: "application/octet-stream"

    /**
     * Prefers the provider's DISPLAY_NAME column and falls back to the URI's last path segment,
     * which may be null.
     */
    private fun displayName(uri: Uri): String? {
        context.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null,
        )?.use { c ->
            if (c.moveToFirst() && !c.isNull(0)) return c.getString(0)
        }
        return uri.lastPathSegment
    }

    private fun copy(uri: Uri, target: File) {
        // Throws only when the resolver returns no stream; the copy itself returns a byte count,
        // so a successful read never reaches the throw.
        context.contentResolver.openInputStream(uri)?.use { input ->
            target.outputStream().use { output -> input.copyTo(output) }
        } ?: throw IllegalStateException("cannot read $uri")
    }

    /**
     * Constants shared by notify and deliverOpenSession.
     */
    private companion object {
        /** Notification channel used for agent notifications. */
        const val CHANNEL_ID = "agent"

        /** Prefix of the notification tag; the session id follows it. */
        const val TAG_PREFIX = "llai-agent:"

        /** Set by the notification content intent; carries the session a tap should open. */
        private const val EXTRA_SESSION_ID = "com.sellatia.agent.SESSION_ID"
    }
}
