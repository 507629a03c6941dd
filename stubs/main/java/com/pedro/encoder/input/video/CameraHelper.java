// Stand-in for RootEncoder (Camera2 source, MediaCodec encoders, RTMP publisher), which no
// registry here serves: it keeps what it is told where a test can read it.
package com.pedro.encoder.input.video;

public class CameraHelper {
  public enum Facing { BACK }
}
