// Stand-in for RootEncoder (Camera2 source, MediaCodec encoders, RTMP publisher), which no
// registry here serves: it keeps what it is told where a test can read it.
package com.pedro.library.view;

import android.content.Context;
import android.view.SurfaceView;
import com.pedro.encoder.input.gl.render.filters.object.ImageObjectFilterRender;
import com.pedro.encoder.utils.gl.AspectRatioMode;

/** The camera's view; drawing is the renderer's, which is not here. */
public class OpenGlView extends SurfaceView {
  private ImageObjectFilterRender filter;

  public OpenGlView(Context context) {
    super(context);
  }

  /**
   * The mode is ignored here, while RootEncoder's view uses it to fit the preview.
   */
  public void setAspectRatioMode(AspectRatioMode mode) {}

  public void setFilter(ImageObjectFilterRender filter) {
    this.filter = filter;
  }

  public ImageObjectFilterRender getFilter() {
    return filter;
  }
}
