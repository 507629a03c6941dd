// Stand-in for RootEncoder (Camera2 source, MediaCodec encoders, RTMP publisher), which no
// registry here serves: it keeps what it is told where a test can read it.
package com.pedro.common;

/** Told how the RTMP connection goes. */
public interface ConnectChecker {
  void onConnectionStarted(String url);

  void onConnectionSuccess();

  void onConnectionFailed(String reason);

  void onNewBitrate(long bitrate);

  void onDisconnect();

  void onAuthError();

  void onAuthSuccess();
}
