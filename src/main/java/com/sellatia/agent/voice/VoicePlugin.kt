/*
 * Exposes Android's speech recognizer to the Capacitor JS layer. start checks the microphone
 * permission, prompting first if needed, then listen builds a fresh recognizer on the UI thread
 * and stores it in the shared recognizer field. A Listener bound to that instance forwards
 * partial, final, error and level events only while it is still the stored one. Results, errors,
 * pausing and destroying all go through release, which destroys and clears the field, so callbacks
 * from an old recognizer are dropped. The start call only confirms that listening began; the
 * transcript arrives later as events.
 */
package com.sellatia.agent.voice

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback

// The bridge to the native Android SpeechRecognizer.
// Results stream to the JS layer (`partial` interims while the user is still
// talking, then a single `final` per listening session); failures arrive as
// readable `error` codes instead of silently dying.
@CapacitorPlugin(
    name = "LlaiVoice",
    permissions = [Permission(alias = VoicePlugin.MIC, strings = [Manifest.permission.RECORD_AUDIO])],
)
class VoicePlugin : Plugin() {
    private var recognizer: SpeechRecognizer? = null
    /**
     * Time in elapsedRealtime milliseconds of the last level event, shared by all sessions;
     * starting at 0 lets the first level event through.
     */
    private var lastLevel = 0L

    @PluginMethod
    fun available(call: PluginCall) {
        call.resolve(JSObject().put("available", SpeechRecognizer.isRecognitionAvailable(context)))
    }

    @PluginMethod
    fun start(call: PluginCall) {
        // Without the grant, the same call goes to the prompt, and micPermission receives it once
        // the user answers.
        if (getPermissionState(MIC) == PermissionState.GRANTED) listen(call)
        else requestPermissionForAlias(MIC, call, "micPermission")
    }

    // Called once the microphone permission prompt has been answered.
    @PermissionCallback
    private fun micPermission(call: PluginCall) {
        if (getPermissionState(MIC) == PermissionState.GRANTED) listen(call)
        else call.reject("Microphone permission denied", "permission")
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        activity.runOnUiThread {
            // stopListening only asks the recognizer to finish; the result or error comes later
            // through the Listener, which releases it, while the call resolves at once.
            if (recognizer != null) recognizer?.stopListening()
            // No live session (cancelled after an error, or a torn-down
            // listener) — still let the JS layer know so "listening" can't
            // get stuck on.
            else notifyListeners("error", JSObject().put("code", "stopped"))
            call.resolve()
        }
    }

    // Backgrounding the app releases the recognizer and tells the JS layer.
    override fun handleOnPause() {
        super.handleOnPause()
        if (recognizer != null) {
            release()
            notifyListeners("error", JSObject().put("code", "background"))
        }
    }

    override fun handleOnDestroy() {
        release()
        super.handleOnDestroy()
    }

    private fun listen(call: PluginCall) {
        // Read before switching threads; a missing or empty value leaves the recognizer's default
        // language.
        val language = call.getString("language")
        activity.runOnUiThread {
            if (!SpeechRecognizer.isRecognitionAvailable(context)) {
                call.reject("No speech recognition service", "unavailable")
                return@runOnUiThread
            }
            // Ending the previous session here makes its Listener stale, so events from it are
            // ignored and only one recognizer is alive.
            release()
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
                .putExtra("calling_package", context.packageName)
            if (!language.isNullOrEmpty())
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
            try {
                val sr = SpeechRecognizer.createSpeechRecognizer(context)
                // Stored before startListening so the Listener's identity check already passes for
                // events raised during start.
                recognizer = sr
                sr.setRecognitionListener(Listener(sr))
                sr.startListening(intent)
                call.resolve()
            } catch (e: Exception) {
                // Clears a half-built recognizer, so a later stop reports "stopped" instead of
                // calling into it.
                release()
                call.reject(e.message ?: "Couldn't start speech recognition", "other")
            }
        }
    }

    private fun release() {
        recognizer?.destroy()
        recognizer = null
    }

    /**
     * Takes the first candidate; a null bundle, a missing list or an empty list gives "".
     */
    private fun firstResult(bundle: Bundle?): String =
        bundle?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull() ?: ""

    /**
     * Collapses platform error constants into a few codes for the JS layer, for example
     * ERROR_NETWORK_TIMEOUT becomes "network"; constants not listed become "other".
     */
    private fun errorCode(error: Int): String = when (error) {
        SpeechRecognizer.ERROR_AUDIO -> "audio"
        SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT,
        SpeechRecognizer.ERROR_SERVER -> "network"
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY,
        SpeechRecognizer.ERROR_TOO_MANY_REQUESTS, SpeechRecognizer.ERROR_SERVER_DISCONNECTED -> "busy"
        // Client errors and speech timeouts are reported the same as no match.
        SpeechRecognizer.ERROR_CLIENT, SpeechRecognizer.ERROR_NO_MATCH,
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "noMatch"
        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED, SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> "language"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "permission"
        else -> "other"
    }

    private inner class Listener(private val session: SpeechRecognizer) : RecognitionListener {
        // Events from a session we've already torn down (superseded or
        // backgrounded) are stale noise.
        private val current get() = recognizer === session

        override fun onResults(results: Bundle?) {
            if (!current) return
            // Releasing before emitting ends the session, so a stop sent from the JS handler
            // reports "stopped" and late callbacks are dropped.
            release()
            val text = firstResult(results)
            // A blank transcript becomes a noMatch error, so the JS layer never gets an empty
            // final.
            if (text.isBlank()) notifyListeners("error", JSObject().put("code", "noMatch"))
            else notifyListeners("final", JSObject().put("text", text))
        }

        override fun onPartialResults(partialResults: Bundle?) {
            if (!current) return
            notifyListeners("partial", JSObject().put("text", firstResult(partialResults)))
        }

        override fun onError(error: Int) {
            if (!current) return
            release()
            notifyListeners("error", JSObject().put("code", errorCode(error)))
        }

        override fun onRmsChanged(rmsdB: Float) {
            // Throttle the mic amplitude callback to one event per 100 ms
            // so the bridge isn't flooded.
            val now = SystemClock.elapsedRealtime()
            // lastLevel moves only when an event is sent, so skipped callbacks don't push the next
            // one back.
            if (!current || now - lastLevel < 100) return
            lastLevel = now
            notifyListeners("level",
                JSObject().put("level", ((rmsdB + 2f) / 12f).coerceIn(0f, 1f)))
        }

        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    companion object {
        /**
         * Alias linking the RECORD_AUDIO declaration to the permission state checks and the
         * prompt.
         */
        const val MIC = "microphone"
    }
}
