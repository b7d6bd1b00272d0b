/*
 * Hosts the app's web UI in a Capacitor bridge and keeps its WebView in step with the device.
 * onCreate registers the custom plugins and builds the bridge. It then syncs dark mode, font scale
 * and network state into the WebView. Dark mode is synced again on configuration changes. The
 * network callback is registered here and unregistered in onDestroy.
 */
package com.sellatia.agent;

import android.net.ConnectivityManager;
import android.os.Bundle;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;
import com.sellatia.agent.account.AccountPlugin;
import com.sellatia.agent.device.DevicePlugin;
import com.sellatia.agent.device.SharePlugin;
import com.sellatia.agent.device.SkillsPlugin;
import com.sellatia.agent.runtime.RuntimePlugin;
import com.sellatia.agent.voice.VoicePlugin;

public class MainActivity extends BridgeActivity {

  /**
   * Kept so onDestroy can unregister the same instance; it stays null when followNetwork returns
   * early, and onDestroy checks for that.
   */
  private ConnectivityManager.NetworkCallback networkCallback;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // 注册自定义插件（在 super.onCreate 之前）
    registerPlugin(RuntimePlugin.class);
    registerPlugin(DevicePlugin.class);
    registerPlugin(AccountPlugin.class);
    registerPlugin(SkillsPlugin.class);
    registerPlugin(SharePlugin.class);
    registerPlugin(VoicePlugin.class);

    // The bridge and its WebView exist only after this call, so the three follow helpers must run
    // after it.
    super.onCreate(savedInstanceState);
    // 跟随系统深色/浅色：根据当时的系统 Night 模式同步 WebView 的 FORCE_DARK。
    followSystemNightMode();
    // 跟随系统字体大小：把 textZoom 固定为 100，并通过 window.LLaiDisplay.fontScale()
    // 把系统字号倍数暴露给页面。
    followSystemFontScale();
    // 跟随网络：注册 ConnectivityManager 监听并主动校准 WebView 的
    // setNetworkAvailable（它会派发 online/offline 给网页）。
    followNetwork();
  }

  @Override
  public void onConfigurationChanged(android.content.res.Configuration newConfig) {
    // Only dark mode is re-synced here; font scale is read live by the JS method, so it needs no
    // refresh.
    super.onConfigurationChanged(newConfig);
    // 系统配置变化时重新同步一次深浅色
    followSystemNightMode();
  }

  private void followSystemFontScale() {
    if (bridge == null) return;
    android.webkit.WebView wv = bridge.getWebView();
    // textZoom 固定为 100，不额外叠加系统字号缩放
    wv.getSettings().setTextZoom(100);
    // 暴露 JS 桥：返回当前 configuration.fontScale（即系统字号倍数）
    wv.addJavascriptInterface(new Object() {
      @android.webkit.JavascriptInterface
      public float fontScale() {
        // Read on every call rather than cached, so the page sees the current value, e.g. 1.3
        // after the user enlarges system text.
        return getResources().getConfiguration().fontScale;
      }
    }, "LLaiDisplay");
  }

  /** 监听安卓原生网络变化并校准 WebView 的 navigator.onLine / online 事件 */
  private void followNetwork() {
    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    if (bridge == null || cm == null) return;
    // Sets the starting state, because the callback below only reports later changes.
    bridge.getWebView().setNetworkAvailable(cm.getActiveNetwork() != null);
    networkCallback = new ConnectivityManager.NetworkCallback() {
      @Override
      public void onAvailable(android.net.Network network) {
        // Callbacks arrive off the main thread, and WebView must be touched on the UI thread, so
        // the update is posted there.
        runOnUiThread(() -> { if (bridge != null) bridge.getWebView().setNetworkAvailable(true); });
      }
      @Override
      public void onLost(android.net.Network network) {
        runOnUiThread(() -> { if (bridge != null) bridge.getWebView().setNetworkAvailable(false); });
      }
    };
    cm.registerDefaultNetworkCallback(networkCallback);
  }

  @Override
  public void onDestroy() {
    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
    if (cm != null && networkCallback != null) {
      cm.unregisterNetworkCallback(networkCallback);
    }
    super.onDestroy();
  }

  /** 根据当前系统深浅色设置 WebView 强制深色以同步跟随系统 */
  private void followSystemNightMode() {
    if (bridge == null) return;
    // Both features are needed; on a WebView lacking either, nothing is set and the page keeps its
    // default rendering.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)
        || !WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
      return;
    }
    android.webkit.WebSettings settings = bridge.getWebView().getSettings();
    // 只使用页面自身的深色主题（不强制反相），让 CSS 用 prefers-color-scheme 接管
    WebSettingsCompat.setForceDarkStrategy(settings,
        WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY);
    int nightMask = getResources().getConfiguration().uiMode &
        android.content.res.Configuration.UI_MODE_NIGHT_MASK;
    // Any night value other than YES, including UNDEFINED, is treated as light.
    boolean dark = nightMask == android.content.res.Configuration.UI_MODE_NIGHT_YES;
    WebSettingsCompat.setForceDark(settings,
        dark ? WebSettingsCompat.FORCE_DARK_ON : WebSettingsCompat.FORCE_DARK_OFF);
  }
}
