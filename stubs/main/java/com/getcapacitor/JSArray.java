// Stand-in for Capacitor, the host that loads this plug-in in the app (not served as a jar).
package com.getcapacitor;

import org.json.JSONArray;

/** A JSON array handed to the web app. */
public class JSArray extends JSONArray {}
