// Stand-in for Capacitor, the host that loads this plug-in in the app (not served as a jar).
package com.getcapacitor;

/** One call from the web app: its options, and where its result goes. */
public class PluginCall {
  /** The web app's side: told of each resolve (error null) and each reject (data null). */
  public interface Listener {
    void settled(JSObject data, String error);
  }

  private final JSObject data;
  private final Listener listener;

  public PluginCall(JSObject data, Listener listener) {
    this.data = data;
    this.listener = listener;
  }

  public String getString(String name, String defaultValue) {
    Object v = data.opt(name);
    return v instanceof String ? (String) v : defaultValue;
  }

  public Integer getInt(String name, Integer defaultValue) {
    Object v = data.opt(name);
    return v instanceof Number ? ((Number) v).intValue() : defaultValue;
  }

  public Float getFloat(String name, Float defaultValue) {
    Object v = data.opt(name);
    return v instanceof Number ? ((Number) v).floatValue() : defaultValue;
  }

  public Boolean getBoolean(String name, Boolean defaultValue) {
    Object v = data.opt(name);
    return v instanceof Boolean ? (Boolean) v : defaultValue;
  }

  /** Every call here may settle more than once, so there is nothing to keep. */
  public void setKeepAlive(boolean keepAlive) {}

  public void resolve() {
    resolve(new JSObject());
  }

  public void resolve(JSObject result) {
    listener.settled(result, null);
  }

  public void reject(String message) {
    listener.settled(null, message);
  }
}
