/*
 * Tests the account plugin's loopback sign-in and the voice plugin's speech sessions through the
 * bridge. Sign-in tests open a local receiver with startLoopback, then drive it with browser
 * requests, a cancel or a timeout while an awaitCallback call is pending. One test talks to
 * LoopbackReceiver directly over a socket. Voice tests register their listeners first and start a
 * session. They answer the permission request once the plugin thread has run the start, then feed
 * recognizer callbacks through host.speech and check the events each listener received.
 */
package com.sellatia.agent.account

import android.speech.SpeechRecognizer
import com.sellatia.agent.drainPluginThread
import com.sellatia.agent.error
import com.sellatia.agent.ok
import com.sellatia.agent.startApp
import java.net.Socket
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountVoiceTest {
    private val host = startApp()

    @Test
    fun theBrowserSignInDeliversTheFragment() {
        // The state given here is the one the redirect fragment must carry; redirectUri is the
        // receiver's address the browser is sent back to.
        val redirect = host.ok("LlaiAccount", "startLoopback", """{"state":"st-1","text":{"done":"Signed in"}}""").getString("redirectUri")
        host.ok("LlaiAccount", "openBrowser", """{"url":"https://accounts.test/sign-in"}""")
        assertEquals("https://accounts.test/sign-in", host.lastStarted!!.dataString)
        // The call is left pending so that the two browse requests below reach the receiver while
        // awaitCallback is waiting.
        val wait = host.call("LlaiAccount", "awaitCallback")
        // A fragment with another state is answered 400 and does not resolve the wait; only the
        // matching one below gets 200 and ends it.
        assertTrue(host.browse("$redirect#state=wrong&access_token=t")[1].contains("400 Bad Request"))
        assertTrue(host.browse("$redirect#state=st-1&access_token=t")[1].contains("200 OK"))
        // The delivered fragment keeps its leading '#'.
        assertEquals("#state=st-1&access_token=t", host.await(wait)!!.getJSONObject("data").getString("fragment"))
    }

    @Test
    fun cancelEndsTheWait() {
        host.ok("LlaiAccount", "startLoopback", """{"state":"st-1"}""")
        val wait = host.call("LlaiAccount", "awaitCallback")
        host.ok("LlaiAccount", "cancelLoopback")
        assertEquals("cancelled", host.await(wait)!!.getJSONObject("error").getString("code"))
    }

    @Test
    fun theTimeoutEndsTheWait() {
        // A timeoutMs of 1 lets the wait expire almost at once, so awaitCallback can go through
        // host.error instead of a pending call.
        host.ok("LlaiAccount", "startLoopback", """{"state":"st-1","timeoutMs":1}""")
        assertEquals("timeout", host.error("LlaiAccount", "awaitCallback").getString("code"))
    }

    @Test
    fun signInNeedsAStateAndAnHttpUrl() {
        // Empty options carry no state, so startLoopback rejects.
        host.error("LlaiAccount", "startLoopback", "{}")
        host.error("LlaiAccount", "openBrowser", """{"url":"javascript:alert(1)"}""")
    }

    @Test
    fun stateOfReadsOneDecodedState() {
        // The value is percent-decoded; a missing state, a repeated one or a key without a value
        // gives null.
        assertEquals("a b", LoopbackReceiver.stateOf("#x=1&state=a%20b"))
        for (fragment in listOf("#x=1", "#state=a&state=b", "#state")) assertNull(fragment, LoopbackReceiver.stateOf(fragment))
    }

    @Test
    fun deliveryFromAnotherOriginIsForbidden() {
        val receiver = LoopbackReceiver("s", "{}")
        // await blocks until its deadline, so it runs on its own thread while the socket request
        // is made; cancel below ends it.
        thread { receiver.await(System.currentTimeMillis() + 10_000) }
        val reply = Socket("127.0.0.1", receiver.port).use {
            // The body carries the receiver's own state, so the 403 is not a state mismatch but
            // the refusal of the foreign Origin header.
            it.getOutputStream().write("POST /deliver HTTP/1.1\r\nOrigin: http://evil.test\r\nContent-Length: 7\r\n\r\nstate=s".toByteArray())
            it.getInputStream().bufferedReader().readLine()
        }
        receiver.cancel()
        assertEquals("HTTP/1.1 403 Forbidden", reply)
    }

    /**
     * Each event name maps to the call id of its addListener call, whose events host.events reads
     * later.
     */
    private fun listen(vararg events: String) = events.associateWith { host.call("LlaiVoice", "addListener", """{"eventName":"$it"}""") }

    private fun startListening(grant: Boolean = true): String {
        val start = host.call("LlaiVoice", "start", """{"language":"en-US"}""")
        // The permission request only exists once the plugin thread has handled start, so the
        // thread is drained before answering.
        host.drainPluginThread()
        host.answerPermissions(grant)
        return start
    }

    @Test
    fun speechArrivesAsPartialLevelAndFinalEvents() {
        val events = listen("partial", "level", "final")
        assertTrue(host.ok("LlaiVoice", "available").getBoolean("available"))
        assertTrue(host.await(startListening())!!.getBoolean("success"))
        // A raw level of 4 reaches the level listener as 0.5.
        host.speech("level", "4")
        host.speech("partial", "hello")
        host.speech("final", "hello world")
        assertEquals(0.5, host.events(events.getValue("level")).single().getDouble("level"), 0.001)
        assertEquals("hello", host.events(events.getValue("partial")).single().getString("text"))
        assertEquals("hello world", host.events(events.getValue("final")).single().getString("text"))
    }

    @Test
    fun stopWithoutASessionSendsStopped() {
        val errors = listen("error").getValue("error")
        // With no session running, stop still sends one error event with code stopped.
        host.ok("LlaiVoice", "stop")
        assertEquals("stopped", host.events(errors).single().getString("code"))
    }

    @Test
    fun aDeniedPermissionRejects() {
        assertEquals("permission", host.await(startListening(grant = false))!!.getJSONObject("error").getString("code"))
    }

    @Test
    fun recognizerErrorsArriveAsReadableCodes() {
        val errors = listen("error").getValue("error")
        host.await(startListening())
        // 99 is outside the mapped recognizer codes, so it arrives as other.
        val codes = listOf(SpeechRecognizer.ERROR_NETWORK_TIMEOUT, SpeechRecognizer.ERROR_RECOGNIZER_BUSY, SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED, SpeechRecognizer.ERROR_NO_MATCH, 99)
        for (code in codes) {
            // A fresh start precedes every error so that each code arrives within a running
            // session.
            host.ok("LlaiVoice", "start")
            host.speech("error", code.toString())
        }
        assertEquals(listOf("network", "busy", "language", "noMatch", "other"), host.events(errors).map { it.getString("code") })
    }

    @Test
    fun eachSessionEndsInOneResult() {
        val events = listen("final", "error")
        host.await(startListening())
        host.speech("final", "first")
        // After the first final result the session has ended, so the second final and the client
        // error reach no listener.
        host.speech("final", "second")
        host.speech("error", SpeechRecognizer.ERROR_CLIENT.toString())
        assertEquals(listOf("first"), host.events(events.getValue("final")).map { it.getString("text") })
        assertEquals(0, host.events(events.getValue("error")).size)
    }
}
