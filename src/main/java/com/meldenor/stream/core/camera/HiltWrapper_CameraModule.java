package com.meldenor.stream.core.camera;

/**
 * Hilt wrapper for {@link com.meldenor.stream.core.camera.CameraModule}.
 */
@dagger.Module(
  includes = {
      CameraModule.class,
  }
)
public final class HiltWrapper_CameraModule {
}
