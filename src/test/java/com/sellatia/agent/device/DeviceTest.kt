/*
 * Tests the device plugin: secure storage, writing and importing guest files, sharing and saving
 * through intents, notifications, QR scanning, settings screens, and the mapping between guest
 * paths and host files. Host files live under the app's filesDir: the guest's /root is home/
 * there, /tmp is proot-tmp in the cache, and other guest paths fall under runtime/rootfs. Picker
 * methods follow one order: the call is made, the plugin thread is drained so the picker has been
 * launched, then host.result delivers the picker's answer and the pending call resolves.
 */
package com.sellatia.agent.device

import android.app.Activity
import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.sellatia.agent.drainPluginThread
import com.sellatia.agent.error
import com.sellatia.agent.ok
import com.sellatia.agent.startApp
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val host = startApp()
    private val files = host.app.filesDir

    /**
     * Creates the parent directories before writing, so any nested host path can be set up in one
     * call.
     */
    private fun hostFile(path: String, text: String) = File(files, path).apply { parentFile!!.mkdirs(); writeText(text) }

    /** Calls a method that opens a picker, then delivers the picker's result. */
    private fun picked(method: String, options: String, resultCode: Int, data: Intent?): JSONObject {
        val id = host.call("LlaiDevice", method, options)
        // The result is only delivered once the plugin thread has handled the call and started its
        // picker.
        host.drainPluginThread()
        host.result(resultCode, data)
        return host.await(id)!!.getJSONObject("data")
    }

    @Test
    fun secureStorageSetsGetsAndRemoves() {
        host.ok("LlaiDevice", "secureSet", """{"key":"token","value":"s3cret-value"}""")
        // An empty value is stored and read back as "", not as a missing key.
        host.ok("LlaiDevice", "secureSet", """{"key":"empty","value":""}""")
        assertEquals("s3cret-value", host.ok("LlaiDevice", "secureGet", """{"key":"token"}""").getString("value"))
        assertEquals("", host.ok("LlaiDevice", "secureGet", """{"key":"empty"}""").getString("value"))
        // No stored preference entry may contain the plaintext.
        assertFalse(host.app.getSharedPreferences("llai-secure", 0).all.values.any { "s3cret" in it.toString() })
        // An empty key is rejected.
        host.error("LlaiDevice", "secureSet", """{"key":"","value":"x"}""")
        host.ok("LlaiDevice", "secureRemove", """{"key":"token"}""")
        // After removal the reply's value is JSON null.
        assertTrue(host.ok("LlaiDevice", "secureGet", """{"key":"token"}""").isNull("value"))
    }

    @Test
    fun aValueCannotBeReadBackUnderAnotherKey() {
        SecureStore(host.app).set("a", "one")
        val prefs = host.app.getSharedPreferences("llai-secure", 0)
        // Copies the stored form of a's value under key b; reading it there must fail, so the
        // stored form is bound to its key.
        prefs.edit().putString("b", prefs.getString("a", null)).commit()
        assertThrows(Exception::class.java) { SecureStore(host.app).get("b") }
    }

    @Test
    fun writeTextWritesTheGuestFile() {
        host.ok("LlaiDevice", "writeText", """{"guestPath":"/root/notes/today.txt","text":"hello"}""")
        // The guest's /root maps to home/ under filesDir.
        assertEquals("hello", File(files, "home/notes/today.txt").readText())
    }

    @Test
    fun importFilesCopiesWhatThePickerGives() {
        val a = Uri.fromFile(hostFile("picked/a.txt", "one"))
        val b = Uri.fromFile(hostFile("picked/b.md", "two"))
        val options = """{"guestDir":"/root/in"}"""
        val one = picked("importFiles", options, Activity.RESULT_OK, Intent().setData(a)).getJSONArray("files")
        assertEquals("/root/in/a.txt", one.getString(0))
        // newRawUri makes a the first item; b is added as the second.
        val clip = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) }
        val two = picked("importFiles", options, Activity.RESULT_OK, Intent().apply { clipData = clip }).getJSONArray("files")
        // a.txt already exists from the first import, so the new copy gets -2 before its
        // extension; b.md has no clash.
        assertEquals(listOf("/root/in/a-2.txt", "/root/in/b.md"), listOf(two.getString(0), two.getString(1)))
        assertEquals("one", File(files, "home/in/a-2.txt").readText())
        // A cancelled picker gives an empty list, not an error.
        assertEquals(0, picked("importFiles", options, Activity.RESULT_CANCELED, null).getJSONArray("files").length())
    }

    @Test
    fun shareFileOffersAStagedCopyThroughTheFileProvider() {
        hostFile("home/report.txt", "text")
        host.ok("LlaiDevice", "shareFile", """{"guestPath":"/root/report.txt"}""")
        val chooser = host.lastStarted!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent, which carries the file as its stream extra.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The URI goes through the app's FileProvider under share/, and reading it gives the
        // staged copy's text.
        assertTrue(uri.toString(), uri.toString().startsWith("content://com.sellatia.agent.fileprovider/share/"))
        assertEquals("text", host.app.contentResolver.openInputStream(uri)!!.reader().use { it.readText() })
    }

    @Test
    fun saveFileWritesTheChosenDocument() {
        hostFile("home/out.txt", "bytes")
        val dest = File(host.app.cacheDir, "chosen.txt")
        val options = """{"guestPath":"/root/out.txt"}"""
        // The document chosen in the picker receives the guest file's bytes.
        assertTrue(picked("saveFile", options, Activity.RESULT_OK, Intent().setData(Uri.fromFile(dest))).getBoolean("saved"))
        assertEquals("bytes", dest.readText())
        assertFalse(picked("saveFile", options, Activity.RESULT_CANCELED, null).getBoolean("saved"))
        val before = host.lastStarted
        // A missing guest file is rejected before any picker starts: lastStarted is still the very
        // same intent object.
        host.error("LlaiDevice", "saveFile", """{"guestPath":"/root/missing.txt"}""")
        assertTrue(before === host.lastStarted)
    }

    @Test
    fun aTapOnASessionNotificationOpensThatSession() {
        val opened = host.call("LlaiDevice", "addListener", """{"eventName":"openSession"}""")
        host.ok("LlaiDevice", "notify", """{"id":"s1","title":"Session one","body":"done"}""")
        host.ok("LlaiDevice", "notify", """{"id":"s2","title":"Session two","body":"waiting"}""")
        // notify without an id is rejected.
        host.error("LlaiDevice", "notify", """{"title":"no id"}""")
        // Tapping the first notification sends one openSession event and keeps s1 for
        // takeOpenSession, which hands it out once and then gives null.
        host.tap("Session one")
        assertEquals(listOf("s1"), host.events(opened).map { it.getString("sessionId") })
        assertEquals("s1", host.ok("LlaiDevice", "takeOpenSession").getString("sessionId"))
        assertTrue(host.ok("LlaiDevice", "takeOpenSession").isNull("sessionId"))
    }

    @Test
    fun aSecondNotifyWithTheSameIdReplacesTheFirst() {
        host.ok("LlaiDevice", "notify", """{"id":"s1","title":"first"}""")
        host.ok("LlaiDevice", "notify", """{"id":"s1","title":"second"}""")
        val shown = shadowOf(host.app.getSystemService(NotificationManager::class.java)).allNotifications
        // The second notify under the same id leaves one notification, with the later title.
        assertEquals(listOf("second"), shown.map { it.extras.getString("android.title") })
    }

    @Test
    fun scanQrGivesTheScannedText() {
        // The scanner's answer comes back in the SCAN_RESULT extra.
        val scanned = Intent().putExtra("SCAN_RESULT", "https://qr.test/x")
        assertEquals("https://qr.test/x", picked("scanQr", "{}", Activity.RESULT_OK, scanned).getString("text"))
        assertTrue(picked("scanQr", "{}", Activity.RESULT_CANCELED, null).isNull("text"))
    }

    @Test
    fun batteryAndNotificationJobsOpenTheirSettings() {
        val state = host.ok("LlaiDevice", "batteryOptimization")
        // The app starts without a battery exemption.
        assertFalse(state.getBoolean("ignored"))
        assertTrue(state.has("notifications"))
        host.ok("LlaiDevice", "openNotificationSettings")
        // Notification settings are opened for this app's package.
        assertEquals("com.sellatia.agent", host.lastStarted!!.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        host.ok("LlaiDevice", "requestBatteryExemption")
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, host.lastStarted!!.action)
        assertEquals("package:com.sellatia.agent", host.lastStarted!!.dataString)
    }

    @Test
    fun guestPathsMapBothWaysAndRefuseTraversal() {
        val app = host.app
        // Each pair must map both ways, covering the three roots: /root, /tmp and the rootfs for
        // anything else.
        val pairs = mapOf(
            "/root/a/b" to File(files, "home/a/b"),
            "/tmp/x" to File(app.cacheDir, "proot-tmp/x"),
            "/etc/hosts" to File(files, "runtime/rootfs/etc/hosts"),
        )
        for ((guest, file) in pairs) {
            assertEquals(file, GuestPaths.toHost(app, guest))
            assertEquals(guest, GuestPaths.toGuest(app, file))
        }
        // null, a relative path and paths with .. are refused, even /root/../etc, which would name
        // a valid path once normalized.
        for (bad in listOf(null, "root/x", "/root/../etc", "/..")) {
            assertThrows(bad, IllegalArgumentException::class.java) { GuestPaths.toHost(app, bad) }
        }
        // share-inbox lies under filesDir but outside every mapped root, so it has no guest path.
        assertThrows(IllegalArgumentException::class.java) { GuestPaths.toGuest(app, File(files, "share-inbox/x")) }
        // Null, blank and .. names become file; a slash becomes an underscore.
        assertEquals(listOf("file", "file", "file", "a_b"), listOf(null, " ", "..", "a/b").map(GuestPaths::sanitizeName))
    }
}
