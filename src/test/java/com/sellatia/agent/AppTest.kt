/*
 * Robolectric tests of the started app as a whole: the plugins registered on the bridge, a status
 * call answered through the bridge, a font scale read again after a configuration change, and
 * network changes passed to the WebView. Each test gets a fresh host from startApp, which first
 * clears RuntimeController's kept context and listeners.
 */
package com.sellatia.agent

import com.sellatia.agent.stubs.ShadowNetworkWebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val host = startApp()

    @Test
    fun startsWithTheSixPluginsAndAnswersThroughTheBridge() {
        for (name in listOf("LlaiRuntime", "LlaiDevice", "LlaiAccount", "LlaiSkills", "LlaiShare", "LlaiVoice")) {
            assertNotNull(name, host.activity.bridge.getPlugin(name))
        }
        assertEquals("notInstalled", host.ok("LlaiRuntime", "getStatus").getString("phase"))
    }

    @Test
    fun fontScaleIsReadOnEveryCall() {
        assertEquals(1.0f, host.fontScale())
        // The new value must reach fontScale without a restart; a value cached at start would
        // still read 1.0.
        host.configure(JSONObject().put("fontScale", 1.3))
        assertEquals(1.3f, host.fontScale())
    }

    @Test
    fun networkLossAndReturnReachTheWebView() {
        val webView = Shadow.extract<ShadowNetworkWebView>(host.webView)
        assertEquals(true, webView.networkAvailable)
        host.network(false)
        assertEquals(false, webView.networkAvailable)
        host.network(true)
        assertEquals(true, webView.networkAvailable)
    }
}
