// Stand-in for RootEncoder (com.pedro.*, served by no registry here): the GL renderer's orientation
// settings. The renderer is a device and not rebuilt; the settings are only kept.
package com.pedro.library.view;

import com.pedro.encoder.input.sources.OrientationForced;

public class GlStreamInterface {
  private boolean autoHandleOrientation = true;
  private boolean streamIsPortrait;
  private OrientationForced orientationForced;
  private int streamRotation;

  public void setAutoHandleOrientation(boolean autoHandleOrientation) {
    this.autoHandleOrientation = autoHandleOrientation;
  }

  public void setStreamIsPortrait(boolean streamIsPortrait) { this.streamIsPortrait = streamIsPortrait; }

  public void forceOrientation(OrientationForced orientationForced) { this.orientationForced = orientationForced; }

  public void setStreamRotation(int streamRotation) { this.streamRotation = streamRotation; }
}
