/*
 * Runs a browser sign-in through a loopback socket for the web layer. startLoopback creates a
 * LoopbackReceiver and returns its port and redirect URI, openBrowser opens the sign-in URL, and
 * awaitCallback waits on a worker thread for the relayed fragment. The receiver and deadline
 * fields are shared state guarded by synchronized(this), and awaitCallback needs a prior
 * startLoopback or it rejects with "cancelled". cancelLoopback and handleOnDestroy close the
 * active receiver, which ends a pending wait.
 */
package com.sellatia.agent.account

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import kotlin.concurrent.thread

@CapacitorPlugin(name = "LlaiAccount")
class AccountPlugin : Plugin() {

  // One browser sign-in at a time; a new one supersedes the old one.
  private var receiver: LoopbackReceiver? = null
  private var deadline: Long = 0

  /** Opens the loopback receiver and resolves its port and redirect URI right away. */
  @PluginMethod
  fun startLoopback(call: PluginCall) {
    val state = call.getString("state")
    if (state.isNullOrEmpty()) {
      call.reject("state is required")
      return
    }
    // A missing timeout means five minutes, and any value is clamped to 10 seconds through 15
    // minutes, so 2000 becomes 10000.
    val timeoutMs = (call.getInt("timeoutMs") ?: DEFAULT_TIMEOUT_MS)
      .coerceIn(10_000, MAX_TIMEOUT_MS)
    val text = call.getObject("text") ?: JSObject()

    try {
      synchronized(this) {
        // Closing the previous receiver ends its pending wait and frees its port before the new
        // one opens.
        receiver?.cancel()
        val created = LoopbackReceiver(state, text.toString())
        receiver = created
        deadline = System.currentTimeMillis() + timeoutMs
        call.resolve(
          JSObject()
            .put("port", created.port)
            .put("redirectUri", "http://127.0.0.1:${created.port}/callback"),
        )
      }
    } catch (e: Exception) {
      call.reject(e.message ?: "could not open a loopback port", e)
    }
  }

  /** Waits for the browser-delivered tokens on a background thread. */
  @PluginMethod
  fun awaitCallback(call: PluginCall) {
    val current: LoopbackReceiver?
    val until: Long
    // Both fields are read under one lock, so the worker keeps a matching receiver and deadline
    // even if startLoopback replaces them.
    synchronized(this) { current = receiver; until = deadline }

    if (current == null) {
      call.reject("no sign-in in progress", "cancelled")
      return
    }
    thread(name = "llai-account-loopback") {
      val fragment = current.await(until)
      // await returns null on both timeout and cancellation, so the clock picks the rejection
      // code.
      val timedOut = System.currentTimeMillis() >= until
      // The field is cleared only if it still holds this receiver, so a newer sign-in started in
      // the meantime is kept.
      synchronized(this) { if (receiver === current) receiver = null }
      if (fragment != null) {
        bringAppToFront()
        call.resolve(JSObject().put("fragment", fragment))
      } else if (timedOut) {
        call.reject("timed out waiting for the browser sign-in", "timeout")
      } else {
        call.reject("the sign-in was cancelled", "cancelled")
      }
    }
  }

  @PluginMethod
  fun cancelLoopback(call: PluginCall) {
    synchronized(this) {
      receiver?.cancel()
      receiver = null
    }
    call.resolve()
  }

  /** Opens the system browser, asking for a Custom Tab through the session extra. */
  @PluginMethod
  fun openBrowser(call: PluginCall) {
    val url = call.getString("url")?.let { Uri.parse(it) }
    // Only http and https pass, and a missing url is rejected before any intent is built.
    if (url == null || (url.scheme != "https" && url.scheme != "http")) {
      call.reject("an http(s) url is required")
      return
    }

    val customTab = Intent(Intent.ACTION_VIEW, url)
      .putExtras(Bundle().apply { putBinder(EXTRA_CUSTOM_TABS_SESSION, null) })
    try {
      activity.startActivity(customTab)
      call.resolve()
    } catch (e: ActivityNotFoundException) {
      call.reject("no browser is installed", "noBrowser", e)
    }
  }

  /** Returns the app to the foreground after the browser hands tokens back. */
  private fun bringAppToFront() {
    // Failures are ignored, and the fragment is resolved even if the app cannot come forward.
    runCatching {
      val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        ?: return
      // NEW_TASK is needed to start from a non-activity context, and SINGLE_TOP with CLEAR_TOP
      // reuse the existing launch activity rather than stacking another.
      launch.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK or
          Intent.FLAG_ACTIVITY_SINGLE_TOP or
          Intent.FLAG_ACTIVITY_CLEAR_TOP,
      )
      context.startActivity(launch)
    }
  }

  override fun handleOnDestroy() {
    synchronized(this) {
      receiver?.cancel()
      receiver = null
    }
    super.handleOnDestroy()
  }

  private companion object {
    const val DEFAULT_TIMEOUT_MS = 5 * 60 * 1000
    const val MAX_TIMEOUT_MS = 15 * 60 * 1000

    const val EXTRA_CUSTOM_TABS_SESSION = "android.support.customtabs.extra.SESSION"
  }
}
