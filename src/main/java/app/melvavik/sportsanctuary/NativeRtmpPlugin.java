package app.melvavik.sportsanctuary;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.pedro.common.ConnectChecker;
import com.pedro.encoder.input.gl.render.filters.object.ImageObjectFilterRender;
import com.pedro.encoder.input.video.CameraHelper;
import com.pedro.encoder.utils.gl.AspectRatioMode;
import com.pedro.library.rtmp.RtmpCamera2;
import com.pedro.library.view.OpenGlView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native H.264 RTMP/RTMPS publisher for the Live Manager.
 *
 * Frames are hardware encoded on the phone and pushed straight to the
 * destination RTMP URL (the stream key is appended as the final path
 * segment): camera → MediaCodec (H.264) → RTMP.
 *
 * Engine: RootEncoder, which provides the Camera2 source, the MediaCodec
 * H.264/AAC encoders and the RTMP publisher.
 *
 * Methods called from JS:
 *   startPreview({ width, height })       -> resolves { cameraWidth, cameraHeight }
 *                                            once the camera preview is live
 *   stopPreview()                         -> releases the camera + surface
 *   setOverlay({ pngBase64 })             -> composites a PNG onto every frame
 *   setZoom({ level })                    -> sets camera zoom, resolves { level, max }
 *   setAudioMuted({ muted })              -> silences / unsilences the mic
 *   requestKeyFrame()                     -> forces a keyframe while streaming
 *   getFocusInfo()                        -> { manual, maxDiopters }
 *   setManualFocus({ diopters })          -> fixes the lens focus distance
 *   setAutoFocus()                        -> turns autofocus back on
 *   startStream({ url, streamKey,
 *                 localBackup, backupTag }) -> begins the RTMP push.
 *                                            Resolves with { streaming: true }
 *                                            on connect, rejects on failure.
 *   stopStream()                          -> stops the push (keeps preview)
 *   startLocalRecording({ backupTag })    -> records the encoded stream to a
 *                                            local MP4 in getExternalFilesDir(Movies)
 *   stopLocalBackup()                     -> finalises the MP4, resolves { saving }
 *   listLocalBackups()                    -> { backups, saving }
 *   forgetLocalBackup({ tag })            -> drops a saved clip's entry
 *   uploadLocalBackup({ tag, uploadUrl,
 *                       wifiOnly })       -> resumable upload, resolves { videoId }
 *   getFreeStorage()                      -> { freeBytes }
 *
 * Events fired back to JS:
 *   broadcastConnected, broadcastStopped, broadcastFailed { reason },
 *   localBackupSaved, backupUploadProgress { tag, sentBytes, totalBytes }
 */
@CapacitorPlugin(name = "NativeRtmp")
public class NativeRtmpPlugin extends Plugin implements ConnectChecker {
  private static final float MANUAL_FOCUS_MAX_DIOPTERS = 2.0f;

  private RtmpCamera2 camera;
  private OpenGlView glView;
  private ImageObjectFilterRender overlayFilter;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private PluginCall pendingStart;
  private PluginCall pendingPreview;

  private int previewWidth = 1280;
  private int previewHeight = 720;
  private boolean audioMuted = false;

  private void attachSurface(int w, int h) {
    ViewGroup content = getActivity().findViewById(android.R.id.content);
    // Make the WebView transparent so the camera view placed behind it
    // shows through.
    View web = getBridge().getWebView();
    web.setBackgroundColor(Color.TRANSPARENT);
    // The WebView's parent is cleared too, or its own background would still hide the camera view.
    if (web.getParent() instanceof View) ((View) web.getParent()).setBackgroundColor(Color.TRANSPARENT);
    glView = new OpenGlView(getContext());
    glView.setLayoutParams(new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT
    ));
    glView.setAspectRatioMode(AspectRatioMode.Adjust);
    // Insert at index 0 so the camera renders under the WebView's UI.
    content.addView(glView, 0);
    camera = new RtmpCamera2(glView, this);
    surfaceReady = false;
    glView.getHolder().addCallback(new android.view.SurfaceHolder.Callback() {
      @Override
      public void surfaceCreated(android.view.SurfaceHolder holder) {
        surfaceReady = true;
        // Prepare the video encoder (1280×720@30, 6 Mbps) and start the
        // preview. Audio is only prepared when a stream or recording
        // starts.
        if (camera != null && !camera.isOnPreview()) {
          // The encoder is always 1280×720 at 30 fps and 6 Mbps, whatever capture size is picked
          // below.
          videoPrepared = camera.prepareVideo(1280, 720, 30, ABR_HIGH, 0);
          if (!videoPrepared) {
            if (pendingPreview != null) {
              pendingPreview.reject("This phone could not prepare the 720p camera.");
              pendingPreview = null;
            }
            return;
          }
          // Preview at the largest 16:9 size the rear camera supports,
          // up to 1920×1080.
          int[] sz = pickCaptureSize(1920, 1080);
          cameraWidth = sz[0];
          cameraHeight = sz[1];
          camera.startPreview(CameraHelper.Facing.BACK, cameraWidth, cameraHeight, 30, 0);
        }
        if (pendingPreview != null) {
          JSObject r = new JSObject();
          r.put("cameraWidth", cameraWidth);
          r.put("cameraHeight", cameraHeight);
          pendingPreview.resolve(r);
          pendingPreview = null;
        }
        // A startStream that arrived before the surface existed runs now, after the preview is up.
        flushPendingStart();
      }
      @Override public void surfaceChanged(android.view.SurfaceHolder holder, int format, int width, int height) {}
      @Override public void surfaceDestroyed(android.view.SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null && camera.isOnPreview()) camera.stopPreview();
      }
    });
  }

  // Toggled by surfaceCreated/surfaceDestroyed. Lets startStream defer
  // until the surface is ready.
  private boolean surfaceReady = false;

  // SharedPreferences file mapping each backup tag to its saved clip
  // ({ uri, savedAt }).
  private SharedPreferences backupPrefs() {
    return getContext().getSharedPreferences("local_backups", Context.MODE_PRIVATE);
  }

  @PluginMethod
  public void startPreview(final PluginCall call) {
    final int w = call.getInt("width", 1280);
    final int h = call.getInt("height", 720);
    setKeepScreenAwake(true);
    getActivity().runOnUiThread(() -> {
      try {
        if (camera != null && camera.isOnPreview()) {
          call.resolve();
          return;
        }
        previewWidth = w;
        previewHeight = h;
        // Tear down any previous view first; this rejects an earlier startPreview still waiting on
        // its surface.
        if (glView != null) releaseAll();
        // Resolved from surfaceCreated once the camera is live.
        pendingPreview = call;
        attachSurface(w, h);
      } catch (Exception e) {
        call.reject("The phone camera could not be opened: " + e.getMessage());
      }
    });
  }

  // Capture size the preview was started at; reported back by startPreview.
  private int cameraWidth = 0;
  private int cameraHeight = 0;

  @PluginMethod
  public void stopPreview(final PluginCall call) {
    getActivity().runOnUiThread(() -> {
      releaseAll();
      call.resolve();
    });
  }

  @PluginMethod
  public void setOverlay(final PluginCall call) {
    final String pngBase64 = call.getString("pngBase64", "");
    getActivity().runOnUiThread(() -> {
      try {
        // An empty string, or a payload that doesn't decode as an image, resolves without changing
        // the current overlay.
        if (camera == null || pngBase64 == null || pngBase64.isEmpty()) {
          call.resolve();
          return;
        }
        byte[] bytes = Base64.decode(pngBase64, Base64.DEFAULT);
        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bmp == null) {
          call.resolve();
          return;
        }
        if (overlayFilter == null) {
          overlayFilter = new ImageObjectFilterRender();
          // The filter is installed once. Later calls only swap the bitmap on it.
          camera.getGlInterface().setFilter(overlayFilter);
          // Stretch the overlay over the whole frame.
          overlayFilter.setScale(100, 100);
          overlayFilter.setPosition(0, 0);
        }
        overlayFilter.setImage(bmp);
        call.resolve();
      } catch (Exception e) {
        // Overlay failures resolve rather than reject, so a bad image never fails the caller.
        call.resolve();
      }
    });
  }

  @PluginMethod
  public void setZoom(final PluginCall call) {
    final float level = call.getFloat("level", 1f);
    getActivity().runOnUiThread(() -> {
      if (camera == null) {
        call.reject("The camera preview is not open yet.");
        return;
      }
      try {
        // Clamp to the camera's zoom range.
        android.util.Range<Float> range = camera.getZoomRange();
        float lower = range.getLower();
        float upper = range.getUpper();
        // For example, with a range of 1.0 to 8.0, a requested 10 becomes 8.0 and 0.5 becomes 1.0.
        float clamped = Math.max(lower, Math.min(upper, level));
        camera.setZoom(clamped);
        JSObject out = new JSObject();
        out.put("level", clamped);
        out.put("max", upper);
        call.resolve(out);
      } catch (Exception e) {
        call.reject("This phone's camera does not support zoom.");
      }
    });
  }

  // Path of the MP4 currently being recorded.
  private String backupPath = null;
  // Local-backup tag the current recording is writing under, so the
  // saved clip is stored under the right preference key.
  private String backupTag = null;
  private boolean localBackup = false;
  // True while a finished recording is being copied to the gallery on a
  // background thread.
  private volatile boolean backupSaving = false;

  // Start writing the encoded frames to a local MP4 file. Needs the
  // video encoder prepared by the preview; audio is prepared here.
  @PluginMethod
  public void startLocalRecording(final PluginCall call) {
    getActivity().runOnUiThread(() -> {
      if (camera == null) {
        call.reject("The camera preview is not open yet.");
        return;
      }
      boolean prepared;
      try {
        // Audio can only be prepared once prepareVideo has succeeded in surfaceCreated. The &&
        // skips prepareAudio otherwise.
        prepared = videoPrepared && camera.prepareAudio(128 * 1024, 44100, true, false, false);
      } catch (Exception e) {
        prepared = false;
      }
      if (!prepared) {
        call.reject("This phone could not prepare the recording.");
        return;
      }
      // Re-apply the remembered mute after audio has been prepared again.
      if (audioMuted) camera.disableAudio();
      backupTag = call.getString("backupTag", null);
      setKeepScreenAwake(true);
      if (startBackupFile()) call.resolve();
      else call.reject("This phone could not start the recording.");
    });
  }

  @PluginMethod
  public void stopLocalBackup(final PluginCall call) {
    getActivity().runOnUiThread(() -> {
      // Returns immediately; the gallery copy finishes in the background
      // and localBackupSaved fires when it is done.
      finishRecording();
      JSObject out = new JSObject();
      out.put("saving", backupSaving);
      call.resolve(out);
    });
  }

  // True once prepareVideo has succeeded for the current camera session.
  private boolean videoPrepared = false;

  private boolean startBackupFile() {
    if (camera == null) return false;
    // A recording already in progress counts as started. A backup requested at Go Live after
    // startLocalRecording therefore reuses the same file.
    if (camera.isRecording()) return true;
    try {
      File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
      if (dir == null || (!dir.exists() && !dir.mkdirs())) return false;
      String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
      File f = new File(dir, "sport-sanctuary-" + stamp + ".mp4");
      backupPath = f.getAbsolutePath();
      camera.startRecord(backupPath);
      return true;
    } catch (Exception e) {
      backupPath = null;
      return false;
    }
  }

  private void finishRecording() {
    if (camera == null || !camera.isRecording()) return;
    try {
      camera.stopRecord();
    } catch (Exception ignored) {}
    // Copy the path and tag and clear the fields before the background save starts. A new
    // recording can then set them without affecting the clip being saved.
    final String savedPath = backupPath;
    final String savedTag = backupTag;
    backupPath = null;
    backupTag = null;
    // Copy the finished file to the gallery off the UI thread.
    if (savedPath != null) {
      // Set the flag before the thread starts, so stopLocalBackup already reports saving as true.
      backupSaving = true;
      new Thread(() -> saveBackupToMediaStore(savedPath, savedTag)).start();
    }
  }

  // Copy the finished recording into the shared Movies/Sport Sanctuary
  // gallery folder (Android 10+) and store its URI under `tag`. Errors
  // are swallowed; JS is always told through localBackupSaved.
  private void saveBackupToMediaStore(String path, String tag) {
    try {
      // Let the recording file settle before touching it.
      Thread.sleep(1500);
      File src = new File(path);
      // A missing or empty file stores no entry, but the finally block still fires
      // localBackupSaved.
      if (!src.exists() || src.length() == 0) return;
      String savedUri = Uri.fromFile(src).toString();
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        ContentResolver resolver = getContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, src.getName());
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/Sport Sanctuary");
        // IS_PENDING = 1 hides the new item from other apps until the copy is done. Setting it to
        // 0 below publishes it.
        values.put(MediaStore.Video.Media.IS_PENDING, 1);
        Uri uri = resolver.insert(MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
        if (uri != null) {
          try (FileInputStream in = new FileInputStream(src);
               OutputStream out = resolver.openOutputStream(uri)) {
            byte[] buf = new byte[1024 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
          } catch (IOException e) {
            // The copy broke off: drop the hidden gallery item and keep the app-private file under
            // the tag.
            resolver.delete(uri, null, null);
            uri = null;
          }
        }
        if (uri != null) {
          values.clear();
          values.put(MediaStore.Video.Media.IS_PENDING, 0);
          resolver.update(uri, values, null, null);
          savedUri = uri.toString();
          // Now in the system gallery — drop the app-private copy.
          src.delete();
        }
      }
      if (tag != null) {
        JSONObject entry = new JSONObject();
        entry.put("uri", savedUri);
        entry.put("savedAt", System.currentTimeMillis());
        backupPrefs().edit().putString(tag, entry.toString()).apply();
      }

    } catch (Exception ignored) {
    } finally {
      // Tell JS we're done, whether a clip was saved or not.
      backupSaving = false;
      // This fires on every path, including errors, so JS can always clear its saving state.
      notifyListeners("localBackupSaved", new JSObject());
    }
  }

  // Returns every saved clip whose file still exists plus the saving
  // flag. Entries whose file is gone or unreadable are pruned.
  @PluginMethod
  public void listLocalBackups(PluginCall call) {
    JSONArray out = new JSArray();
    SharedPreferences prefs = backupPrefs();
    SharedPreferences.Editor ed = prefs.edit();
    for (String tag : prefs.getAll().keySet()) {
      try {
        JSONObject entry = new JSONObject(prefs.getString(tag, "{}"));
        long size = sizeOf(Uri.parse(entry.getString("uri")));
        // A size of 0 (a plain file that is gone) or -1 (a content URI that can't be queried)
        // prunes the entry.
        if (size <= 0) {
          // Stale metadata — the clip is gone, prune it.
          ed.remove(tag);
          continue;
        }
        JSObject o = new JSObject();
        o.put("tag", tag);
        o.put("sizeBytes", size);
        o.put("savedAt", entry.optLong("savedAt"));
        out.put(o);
      } catch (Exception e) {
        ed.remove(tag);
      }
    }
    // All prunes are written together after the loop, not while the keys are still being read.
    ed.apply();
    JSObject r = new JSObject();
    r.put("backups", out);
    r.put("saving", backupSaving);
    call.resolve(r);
  }

  // Size in bytes of a plain file URI or a content URI; -1 if the
  // content URI can't be queried.
  private long sizeOf(Uri uri) {
    if ("file".equals(uri.getScheme())) {
      // File.length() returns 0 for a missing file, which the caller treats as gone.
      return new File(uri.getPath()).length();
    }
    try (android.database.Cursor c = getContext().getContentResolver()
        .query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
      if (c != null && c.moveToFirst()) return c.getLong(0);
    } catch (Exception ignored) {}
    return -1;
  }

  @PluginMethod
  public void forgetLocalBackup(PluginCall call) {
    String tag = call.getString("tag", "");
    backupPrefs().edit().remove(tag).apply();
    call.resolve();
  }

  // True when the active network is Wi-Fi or Ethernet. Used by
  // uploadLocalBackup to enforce the Wi-Fi-only setting.
  private boolean onWifi() {
    ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm == null) return false;
    android.net.Network active = cm.getActiveNetwork();
    NetworkCapabilities caps = cm.getNetworkCapabilities(active);
    return caps != null && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
  }

  // Largest true-16:9 rear-camera size no wider than maxW. Falls back to
  // { maxW, maxH } when none is at least 1280 wide.
  private int[] pickCaptureSize(int maxW, int maxH) {
    int bestW = 0, bestH = 0;
    try {
      java.util.List<android.util.Size> sizes = camera.getResolutionsBack();
      for (android.util.Size s : sizes) {
        int w = s.getWidth(), h = s.getHeight();
        // Keep only exact 16:9 sizes. 1920×1080 passes because 1920·9 = 1080·16 = 17280, while
        // 1440×1080 is skipped.
        if (w * 9 != h * 16) continue;
        // The list order isn't relied on; this keeps the widest qualifying size no wider than
        // maxW.
        if (w > maxW || w <= bestW) continue;
        bestW = w; bestH = h;
      }
    } catch (Exception ignored) {}
    // A best width under 1280 includes the case where the size query threw and left it at 0.
    if (bestW < 1280) { bestW = maxW; bestH = maxH; }
    return new int[]{bestW, bestH};
  }

  private void runStartStream(PluginCall call) {
    if (camera == null) {
      call.reject("The camera preview is not open yet.");
      return;
    }
    pendingStart = call;
    // If the surface is already up, start now; otherwise surfaceCreated
    // flushes the pending start.
    if (surfaceReady) flushPendingStart();
  }

  private void runStopStream(PluginCall call) {
    if (camera != null && camera.isStreaming()) camera.stopStream();
    call.resolve();
  }

  @PluginMethod
  public void startStream(final PluginCall call) {
    getActivity().runOnUiThread(() -> runStartStream(call));
  }

  @PluginMethod
  public void stopStream(final PluginCall call) {
    getActivity().runOnUiThread(() -> runStopStream(call));
  }

  private void flushPendingStart() {
    PluginCall call = pendingStart;
    if (call == null || camera == null) return;
    pendingStart = null;
    String url = call.getString("url", "");
    String streamKey = call.getString("streamKey", "");
    if (url == null || url.isEmpty() || streamKey == null || streamKey.isEmpty()) {
      call.reject("This broadcast has no destination yet.");
      return;
    }
    // The audio encoder is prepared here, at Go Live, not at preview time.
    boolean prepared;
    try {
      // Same rule as for recording: without prepared video, audio is not prepared and the start is
      // rejected.
      prepared = videoPrepared && camera.prepareAudio(128 * 1024, 44100, true, false, false);
    } catch (Exception e) {
      call.reject("This phone could not prepare the 720p broadcast: " + e.getMessage());
      return;
    }
    // Re-apply the remembered mute after preparing audio, before the push begins.
    if (prepared && audioMuted) {
      camera.disableAudio();
    }
    if (!prepared) {
      call.reject("This phone could not prepare the 720p broadcast.");
      return;
    }
    // The key goes in as the last path segment, joined with a single '/'.
    String rtmpUrl = url.endsWith("/") ? url + streamKey : url + "/" + streamKey;
    // getBoolean may return null; Boolean.TRUE.equals treats that as false.
    localBackup = Boolean.TRUE.equals(call.getBoolean("localBackup", false));
    if (localBackup) {
      backupTag = call.getString("backupTag", null);
    }
    // Resolved by onConnectionSuccess, rejected by onConnectionFailed or
    // the 20 s timeout below.
    pendingStart = call;
    setKeepScreenAwake(true);
    camera.startStream(rtmpUrl);
    mainHandler.postDelayed(() -> {
      // The timeout acts only if this same call is still pending. onConnectionSuccess and
      // onConnectionFailed clear pendingStart first, under the same lock, so the timer does nothing
      // once either has fired.
      boolean timedOut;
      synchronized (this) { timedOut = pendingStart == call; if (timedOut) pendingStart = null; }
      if (timedOut) {
        if (camera != null && camera.isStreaming()) camera.stopStream();
        call.reject("YouTube did not accept video from this phone in time.");
      }
    }, 20_000);
  }

  // ABR: sampled every ABR_SAMPLE_MS while streaming. Steps down to
  // ABR_LOW on congestion or when the send cache fills while the
  // measured bitrate is low; steps back up to ABR_HIGH after three
  // clean samples.
  private static final int ABR_HIGH = 6_000_000;
  private static final int ABR_LOW = 2_500_000;
  private static final int ABR_DROP_BELOW = 7_000_000;
  private static final int ABR_RESTORE_ABOVE = 8_000_000;
  private static final long ABR_SAMPLE_MS = 10_000L;
  private int abrTarget = ABR_HIGH;
  private int abrGoodSamples = 0;
  // Latest bitrate reported through onNewBitrate.
  private volatile long lastMeasuredBitrate = 0;
  private final Runnable abrTick = new Runnable() {
    @Override
    public void run() {
      sampleAndAdapt();
      // The loop stops rescheduling itself once streaming ends, so it needs no explicit stop on
      // that path.
      if (camera != null && camera.isStreaming()) {
        mainHandler.postDelayed(this, ABR_SAMPLE_MS);
      }
    }
  };

  private void startAbrLoop() {
    // Remove any queued tick first, so a reconnect never runs two sampling loops at once.
    mainHandler.removeCallbacks(abrTick);
    abrTarget = ABR_HIGH;
    abrGoodSamples = 0;
    mainHandler.postDelayed(abrTick, ABR_SAMPLE_MS);
  }

  private void stopAbrLoop() {
    mainHandler.removeCallbacks(abrTick);
  }

  private void sampleAndAdapt() {
    if (camera == null || !camera.isStreaming()) return;
    boolean bad;
    float fill;
    try {
      bad = camera.getStreamClient().hasCongestion(20f);
      int cacheSize = camera.getStreamClient().getCacheSize();
      fill = cacheSize > 0
          ? (float) camera.getStreamClient().getItemsInCache() / cacheSize
          : 0f;
    } catch (Exception e) {
      return;
    }
    // Estimate of what the link could carry: the last measurement (or
    // the current target), scaled up when there is no congestion.
    long estimate = lastMeasuredBitrate > 0 ? lastMeasuredBitrate : abrTarget;
    if (!bad) {
      estimate = (long) (estimate * (fill < 0.02f ? 1.5f : 1.1f));
    }
    if (abrTarget == ABR_HIGH) {
      // At the high rate, drop to the low rate on congestion, or when the estimate is under
      // 7,000,000 with more than 10% of the cache queued. For example, an estimate of 4,400,000 at
      // 5% fill keeps the high rate.
      if (bad || (estimate < ABR_DROP_BELOW && fill > 0.1f)) {
        abrTarget = ABR_LOW;
        abrGoodSamples = 0;
        camera.setVideoBitrateOnFly(ABR_LOW);
      }
    } else {
      // Only a sample with no congestion and under 2% fill counts toward recovery, and any other
      // sample restarts the count. At one sample every 10 s, the earliest step back up comes 30 s
      // after a drop.
      if (!bad && fill < 0.02f) {
        abrGoodSamples++;
      } else {
        abrGoodSamples = 0;
      }
      // 3 clean samples at the low rate → step back up.
      if (abrGoodSamples >= 3) {
        abrTarget = ABR_HIGH;
        abrGoodSamples = 0;
        camera.setVideoBitrateOnFly(ABR_HIGH);
      }
    }
  }

  private void releaseAll() {
    stopAbrLoop();
    setKeepScreenAwake(false);
    // Reject any waiting calls so their JS promises don't stay open after the camera is torn down.
    if (pendingPreview != null) {
      pendingPreview.reject("The camera preview was closed before it opened.");
      pendingPreview = null;
    }
    if (pendingStart != null) {
      pendingStart.reject("The broadcast was stopped before YouTube connected.");
      pendingStart = null;
    }
    if (camera != null) {
      // Finalise any in-flight local recording before the encoders go away.
      finishRecording();
      if (camera.isStreaming()) camera.stopStream();
      if (camera.isOnPreview()) camera.stopPreview();
      camera = null;
    }
    overlayFilter = null;
    // Cleared so audio can't be prepared again until a new surface has prepared video.
    videoPrepared = false;
    surfaceReady = false;
    if (glView != null && glView.getParent() instanceof ViewGroup) {
      ((ViewGroup) glView.getParent()).removeView(glView);
    }
    glView = null;
  }

  private void setKeepScreenAwake(final boolean awake) {
    getActivity().runOnUiThread(() -> {
      if (awake) {
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } else {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
    });
  }

  // ---- ConnectChecker callbacks ----
  @Override public void onConnectionStarted(String url) {}
  @Override public void onConnectionSuccess() {
    // Take and clear the pending call, under the lock the 20 s timeout on the main thread also
    // takes, before settling it, so the timeout and a later failure can't settle it a second time.
    PluginCall call;
    synchronized (this) { call = pendingStart; pendingStart = null; }
    if (call != null) {
      JSObject ret = new JSObject();
      ret.put("streaming", true);
      call.resolve(ret);
    }
    // Start the ABR sampler and, if requested, the local backup recording.
    mainHandler.post(() -> startAbrLoop());
    if (localBackup) {
      getActivity().runOnUiThread(() -> {
        startBackupFile();
      });
    }
    notifyListeners("broadcastConnected", new JSObject());
  }
  @Override public void onConnectionFailed(String reason) {
    PluginCall call;
    synchronized (this) { call = pendingStart; pendingStart = null; }
    mainHandler.post(() -> stopAbrLoop());
    if (call != null) call.reject("YouTube rejected the phone's video feed: " + reason);
    JSObject ev = new JSObject();
    ev.put("reason", reason);
    notifyListeners("broadcastFailed", ev);
    getActivity().runOnUiThread(() -> {
      if (camera != null && camera.isStreaming()) camera.stopStream();
    });
  }
  @Override public void onNewBitrate(long bitrate) {
    lastMeasuredBitrate = bitrate;
  }
  @Override public void onDisconnect() {
    mainHandler.post(() -> stopAbrLoop());
    notifyListeners("broadcastStopped", new JSObject());
  }
  @Override public void onAuthError() {
    notifyListeners("broadcastFailed", new JSObject());
  }
  @Override public void onAuthSuccess() {}

  /**
   * Force the encoder to emit a keyframe now, if streaming.
   */
  @PluginMethod
  public void requestKeyFrame(final PluginCall call) {
    getActivity().runOnUiThread(() -> runRequestKeyFrame(call));
  }

  private void runRequestKeyFrame(PluginCall call) {
    if (camera != null && camera.isStreaming()) camera.requestKeyFrame();
    call.resolve();
  }

  /**
   * Silence (or un-silence) the mic. The setting is remembered and
   * applied again whenever audio is prepared.
   */
  @PluginMethod
  public void setAudioMuted(final PluginCall call) {
    final boolean muted = Boolean.TRUE.equals(call.getBoolean("muted", false));
    getActivity().runOnUiThread(() -> runSetAudioMuted(muted, call));
  }

  private void runSetAudioMuted(boolean muted, PluginCall call) {
    audioMuted = muted;
    if (camera != null) {
      try {
        if (muted) camera.disableAudio();
        else camera.enableAudio();
      } catch (Exception ignored) {}
    }
    JSObject out = new JSObject();
    out.put("muted", muted);
    call.resolve(out);
  }

  // Query the rear camera's focus hardware. LENS_INFO_MINIMUM_FOCUS_DISTANCE
  // is the closest focus in diopters (0 = fixed focus). Manual focus needs
  // AF mode OFF and the MANUAL_SENSOR capability.
  @PluginMethod
  public void getFocusInfo(PluginCall call) {
    boolean manual = false;
    float max = 0f;
    try {
      android.hardware.camera2.CameraManager mgr = (android.hardware.camera2.CameraManager)
          getContext().getSystemService(Context.CAMERA_SERVICE);
      String id = rearCameraId(mgr);
      android.hardware.camera2.CameraCharacteristics ch = mgr.getCameraCharacteristics(id);
      Float minFocus = ch.get(android.hardware.camera2.CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
      boolean canAfOff = containsMode(ch.get(android.hardware.camera2.CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES),
          android.hardware.camera2.CameraMetadata.CONTROL_AF_MODE_OFF);
      boolean canManual = containsMode(ch.get(android.hardware.camera2.CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES),
          android.hardware.camera2.CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR);
      if (minFocus != null && minFocus > 0 && canAfOff && canManual) {
        manual = true;
        // Report no more than MANUAL_FOCUS_MAX_DIOPTERS. For example, a lens that focuses down to
        // 10 diopters reports 2.0.
        max = Math.min(minFocus, MANUAL_FOCUS_MAX_DIOPTERS);
      }
    } catch (Exception ignored) {}
    JSObject r = new JSObject();
    r.put("manual", manual);
    r.put("maxDiopters", max);
    call.resolve(r);
  }

  @PluginMethod
  public void setAutoFocus(PluginCall call) {
    getActivity().runOnUiThread(() -> runSetAutoFocus(call));
  }

  @PluginMethod
  public void setManualFocus(final PluginCall call) {
    final float diopters = call.getFloat("diopters", 0f);
    getActivity().runOnUiThread(() -> runSetManualFocus(call, diopters));
  }

  // Turns autofocus off and fixes the lens at `diopters` (clamped to
  // 0..MANUAL_FOCUS_MAX_DIOPTERS). Rejects if autofocus can't be
  // disabled; on an error autofocus is switched back on.
  private void runSetManualFocus(PluginCall call, float diopters) {
    if (camera == null) { call.reject("The camera preview is not open yet."); return; }
    try {
      float d = Math.max(0f, Math.min(MANUAL_FOCUS_MAX_DIOPTERS, diopters));
      // If autofocus is already off, disabling it is skipped and the distance is set directly.
      if (!camera.isAutoFocusEnabled() || camera.disableAutoFocus()) {
        camera.setFocusDistance(d);
        JSObject r = new JSObject();
        r.put("diopters", d);
        call.resolve(r);
      } else {
        call.reject("This phone does not allow manual focus.");
      }
    } catch (Exception e) {
      // Put autofocus back on, so a failed attempt doesn't leave the lens stuck.
      try { camera.enableAutoFocus(); } catch (Exception ignored) {}
      call.reject("Manual focus is not available on this phone.");
    }
  }

  private void runSetAutoFocus(PluginCall call) {
    if (camera == null) { call.reject("The camera preview is not open yet."); return; }
    boolean ok = false;
    try { ok = camera.enableAutoFocus(); } catch (Exception ignored) {}
    JSObject r = new JSObject();
    r.put("auto", ok);
    call.resolve(r);
  }

  private static boolean containsMode(int[] modes, int mode) {
    if (modes == null) return false;
    for (int m : modes) if (m == mode) return true;
    return false;
  }

  // The first back-facing camera id, else the first camera.
  private static String rearCameraId(android.hardware.camera2.CameraManager mgr) throws Exception {
    String[] ids = mgr.getCameraIdList();
    for (String id : ids) {
      android.hardware.camera2.CameraCharacteristics ch = mgr.getCameraCharacteristics(id);
      Integer facing = ch.get(android.hardware.camera2.CameraCharacteristics.LENS_FACING);
      if (facing != null && facing == android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK) {
        return id;
      }
    }
    // With no cameras at all this throws. getFocusInfo catches it and reports manual as false.
    if (ids.length == 0) throw new Exception("No camera");
    return ids[0];
  }

  @Override
  public void handleOnDestroy() {
    // Release the camera and view before the plugin itself is torn down.
    releaseAll();
    super.handleOnDestroy();
  }

  // ---- Local encoder backup ----------------------------------------

  @PluginMethod
  public void getFreeStorage(PluginCall call) {
    try {
      File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES);
      // Falls back to internal storage when the external files dir isn't available.
      if (dir == null) dir = getContext().getFilesDir();
      StatFs stat = new StatFs(dir.getAbsolutePath());
      long free = stat.getAvailableBytes();
      JSObject out = new JSObject();
      out.put("freeBytes", free);
      call.resolve(out);
    } catch (Exception e) {
      call.reject("Could not read free storage: " + e.getMessage());
    }
  }

  /**
   * Resumable PUT upload of a saved clip to `uploadUrl` in 8 MiB chunks,
   * on a worker thread. Each attempt first asks the server how much it
   * already has and resumes from there. Dropped connections (I/O errors)
   * are retried up to six times with a growing pause; any other error
   * rejects at once. Resolves with { videoId }.
   */
  @PluginMethod
  public void uploadLocalBackup(PluginCall call) {
    String tag = call.getString("tag", "");
    String uploadUrl = call.getString("uploadUrl", "");
    // Wi-Fi-only defaults to true.
    final boolean wifiOnly = !Boolean.FALSE.equals(call.getBoolean("wifiOnly", true));
    // The upload outlives this bridge call.
    call.setKeepAlive(true);
    new Thread(() -> {
      try {
        SharedPreferences prefs = backupPrefs();
        // An unknown tag reads as "{}", so getString throws and the call rejects with the JSON
        // error message.
        String uriStr = new JSONObject(prefs.getString(tag, "{}")).getString("uri");
        Uri uri = Uri.parse(uriStr);
        long total = sizeOf(uri);
        // Both a missing file (size 0) and a content URI that can't be queried (-1) end here.
        if (total <= 0) throw new Exception("The phone copy is no longer on this phone.");
        String videoId = null;
        int attempt = 0;
        while (videoId == null) {
          try {
            // This is a plain Exception, so losing Wi-Fi rejects at once with "WIFI_REQUIRED"
            // instead of waiting out the retry budget.
            if (wifiOnly && !onWifi()) throw new Exception("WIFI_REQUIRED");
            // Where did a prior attempt leave off?
            long offset = queryUploadOffset(uploadUrl, total)[0];
            // This is a plain Exception, not an IOException, so it is not retried. The call
            // rejects with the message "ALREADY_DONE".
            if (offset == -2) throw new Exception("ALREADY_DONE");
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
              long skipped = 0;
              // skip() may skip fewer bytes than asked, so loop until the stream sits exactly at
              // the server's offset.
              while (skipped < offset) {
                long s = in.skip(offset - skipped);
                if (s <= 0) throw new Exception("Could not read the phone copy.");
                skipped += s;
              }
              byte[] buf = new byte[8 * 1024 * 1024];
              long done = offset;
              while (videoId == null) {
                if (wifiOnly && !onWifi()) throw new Exception("WIFI_REQUIRED");
                int n = 0;
                // Fill the whole buffer, because a single read may return fewer bytes. Only the
                // final chunk of the file comes out shorter than 8 MiB.
                while (n < buf.length) {
                  int r = in.read(buf, n, buf.length - n);
                  if (r <= 0) break;
                  n += r;
                }
                // The file ran out while the server still expected more bytes. This is not an
                // IOException, so it is not retried.
                if (n == 0) throw new Exception("The phone copy ended early.");
                HttpURLConnection conn = (HttpURLConnection) new URL(uploadUrl).openConnection();
                conn.setRequestMethod("PUT");
                conn.setDoOutput(true);
                conn.setConnectTimeout(20_000);
                conn.setReadTimeout(120_000);
                conn.setFixedLengthStreamingMode(n);
                conn.setRequestProperty("Content-Type", "video/mp4");
                // The range is inclusive at both ends. For example, the first chunk of a
                // 20,000,000-byte file is "bytes 0-8388607/20000000".
                conn.setRequestProperty("Content-Range",
                    "bytes " + done + "-" + (done + n - 1) + "/" + total);
                try (OutputStream out = conn.getOutputStream()) {
                  out.write(buf, 0, n);
                }
                int code = conn.getResponseCode();
                // The final response carries the created resource as JSON, and its "id" is
                // returned as videoId.
                if (code == 200 || code == 201) {
                  videoId = new JSONObject(readBody(conn)).getString("id");
                  break;
                }
                // 308 means the chunk was stored and more bytes are expected. 200 or 201 means the
                // upload is complete.
                if (code != 308) {
                  throw new IOException("YouTube upload error " + code);
                }
                done += n;
                JSObject p = new JSObject();
                p.put("tag", tag);
                p.put("sentBytes", done);
                p.put("totalBytes", total);
                notifyListeners("backupUploadProgress", p);
                // A chunk got through: reset the retry budget.
                attempt = 0;
              }
            }
          } catch (IOException e) {
            // The pauses grow by 3 s per failed attempt: 3, 6, 9, 12, 15 and 18 s. The seventh
            // consecutive I/O failure rejects. Only IOException reaches here; the plain Exceptions
            // thrown above reject the call at once.
            if (++attempt > 6) {
              throw new Exception("The upload keeps dropping. Try again on a stronger connection.");
            }
            Thread.sleep(attempt * 3000L);
          }
        }
        JSObject out = new JSObject();
        out.put("videoId", videoId);
        call.resolve(out);
      } catch (Exception e) {
        call.reject(e.getMessage() == null ? "Upload failed." : e.getMessage());
      } finally {
        // Runs on every outcome, so the kept-alive call is always released.
        call.setKeepAlive(false);
      }
    }).start();
  }

  // Ask the upload URL how many bytes it has already acknowledged, so a
  // retried upload continues instead of restarting.
  // {offset} = resume there; {-2} = the upload is already complete.
  private long[] queryUploadOffset(String uploadUrl, long total) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(uploadUrl).openConnection();
    conn.setRequestMethod("PUT");
    conn.setDoOutput(true);
    // On a stalled network the question times out as an IOException, which the upload retries.
    conn.setConnectTimeout(20_000);
    conn.setReadTimeout(20_000);
    conn.setFixedLengthStreamingMode(0);
    conn.setRequestProperty("Content-Range", "bytes */" + total);
    conn.getOutputStream().close();
    int code = conn.getResponseCode();
    if (code == 200 || code == 201) return new long[]{-2};
    if (code != 308) {
      throw new Exception("YouTube upload check failed (" + code + ")");
    }
    String range = conn.getHeaderField("Range");
    // With no Range header the server holds nothing yet, so the upload starts from byte 0.
    if (range == null) return new long[]{0};
    // The Range header has the form "bytes=0-N", where N is the last byte the server holds. The
    // upload resumes at N + 1. For example, "bytes=0-8388607" gives 8388608, the start of the
    // second 8 MiB chunk.
    long last = Long.parseLong(range.substring(range.indexOf('-') + 1));
    return new long[]{last + 1};
  }

  // Best-effort read of a response body as UTF-8; returns "" on any error.
  private String readBody(HttpURLConnection conn) {
    try {
      InputStream in = conn.getInputStream();
      if (in == null) return "";
      try {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
        return b.toString("UTF-8");
      } finally {
        in.close();
      }
    } catch (Exception e) {
      return "";
    }
  }
}
