// The host's side of the app, for the tests and the example: the phone and the web app that
// Robolectric and this network lack. Starts MainActivity with a rear camera, Wi-Fi, free space on
// the Movies folder's volume and the media provider stand-in; creates the camera view's surface
// once the plugin adds the view, as the display would; sends the web app's calls.
package app.melvavik.sportsanctuary;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Range;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.pedro.library.rtmp.RtmpCamera2;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public class Host {
  /** The events that the plugin's javadoc names. */
  static final String[] EVENTS = {"broadcastConnected", "broadcastStopped", "broadcastFailed",
      "localBackupSaved", "backupUploadProgress"};

  /** What came back for one call: data when it resolved, error when it was rejected. */
  public static class Reply implements PluginCall.Listener {
    public volatile JSObject data;
    public volatile String error;

    @Override
    public void settled(JSObject data, String error) {
      this.data = data;
      this.error = error;
    }

    @Override
    public String toString() {
      return error != null ? "rejected: " + error : String.valueOf(data);
    }
  }

  public final CameraCharacteristics rear = ShadowCameraCharacteristics.newCameraCharacteristics();
  public final ActivityController<MainActivity> controller;
  public final MainActivity activity;

  /** Each event that the plugin fires goes to onEvent as "name {data}". */
  public Host(Consumer<String> onEvent) {
    ShadowCameraCharacteristics camera = shadowOf(rear);
    camera.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
    camera.set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f);
    camera.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES,
        new int[] {CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO});
    camera.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[] {
        CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
        CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR});
    camera.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(1f, 8f));
    setSizes(new Size(3840, 2160), new Size(1920, 1080), new Size(1440, 1080), new Size(1280, 720));
    shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", rear);
    ShadowStatFs.registerStats(
        RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_MOVIES),
        1_000_000, 500_000, 250_000);
    Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");

    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    // A WebView draws white until told otherwise.
    activity.getBridge().getWebView().setBackgroundColor(Color.WHITE);
    wifi(true);
    ViewGroup content = activity.findViewById(android.R.id.content);
    content.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
      @Override
      public void onChildViewAdded(View parent, View child) {
        if (!(child instanceof SurfaceView)) return;
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) child).getFakeSurfaceHolder();
        // Android calls surfaceCreated only once a real surface exists, but here the fake holder's
        // callbacks run on the next main-looper pass after any SurfaceView is added.
        new Handler(Looper.getMainLooper()).post(() -> {
          for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        });
      }

      @Override
      public void onChildViewRemoved(View parent, View child) {}
    });
    for (String event : EVENTS) {
      send("addListener", new JSObject().put("eventName", event), (data, error) -> onEvent.accept(event + " " + data));
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** The rear camera's output sizes. */
  public void setSizes(Size... sizes) {
    StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
    for (Size size : sizes) map.addOutputSize(size);
    shadowOf(rear).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
  }

  /** The active network: Wi-Fi, or cellular. */
  public void wifi(boolean on) {
    ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    shadowOf(caps).addTransportType(on ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
  }

  /** The camera that the plugin made last. */
  public RtmpCamera2 camera() {
    return RtmpCamera2.latest;
  }

  /** The network's state: the stream client's cache filled to that percent. */
  public void fill(int percent) {
    RtmpCamera2.StreamClient client = camera().getStreamClient();
    // A real stream client's cache fills only as packets back up on a slow link, but here the
    // count is set directly and rounded down. For example, 30 percent of a 200-item cache gives 60
    // items.
    client.setItemsInCache(percent * client.getCacheSize() / 100);
  }

  public void destroy() {
    controller.pause().stop().destroy();
  }

  public void send(String method, JSObject options, PluginCall.Listener listener) {
    activity.getBridge().callPluginMethod("NativeRtmp", method, new PluginCall(options, listener));
  }

  public Reply send(String method, JSObject options) {
    Reply reply = new Reply();
    send(method, options, reply);
    return reply;
  }

  /** Sends the call and runs the main looper until it has settled. */
  public Reply call(String method, JSObject options) {
    Reply reply = send(method, options);
    until(() -> reply.data != null || reply.error != null);
    return reply;
  }

  /** Runs the main looper, and lets other threads run, until done holds (at most 30 s). */
  public void until(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 30_000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("Still waiting after 30 s");
      try {
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
