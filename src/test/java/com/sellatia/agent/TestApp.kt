package com.sellatia.agent

import android.content.Intent
import com.sellatia.agent.example.Host
import com.sellatia.agent.runtime.RuntimeController
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue

/**
 * Starts the app for one test. RuntimeController keeps the first context of its process, as on a
 * device, so the context and listeners of the test before are dropped first.
 */
fun startApp(intent: Intent? = null): Host {
    RuntimeController::class.java.getDeclaredField("app").apply { isAccessible = true }.set(null, null)
    (RuntimeController::class.java.getDeclaredField("listeners").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
    return Host().start(intent)
}

/** Calls a plugin method and returns the data of its successful reply. */
fun Host.ok(plugin: String, method: String, options: String = "{}"): JSONObject {
    val reply = await(call(plugin, method, options))!!
    assertTrue(reply.toString(), reply.getBoolean("success"))
    return reply.optJSONObject("data") ?: JSONObject()
}

/** Calls a plugin method and returns the error of its rejection. */
fun Host.error(plugin: String, method: String, options: String = "{}"): JSONObject {
    val reply = await(call(plugin, method, options))!!
    assertFalse(reply.toString(), reply.getBoolean("success"))
    return reply.getJSONObject("error")
}

/** Plugin calls run one after another on the plugins' thread: once this one answers, those before it have run. */
fun Host.drainPluginThread() {
    ok("LlaiRuntime", "getStatus")
}
