// Stand-in for RootEncoder (Camera2 source, MediaCodec encoders, RTMP publisher), which no
// registry here serves: it keeps what it is told where a test can read it.
package com.pedro.encoder.input.gl.render.filters.object;

import android.graphics.Bitmap;

/** An image drawn over every frame; scale and position are the renderer's, which is not here. */
public class ImageObjectFilterRender {
  private Bitmap image;

  public void setScale(float x, float y) {}

  public void setPosition(float x, float y) {}

  public void setImage(Bitmap image) {
    this.image = image;
  }

  public Bitmap getImage() {
    return image;
  }
}
