/*
 * The start example: boots the app under Robolectric and plays its web UI from standard input, one
 * plugin call a line (`LlaiDevice secureSet {"key":"k","value":"v"}`, events after
 * `<plugin> addListener {"eventName":"..."}`), printing every reply and event as one line. Lines that
 * begin with `!` play the host's parts (README lists them). Run by `main`, which hands the session to
 * Robolectric's runner.
 */
package com.sellatia.agent.example

import android.app.Activity
import com.sellatia.agent.stubs.HttpsFileServer
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartExample {
    private lateinit var host: Host
    private val servers = HashMap<String, HttpsFileServer>()

    @Test
    fun session() {
        var started = false
        System.`in`.bufferedReader().forEachLine { raw ->
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) return@forEachLine
            println("> $line")
            val (word, rest) = (line.split(' ', limit = 2) + "").let { it[0] to it[1].trim() }
            try {
                if (!started && word != "!launch") host = Host(::println).start()
                started = true
                handle(word, rest)
            } catch (e: Exception) {
                println("failed $e")
            }
        }
        if (started) host.awaitAll(120_000)
    }

    private fun handle(word: String, rest: String) {
        when (word) {
            "!launch" -> Host.intent(JSONObject(rest)).let { if (::host.isInitialized) host.relaunch(it) else host = Host(::println).start(it) }
            "!intent" -> host.newIntent(Host.intent(JSONObject(rest)))
            "!result" -> rest.split(' ', limit = 2).let { parts ->
                val code = if (parts[0] == "ok") Activity.RESULT_OK else Activity.RESULT_CANCELED
                host.result(code, parts.getOrNull(1)?.let { Host.intent(JSONObject(it)) })
            }
            "!service" -> host.runServices()
            "!tap" -> host.tap(rest.ifEmpty { null })
            "!grant" -> host.answerPermissions(true)
            "!deny" -> host.answerPermissions(false)
            "!speech" -> rest.split(' ', limit = 2).let { (kind, value) -> host.speech(kind, value) }
            "!config" -> host.configure(JSONObject(rest))
            "!fontScale" -> println("fontScale ${host.fontScale()}")
            "!network" -> host.network(rest == "on")
            "!browse" -> host.browse(rest)
            "!serve" -> File(rest).let { file ->
                val server = servers.getOrPut(file.parent) { HttpsFileServer(file.parentFile) }
                val sha256 = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
                println("serving ${server.url(file.name)} size ${file.length()} sha256 $sha256")
            }
            "!wait" -> if (rest.isEmpty()) host.awaitAll(120_000) else host.idle(rest.toLong())
            else -> {
                val (method, options) = (rest.split(' ', limit = 2) + "{}").let { it[0] to it[1] }
                host.await(host.call(word, method, options), 2_000)
            }
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            System.setProperty("robolectric.usePreinstrumentedJars", "false")
            val result = JUnitCore.runClasses(StartExample::class.java)
            result.failures.forEach { println("failed ${it.trace}") }
            // The app's process ends, and with it what it started (proot's --kill-on-exit on a device).
            ProcessHandle.current().descendants().forEach { it.destroyForcibly() }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
