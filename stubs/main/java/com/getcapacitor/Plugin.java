// Stand-in for Capacitor, the host that loads this plug-in in the app (not served as a jar).
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** Base of every plugin: its bridge, and the web app's event listeners. */
public class Plugin {
  private Bridge bridge;
  private final Map<String, List<PluginCall>> listeners = new ConcurrentHashMap<>();

  void load(Bridge bridge) {
    this.bridge = bridge;
  }

  public Bridge getBridge() {
    return bridge;
  }

  public Activity getActivity() {
    return bridge.getActivity();
  }

  public Context getContext() {
    return bridge.getActivity();
  }

  /** The web app's addListener({ eventName }): the call stays open and gets each such event. */
  @PluginMethod
  public void addListener(PluginCall call) {
    call.setKeepAlive(true);
    listeners.computeIfAbsent(call.getString("eventName", ""), k -> new CopyOnWriteArrayList<>()).add(call);
  }

  protected void notifyListeners(String eventName, JSObject data) {
    for (PluginCall call : listeners.getOrDefault(eventName, List.of())) call.resolve(data);
  }

  protected void handleOnDestroy() {}
}
