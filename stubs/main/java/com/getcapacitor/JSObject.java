// Stand-in for Capacitor, the host that loads this plug-in in the app (not served as a jar).
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object passed between the web app and a plugin; its puts throw nothing. */
public class JSObject extends JSONObject {
  public JSObject() {}

  public JSObject(String json) throws JSONException {
    super(json);
  }

  @Override
  public JSObject put(String key, boolean value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, int value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, long value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, double value) {
    return put(key, (Object) value);
  }

  @Override
  public JSObject put(String key, Object value) {
    try {
      super.put(key, value);
    } catch (JSONException ignored) {}
    return this;
  }
}
