// Stand-in for Capacitor, the host that loads this plug-in in the app (not served as a jar).
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;

/** The app's activity: shows the web app in a WebView and loads the registered plugins. */
public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> initialPlugins = new ArrayList<>();
  private Bridge bridge;

  public void registerPlugin(Class<? extends Plugin> plugin) {
    initialPlugins.add(plugin);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    setContentView(webView);
    bridge = new Bridge(this, webView, initialPlugins);
  }

  public Bridge getBridge() {
    return bridge;
  }

  @Override
  protected void onDestroy() {
    bridge.onDestroy();
    super.onDestroy();
  }
}
