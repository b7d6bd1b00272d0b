/*
 * Stand-in for the WebView's network state: Robolectric's WebView drops setNetworkAvailable, which a
 * real WebView turns into the page's online and offline events. This one keeps the last value so the
 * start example and the tests can read what the page would see. Listed in robolectric.properties.
 */
package com.sellatia.agent.stubs;

import android.webkit.WebView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowNetworkWebView extends ShadowWebView {
  private Boolean networkAvailable;

  @Implementation
  protected void setNetworkAvailable(boolean networkUp) {
    networkAvailable = networkUp;
  }

  /** Null until the app has set it. */
  public Boolean getNetworkAvailable() {
    return networkAvailable;
  }
}
