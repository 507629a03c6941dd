// Stand-in for RootEncoder (Camera2 source, MediaCodec encoders, RTMP publisher), which no
// registry here serves: it keeps what it is told where a test can read it.
package com.pedro.library.rtmp;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;
import android.util.Size;
import com.pedro.common.ConnectChecker;
import com.pedro.encoder.input.video.CameraHelper;
import com.pedro.library.view.OpenGlView;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The rear camera, its encoders and the RTMP publisher. No frames are captured or encoded; the
 * publisher connects and does the RTMP handshake, the recorder writes an MP4's opening box.
 */
public class RtmpCamera2 {
  /** The camera made last, for the host to read. */
  public static volatile RtmpCamera2 latest;

  private final OpenGlView glView;
  private final ConnectChecker connectChecker;
  private final StreamClient streamClient = new StreamClient();
  private boolean onPreview;
  private boolean audioEnabled;
  private boolean autoFocus = true;
  private float zoom = 1f;
  private float focusDistance;
  private int videoBitrate;
  private int keyFramesRequested;
  private OutputStream record;
  private volatile String streamUrl;
  private volatile boolean streaming;
  private boolean connected;
  private Socket socket;

  public RtmpCamera2(OpenGlView glView, ConnectChecker connectChecker) {
    this.glView = glView;
    this.connectChecker = connectChecker;
    latest = this;
  }

  public OpenGlView getGlInterface() {
    return glView;
  }

  /**
   * Keeps only the bitrate and always returns true, unlike RootEncoder, which configures the video
   * encoder with these settings and can return false.
   */
  public boolean prepareVideo(int width, int height, int fps, int bitrate, int rotation) {
    videoBitrate = bitrate;
    return true;
  }

  /** A newly prepared microphone is on. */
  public boolean prepareAudio(int bitrate, int sampleRate, boolean stereo, boolean echoCanceler,
      boolean noiseSuppressor) {
    audioEnabled = true;
    return true;
  }

  /**
   * Ignores its arguments and opens no camera, unlike RootEncoder, which starts the Camera2
   * preview at this size.
   */
  public void startPreview(CameraHelper.Facing facing, int width, int height, int fps, int rotation) {
    onPreview = true;
  }

  public void stopPreview() {
    onPreview = false;
  }

  public boolean isOnPreview() {
    return onPreview;
  }

  public List<Size> getResolutionsBack() throws CameraAccessException {
    return Arrays.asList(rearCamera().get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        .getOutputSizes(SurfaceTexture.class));
  }

  public Range<Float> getZoomRange() throws CameraAccessException {
    Range<Float> range = rearCamera().get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
    if (range == null) throw new IllegalStateException("The camera has no zoom range");
    return range;
  }

  private CameraCharacteristics rearCamera() throws CameraAccessException {
    CameraManager mgr = (CameraManager) glView.getContext().getSystemService(Context.CAMERA_SERVICE);
    for (String id : mgr.getCameraIdList()) {
      CameraCharacteristics ch = mgr.getCameraCharacteristics(id);
      Integer facing = ch.get(CameraCharacteristics.LENS_FACING);
      if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) return ch;
    }
    throw new IllegalStateException("No rear camera");
  }

  /**
   * Stores the level without applying it, unlike RootEncoder, which sets the camera's zoom.
   */
  public void setZoom(float level) {
    zoom = level;
  }

  public float getZoom() {
    return zoom;
  }

  public void startRecord(String path) throws IOException {
    DataOutputStream out = new DataOutputStream(new FileOutputStream(path));
    // An MP4 opens with its ftyp box: size, type, major brand, minor version, compatible brands.
    out.writeInt(24);
    out.writeBytes("ftypisom");
    out.writeInt(0x200);
    out.writeBytes("isommp41");
    record = out;
  }

  public void stopRecord() throws IOException {
    OutputStream out = record;
    record = null;
    out.close();
  }

  public boolean isRecording() {
    return record != null;
  }

  /** Connects to the URL's host and port (1935 when none) and does the RTMP handshake. */
  public synchronized void startStream(String url) {
    streamUrl = url;
    streaming = true;
    connected = false;
    final Socket s = new Socket();
    socket = s;
    new Thread(() -> {
      connectChecker.onConnectionStarted(url);
      String failure = null;
      try {
        URI uri = URI.create(url);
        s.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 1935 : uri.getPort()));
        OutputStream out = s.getOutputStream();
        // C0 is the version, 3; C1 is a 4-byte time, 4 zero bytes and 1528 random ones.
        byte[] c1 = new byte[1536];
        new Random().nextBytes(c1);
        Arrays.fill(c1, 0, 8, (byte) 0);
        out.write(3);
        out.write(c1);
        // S0, S1 and S2 come back; C2 echoes S1.
        byte[] s012 = new byte[1 + 2 * 1536];
        new DataInputStream(s.getInputStream()).readFully(s012);
        out.write(s012, 1, 1536);
        out.flush();
      } catch (IOException | RuntimeException e) {
        failure = e.toString();
      }
      synchronized (this) {
        // Stopped meanwhile: no callback follows stopStream.
        if (socket != s) return;
        if (failure != null) {
          connectChecker.onConnectionFailed(failure);
        } else {
          connected = true;
          connectChecker.onConnectionSuccess();
        }
      }
    }).start();
  }

  public synchronized void stopStream() {
    streaming = false;
    try {
      if (socket != null) socket.close();
    } catch (IOException ignored) {}
    socket = null;
    if (connected) {
      connected = false;
      connectChecker.onDisconnect();
    }
  }

  public boolean isStreaming() {
    return streaming;
  }

  public String getStreamUrl() {
    return streamUrl;
  }

  public StreamClient getStreamClient() {
    return streamClient;
  }

  /**
   * Only stores the value, unlike RootEncoder, which changes the running encoder's bitrate.
   */
  public void setVideoBitrateOnFly(int bitrate) {
    videoBitrate = bitrate;
  }

  public int getBitrate() {
    return videoBitrate;
  }

  /**
   * Only counts the requests, unlike RootEncoder, which asks the video encoder for a key frame.
   */
  public void requestKeyFrame() {
    keyFramesRequested++;
  }

  public int getKeyFramesRequested() {
    return keyFramesRequested;
  }

  public void enableAudio() {
    audioEnabled = true;
  }

  public void disableAudio() {
    audioEnabled = false;
  }

  public boolean isAudioEnabled() {
    return audioEnabled;
  }

  public boolean isAutoFocusEnabled() {
    return autoFocus;
  }

  public boolean enableAutoFocus() {
    autoFocus = true;
    return true;
  }

  public boolean disableAutoFocus() {
    autoFocus = false;
    return true;
  }

  public void setFocusDistance(float diopters) {
    focusDistance = diopters;
  }

  public float getFocusDistance() {
    return focusDistance;
  }

  /** The publisher's send queue. Nothing fills it here: the host, playing the network, sets it. */
  public static class StreamClient {
    private volatile int itemsInCache;

    public int getCacheSize() {
      return 200;
    }

    public int getItemsInCache() {
      return itemsInCache;
    }

    public void setItemsInCache(int items) {
      itemsInCache = items;
    }

    /** True when the items in the cache are at or over that percent of its size. */
    public boolean hasCongestion(float percent) {
      return itemsInCache >= getCacheSize() * percent / 100f;
    }
  }
}
