/*
 * Tests the share plugin's handling of incoming share and shortcut intents, and the ShareInbox
 * staging behind it. An intent sent to the running activity or given at relaunch is staged on a
 * worker thread, so tests poll takeLaunch until a launch appears. finishShare then moves the
 * chosen staged files into a guest directory and removes the share's staging folder. ShareInbox is
 * also called directly to check its count, size, total and text limits, and that finish stays
 * inside one share's staging directory.
 */
package com.sellatia.agent.device

import android.content.Intent
import android.content.res.XmlResourceParser
import android.net.Uri
import com.sellatia.agent.R
import com.sellatia.agent.ok
import com.sellatia.agent.startApp
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    private val host = startApp()
    private val files = host.app.filesDir
    /**
     * Both source files are written when the test object is built; b relies on a having created
     * picked/ first.
     */
    private val a = Uri.fromFile(File(files, "picked/a.txt").apply { parentFile!!.mkdirs(); writeText("one") })
    private val b = Uri.fromFile(File(files, "picked/b.md").apply { writeText("two") })

    /** The pending launch, once the share's worker thread has staged it. */
    private fun takeLaunch(): JSONObject {
        // Up to 200 polls 25 ms apart, about five seconds, before giving up.
        repeat(200) {
            val launch = host.ok("LlaiShare", "takeLaunch").optJSONObject("launch")
            if (launch != null) return launch
            host.idle(25)
        }
        throw AssertionError("no launch")
    }

    @Test
    fun aSharedTextAndFileArriveAsALaunchEvent() {
        val event = host.call("LlaiShare", "addListener", """{"eventName":"launch"}""")
        host.newIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look").putExtra(Intent.EXTRA_STREAM, a))
        val share = takeLaunch().getJSONObject("share")
        // The launch listener received exactly one event for this share.
        assertEquals(1, host.events(event).size)
        assertEquals("look", share.getString("text"))
        assertEquals("a.txt", share.getJSONArray("files").getJSONObject(0).getString("name"))
        // takeLaunch hands a launch out once; the next call gives null.
        assertTrue(host.ok("LlaiShare", "takeLaunch").isNull("launch"))
    }

    @Test
    fun sendMultipleAtLaunchThenFinishShareMovesTheChosenFiles() {
        val missing = Uri.fromFile(File(files, "picked/gone.bin"))
        // Here the share is the intent the activity is launched with, not one sent to an already
        // running activity.
        host.relaunch(Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(a, b, missing)))
        val share = takeLaunch().getJSONObject("share")
        // The URI of a file that was never written is skipped as unreadable, while a and b are
        // staged.
        assertEquals("gone.bin", share.getJSONArray("skipped").getJSONObject(0).getString("name"))
        assertEquals("unreadable", share.getJSONArray("skipped").getJSONObject(0).getString("reason"))
        val options = JSONObject().put("id", share.getString("id")).put("names", JSONArray(listOf("a.txt", "b.md"))).put("guestDir", "/root/shared")
        val moved = host.ok("LlaiShare", "finishShare", options.toString()).getJSONArray("files")
        assertEquals(listOf("/root/shared/a.txt", "/root/shared/b.md"), listOf(moved.getString(0), moved.getString(1)))
        assertEquals("two", File(files, "home/shared/b.md").readText())
        // Moving the chosen files also removes the share's staging directory under share-inbox.
        assertFalse(File(files, "share-inbox/" + share.getString("id")).exists())
    }

    @Test
    fun launcherShortcutsArriveAsALaunch() {
        host.newIntent(Intent("com.sellatia.agent.shortcut.CREATE_IMAGE"))
        // The shortcut action becomes a launch of kind shortcut, with CREATE_IMAGE given as
        // createImage.
        assertEquals("""{"kind":"shortcut","target":"createImage"}""", takeLaunch().toString())
        val actions = mutableListOf<String>()
        val xml = host.app.resources.getXml(R.xml.shortcuts)
        // Walks the shortcuts resource and collects the action of every intent tag, in document
        // order.
        while (xml.next() != XmlResourceParser.END_DOCUMENT) {
            if (xml.eventType == XmlResourceParser.START_TAG && xml.name == "intent") {
                actions += xml.getAttributeValue("http://schemas.android.com/apk/res/android", "action")
            }
        }
        assertEquals(listOf("NEW_TASK", "CREATE_IMAGE", "EMPLOYEES").map { "com.sellatia.agent.shortcut.$it" }, actions)
        // Exactly one activity of the app accepts several images at once.
        assertEquals(1, host.app.packageManager.queryIntentActivities(Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/png"), 0).size)
    }

    private fun source(name: String, size: Long?, bytes: Int = 1) =
        ShareInbox.Source(name, null, size) { ByteArray(bytes).inputStream() }

    @Test
    fun shareInboxKeepsToItsCountSizeTotalAndTextLimits() {
        val root = File(files, "inbox")
        // Eleven one-byte sources: the limit of ten keeps f1 to f10 and skips f11 as COUNT.
        val many = ShareInbox.receive(root, "many", null, emptyList(), (1..11).map { source("f$it", 1) })
        assertEquals(10, many.items.size)
        assertEquals(listOf("f11" to ShareInbox.Skip.COUNT), many.skipped)
        val sized = ShareInbox.receive(
            root, "sized", null, emptyList(),
            listOf(source("big", 11), source("ok", 6, 6), source("over", 5), source("liar", null, 11)),
            maxFile = 10, maxTotal = 10,
        )
        assertEquals(listOf("ok"), sized.items.map { it.file.name })
        assertEquals(listOf(ShareInbox.Skip.SIZE, ShareInbox.Skip.TOTAL, ShareInbox.Skip.TOTAL), sized.skipped.map { it.second })
        // Text one char over MAX_TEXT_CHARS is cut to the limit, and the second value, true, marks
        // the cut.
        assertEquals("x".repeat(ShareInbox.MAX_TEXT_CHARS) to true, ShareInbox.draftText(null, listOf("x".repeat(ShareInbox.MAX_TEXT_CHARS + 1))))
        // "Hi" is already in the trimmed text, so the result is just "Hi there", not cut.
        assertEquals("Hi there" to false, ShareInbox.draftText("Hi", listOf(" Hi there ")))
    }

    @Test
    fun finishRefusesNamesOutsideTheStagingDirectory() {
        val root = File(files, "inbox")
        ShareInbox.receive(root, "s1", null, emptyList(), listOf(source("a.txt", 1)))
        val secret = File(root, "s2/secret").apply { parentFile!!.mkdirs(); writeText("x") }
        val target = File(files, "out")
        // ../s2/secret would reach another share's folder, so it is left out and only a.txt is
        // moved.
        assertEquals(listOf(File(target, "a.txt")), ShareInbox.finish(root, "s1", listOf("../s2/secret", "a.txt"), target))
        assertTrue(secret.exists())
        // A share id that climbs with .. is refused too, giving an empty list.
        assertEquals(emptyList<File>(), ShareInbox.finish(root, "../s2", listOf("secret"), target))
    }
}
