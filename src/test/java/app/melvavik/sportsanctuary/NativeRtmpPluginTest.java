/*
 * Each test builds a fresh Host and calls the plugin by method name. It checks the settled reply,
 * as JSON text or its error, against the camera object, the view tree and the recorded events.
 * Events land in a thread-safe list as "name {json}" text, and host.until polls for a result that
 * comes from another thread. Time rules, such as the 20-second connect limit and the bitrate
 * samples, are driven by advancing the main looper's clock rather than by waiting.
 */
package app.melvavik.sportsanctuary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Size;
import android.view.ViewGroup;
import android.view.WindowManager;
import com.getcapacitor.JSObject;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The web app's calls, through MainActivity, the Bridge and the plugin, as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class NativeRtmpPluginTest {
  /**
   * Shared empty options for calls that take none; every use only reads it, so it must stay empty.
   */
  private static final JSObject NONE = new JSObject();
  /**
   * host.until reads this list while events may still be added, hence a copy-on-write list.
   */
  private final List<String> events = new CopyOnWriteArrayList<>();
  private Host host;

  @Before
  public void start() {
    // A new Host per test, sending every event into this test's list as "name {json}" text, such
    // as "broadcastConnected {}".
    host = new Host(events::add);
  }

  private Host.Reply preview() {
    // Asks for 1280x720; the reply gives the size actually chosen, which depends on the sizes the
    // rear camera offers.
    return host.call("startPreview", new JSObject().put("width", 1280).put("height", 720));
  }

  private static JSObject destination(String url, String key) {
    return new JSObject().put("url", url).put("streamKey", key);
  }

  /**
   * Leaves the stream live: the reply says streaming and the connected event has arrived, so the
   * RTMP handshake with the server is done.
   */
  private void goLive(RtmpServerStandIn server) {
    preview();
    assertEquals("{\"streaming\":true}", host.call("startStream", destination(server.baseUrl(), "k")).toString());
    host.until(() -> events.contains("broadcastConnected {}"));
  }

  private ViewGroup content() {
    return host.activity.findViewById(android.R.id.content);
  }

  private boolean screenKeptOn() {
    int flags = host.activity.getWindow().getAttributes().flags;
    return (flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
  }

  /** Records a clip under tag, lets extraBytes more reach it, and waits until it is saved. */
  private void recordClip(String tag, int extraBytes) throws Exception {
    // Starts a recording, which the camera object opens with a 24-byte MP4 header.
    host.call("startLocalRecording", new JSObject().put("backupTag", tag));
    // The Movies folder holds only this clip while it records, so the first entry is the clip.
    File clip = host.activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES).listFiles()[0];
    // Appending grows the clip as recorded video would, so the saved size is 24 plus extraBytes.
    Files.write(clip.toPath(), new byte[extraBytes], StandardOpenOption.APPEND);
    // Cleared so that the wait below sees this save's event, not an earlier one.
    events.clear();
    assertEquals("{\"saving\":true}", host.call("stopLocalBackup", NONE).toString());
    host.until(() -> events.contains("localBackupSaved {}"));
    // Saving moves the clip out of the app's folder, which is why the folder holds a single file
    // at the next recording.
    assertFalse(clip.exists());
  }

  /** The user removes every clip from the gallery. */
  private void clearGallery() {
    // Deletes every row of the primary external video collection, as if the user removed the
    // clips.
    host.activity.getContentResolver().delete(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), null, null);
  }

  private JSONArray backups() throws Exception {
    return host.call("listLocalBackups", NONE).data.getJSONArray("backups");
  }

  @Test
  public void startPreviewResolvesTheCaptureSizeOnceTheSurfaceExists() {
    // With the host's default camera sizes the capture size is 1920x1080.
    assertEquals("{\"cameraWidth\":1920,\"cameraHeight\":1080}", preview().toString());
  }

  @Test
  public void previewPicksTheLargest16by9SizeUnderTheWebViewAndStopPreviewReleasesIt() {
    // 3840x2160 is not under the WebView's size and 1920x1440 is 4:3, so 1600x900 is the largest
    // 16:9 size left and beats 1280x720.
    host.setSizes(new Size(3840, 2160), new Size(1920, 1440), new Size(1600, 900), new Size(1280, 720));
    assertEquals("{\"cameraWidth\":1600,\"cameraHeight\":900}", preview().toString());
    // The camera view sits beneath the WebView, which is made transparent so the preview shows
    // through the web page.
    assertSame(host.camera().getGlInterface(), content().getChildAt(0));
    assertSame(host.activity.getBridge().getWebView(), content().getChildAt(1));
    assertEquals(Color.TRANSPARENT, shadowOf(host.activity.getBridge().getWebView()).getBackgroundColor());
    assertTrue(host.camera().isOnPreview());
    assertTrue(screenKeptOn());

    host.call("stopPreview", NONE);
    // Only the WebView is left once the camera view is removed, and the keep-screen-on flag is
    // cleared with it.
    assertEquals(1, content().getChildCount());
    assertFalse(host.camera().isOnPreview());
    assertFalse(screenKeptOn());

    host.setSizes(new Size(1024, 576), new Size(640, 480));
    // Neither 1024x576 nor 640x480 is chosen; the capture size falls back to 1920x1080.
    assertEquals("{\"cameraWidth\":1920,\"cameraHeight\":1080}", preview().toString());
  }

  @Test
  public void stopPreviewRejectsAStartPreviewStillWaitingForItsSurface() {
    // send returns without waiting, so this start is still pending on its surface when the stop
    // arrives.
    Host.Reply waiting = host.send("startPreview", NONE);
    host.call("stopPreview", NONE);
    assertEquals("The camera preview was closed before it opened.", waiting.error);
  }

  @Test
  public void setOverlayInstallsARealPngAndIgnoresAnythingElse() {
    preview();
    // A payload that does not decode to an image is ignored, and no filter is installed.
    host.call("setOverlay", new JSObject().put("pngBase64", "bm90IGFuIGltYWdl"));
    assertNull(host.camera().getGlInterface().getFilter());
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
    host.call("setOverlay", new JSObject().put("pngBase64", Base64.encodeToString(png.toByteArray(), Base64.DEFAULT)));
    Bitmap shown = host.camera().getGlInterface().getFilter().getImage();
    assertEquals(4, shown.getWidth());
    assertEquals("{}", host.call("setOverlay", new JSObject().put("pngBase64", "")).toString());
    host.call("setOverlay", new JSObject().put("pngBase64", "bm90IGFuIGltYWdl"));
    // Neither the empty nor the undecodable payload replaced the image that was installed.
    assertSame(shown, host.camera().getGlInterface().getFilter().getImage());
  }

  @Test
  public void setZoomClampsToTheCameraRange() {
    // Zoom needs an open preview.
    assertEquals("The camera preview is not open yet.", host.call("setZoom", new JSObject().put("level", 2)).error);
    preview();
    // 10 is above the rear camera's range, so it is clamped to the maximum, 8, and both values are
    // reported.
    assertEquals("{\"level\":8,\"max\":8}", host.call("setZoom", new JSObject().put("level", 10)).toString());
    assertEquals(8f, host.camera().getZoom(), 0f);
    // Without a zoom-ratio range the camera's getZoomRange throws, and the call rejects with this
    // message.
    shadowOf(host.rear).set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, null);
    assertEquals("This phone's camera does not support zoom.", host.call("setZoom", new JSObject().put("level", 2)).error);
  }

  @Test
  public void focusIsManualOnlyWithTheManualSensorAndIsClamped() {
    // Focus info is available without a preview.
    assertEquals("{\"manual\":true,\"maxDiopters\":2}", host.call("getFocusInfo", NONE).toString());
    assertEquals("The camera preview is not open yet.", host.call("setManualFocus", new JSObject().put("diopters", 1)).error);
    preview();
    // 5 diopters is clamped to the maximum, 2, and setting a distance turns autofocus off.
    assertEquals("{\"diopters\":2}", host.call("setManualFocus", new JSObject().put("diopters", 5)).toString());
    assertFalse(host.camera().isAutoFocusEnabled());
    assertEquals(2f, host.camera().getFocusDistance(), 0f);
    assertEquals("{\"auto\":true}", host.call("setAutoFocus", NONE).toString());
    assertTrue(host.camera().isAutoFocusEnabled());

    // With a capability list that lacks the manual-sensor capability, manual focus is reported as
    // unavailable and its range as 0.
    shadowOf(host.rear).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {0});
    assertEquals("{\"manual\":false,\"maxDiopters\":0}", host.call("getFocusInfo", NONE).toString());
  }

  @Test
  public void aMuteSetBeforeGoingLiveOutlastsTheAudioPreparedAtGoLive() throws Exception {
    try (RtmpServerStandIn server = new RtmpServerStandIn()) {
      preview();
      // The camera's prepareAudio switches the microphone on at go-live, so the mute survives only
      // if the plugin applies it again afterwards.
      assertEquals("{\"muted\":true}", host.call("setAudioMuted", new JSObject().put("muted", true)).toString());
      goLive(server);
      assertFalse(host.camera().isAudioEnabled());
      host.call("setAudioMuted", new JSObject().put("muted", false));
      assertTrue(host.camera().isAudioEnabled());
    }
  }

  @Test
  public void goLivePushesToUrlSlashKeyAndStopStreamKeepsThePreview() throws Exception {
    try (RtmpServerStandIn server = new RtmpServerStandIn()) {
      // Sent before the surface exists: the start waits for it.
      Host.Reply preview = host.send("startPreview", NONE);
      // The trailing slash on the URL is not doubled when the key is appended. localBackup with a
      // tag starts a phone recording alongside the stream.
      JSObject live = destination(server.baseUrl() + "/", "key1").put("localBackup", true).put("backupTag", "t");
      assertEquals("{\"streaming\":true}", host.call("startStream", live).toString());
      // By the time startStream resolves, the waiting startPreview has resolved too.
      assertEquals("{\"cameraWidth\":1920,\"cameraHeight\":1080}", preview.toString());
      assertEquals(server.baseUrl() + "/key1", host.camera().getStreamUrl());
      host.until(() -> host.camera().isRecording());
      assertTrue(events.contains("broadcastConnected {}"));
      host.call("requestKeyFrame", NONE);
      assertEquals(1, host.camera().getKeyFramesRequested());

      // Stopping the stream emits broadcastStopped, because the camera was connected and reports a
      // disconnect, and leaves the preview running.
      host.call("stopStream", NONE);
      assertFalse(host.camera().isStreaming());
      assertTrue(host.camera().isOnPreview());
      assertTrue(events.contains("broadcastStopped {}"));
      // A stopped stream can be restarted on the same preview with another key.
      host.call("startStream", destination(server.baseUrl(), "key2"));
      assertEquals(server.baseUrl() + "/key2", host.camera().getStreamUrl());
    }
  }

  @Test
  public void startStreamRejectsNoDestinationARefusalAndASilentServer() throws Exception {
    preview();
    // An empty stream key counts as no destination.
    assertEquals("This broadcast has no destination yet.",
        host.call("startStream", destination("rtmp://127.0.0.1/live", "")).error);

    // A port that was bound and then closed has no listener, so the connection is refused.
    int closedPort;
    try (ServerSocket closed = new ServerSocket(0)) {
      closedPort = closed.getLocalPort();
    }
    Host.Reply refused = host.call("startStream", destination("rtmp://127.0.0.1:" + closedPort + "/live", "k"));
    // The rejection is the fixed prefix followed by the connection failure's text.
    assertTrue(refused.error, refused.error.startsWith("YouTube rejected the phone's video feed: "));
    host.until(() -> !host.camera().isStreaming());
    // The failure reaches the web app as broadcastFailed with its reason, and it is the first
    // event.
    assertTrue(events.toString(), events.get(0).startsWith("broadcastFailed {\"reason\":"));

    // This socket accepts the TCP connection into its backlog but never answers the handshake, so
    // the camera's connect thread blocks in readFully.
    try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      Host.Reply late = host.send("startStream", destination("rtmp://127.0.0.1:" + silent.getLocalPort(), "k"));
      host.until(() -> host.camera().isStreaming());
      // At 19 s on the main looper's clock the start is still pending; at 20 s it is rejected and
      // streaming stops.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
      assertNull(late.error);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      assertEquals("YouTube did not accept video from this phone in time.", late.error);
      assertFalse(host.camera().isStreaming());
    }
  }

  @Test
  public void congestionDropsTheBitrateAndThreeCleanSamplesInARowRestoreIt() throws Exception {
    try (RtmpServerStandIn server = new RtmpServerStandIn()) {
      goLive(server);
      // 50 percent of the 200-item cache is 100 queued items.
      host.fill(50);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
      // Ten seconds of congestion drop the bitrate from 6,000,000 to 2,500,000.
      assertEquals(2_500_000, host.camera().getBitrate());
      host.fill(0);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
      // The 5 percent reading breaks the run of clean samples. The 20 s of empty cache after it do
      // not restore the bitrate, but 30 s do.
      host.fill(5);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
      host.fill(0);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
      assertEquals(2_500_000, host.camera().getBitrate());
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
      assertEquals(6_000_000, host.camera().getBitrate());
    }
  }

  @Test
  public void savedClipsAreListedWithTheirSizeForgottenAndPrunedWhenGone() throws Exception {
    preview();
    recordClip("t1", 0);
    // The clip's size is the 24-byte header alone.
    JSONObject saved = backups().getJSONObject(0);
    assertEquals("t1", saved.getString("tag"));
    assertEquals(24, saved.getLong("sizeBytes"));
    // A forgotten clip leaves the list, so after t2 only one entry remains.
    host.call("forgetLocalBackup", new JSObject().put("tag", "t1"));
    recordClip("t2", 100);
    JSONArray left = backups();
    assertEquals(1, left.length());
    assertEquals(124, left.getJSONObject(0).getLong("sizeBytes"));
    // With the clips gone from the gallery, listing prunes their entries.
    clearGallery();
    assertEquals(0, backups().length());
    // The rejection carries org.json's missing-key message for "uri".
    assertEquals("No value for uri", host.call("uploadLocalBackup", new JSObject().put("tag", "t2")).error);
  }

  @Test
  public void uploadGoesUpInChunksResumesWhereTheServerLeftOffAndRejectsOtherwise() throws Exception {
    try (UploadServerStandIn server = new UploadServerStandIn()) {
      preview();
      // 8 << 20 is 8,388,608 bytes, so the clip is 8,388,632 bytes with its header.
      recordClip("big", 8 << 20);
      long total = 24 + (8 << 20);
      events.clear();
      JSObject first = new JSObject().put("tag", "big").put("uploadUrl", server.baseUrl() + "/a");
      String videoId = host.call("uploadLocalBackup", first).data.getString("videoId");
      // Exactly one progress event, after the first 8,388,608 bytes.
      assertEquals(List.of("backupUploadProgress {\"tag\":\"big\",\"sentBytes\":8388608,\"totalBytes\":" + total + "}"), events);

      // The network stalls while the plugin asks where to resume: the question times out and is asked again.
      server.stallNextQuestion();
      JSObject stalled = new JSObject().put("tag", "big").put("uploadUrl", server.baseUrl() + "/c");
      // After the timed-out question is asked again, the upload still ends with the same video id.
      assertEquals(videoId, host.call("uploadLocalBackup", stalled).data.getString("videoId"));

      // Wi-Fi is lost once the first chunk is in.
      host.send("addListener", new JSObject().put("eventName", "backupUploadProgress"), (data, error) -> host.wifi(false));
      // The listener added above stays registered and switches Wi-Fi off on a progress event of
      // this upload.
      JSObject second = new JSObject().put("tag", "big").put("uploadUrl", server.baseUrl() + "/b");
      // Losing Wi-Fi mid-upload rejects with WIFI_REQUIRED.
      assertEquals("WIFI_REQUIRED", host.call("uploadLocalBackup", second).error);
      host.wifi(true);
      // Retrying the same URL once Wi-Fi is back resumes and finishes with the same video id; a
      // further try finds the upload complete.
      assertEquals(videoId, host.call("uploadLocalBackup", second).data.getString("videoId"));
      assertEquals("ALREADY_DONE", host.call("uploadLocalBackup", second).error);

      assertEquals("No value for uri", host.call("uploadLocalBackup", new JSObject().put("tag", "none")).error);
      clearGallery();
      // Unlike the unknown tag above, this entry still exists because no listing pruned it, so the
      // missing file gives its own message.
      assertEquals("The phone copy is no longer on this phone.", host.call("uploadLocalBackup", first).error);
    }
  }

  @Test
  public void getFreeStorageGivesTheMoviesVolumesFreeBytes() {
    // The free space reported is that of the volume holding the Movies folder.
    assertEquals("{\"freeBytes\":1024000000}", host.call("getFreeStorage", NONE).toString());
  }

  @Test
  public void closingTheActivityRemovesTheCameraViewAndFinishesTheRecording() {
    preview();
    host.call("startLocalRecording", new JSObject().put("backupTag", "d"));
    // Destroying the activity while recording removes the camera view and stops the recording at
    // once; the save still completes afterwards.
    host.destroy();
    assertEquals(1, content().getChildCount());
    assertFalse(host.camera().isRecording());
    host.until(() -> events.contains("localBackupSaved {}"));
  }
}
