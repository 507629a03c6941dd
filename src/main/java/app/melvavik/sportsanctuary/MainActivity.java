/*
 * Registers the RTMP plugin before super.onCreate, because the Bridge built there loads only the
 * plugins registered by then.
 */
package app.melvavik.sportsanctuary;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(NativeRtmpPlugin.class);
    super.onCreate(savedInstanceState);
  }
}
