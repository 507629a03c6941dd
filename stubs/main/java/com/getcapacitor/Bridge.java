// Stand-in for Capacitor, the host that loads this plug-in in the app (not served as a jar).
package com.getcapacitor;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Joins the WebView to the plugins: the web app's calls reach them by name through here. */
public class Bridge {
  private final Activity activity;
  private final WebView webView;
  private final Map<String, Plugin> plugins = new HashMap<>();

  Bridge(Activity activity, WebView webView, List<Class<? extends Plugin>> pluginClasses) {
    this.activity = activity;
    this.webView = webView;
    for (Class<? extends Plugin> c : pluginClasses) {
      try {
        Plugin plugin = c.getDeclaredConstructor().newInstance();
        plugin.load(this);
        plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), plugin);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Could not load plugin " + c.getName(), e);
      }
    }
  }

  public Activity getActivity() {
    return activity;
  }

  public WebView getWebView() {
    return webView;
  }

  /** Runs the plugin's @PluginMethod of that name on the main thread. */
  public void callPluginMethod(String pluginName, String methodName, PluginCall call) {
    // Invokes plugin methods on the main looper, unlike Capacitor, which runs them on its own
    // background plugin thread.
    new Handler(Looper.getMainLooper()).post(() -> {
      Plugin plugin = plugins.get(pluginName);
      try {
        Method m = plugin == null ? null : plugin.getClass().getMethod(methodName, PluginCall.class);
        if (m != null && m.isAnnotationPresent(PluginMethod.class)) {
          m.invoke(plugin, call);
          return;
        }
      } catch (InvocationTargetException e) {
        call.reject(String.valueOf(e.getCause()));
        return;
      } catch (ReflectiveOperationException ignored) {}
      call.reject(pluginName + "." + methodName + " is not implemented");
    });
  }

  void onDestroy() {
    for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
  }
}
