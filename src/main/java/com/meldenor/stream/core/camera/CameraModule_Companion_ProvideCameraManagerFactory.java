/*
 * Supplies CameraManager to the injection graph. Each get() takes a Context from the provider and
 * calls the module's companion method again, with no caching. The static provideCameraManager can
 * be used without an instance, and if it ever returns null, Preconditions throws
 * NullPointerException instead of passing null on.
 */
package com.meldenor.stream.core.camera;

import android.content.Context;
import android.hardware.camera2.CameraManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class CameraModule_Companion_ProvideCameraManagerFactory implements Factory<CameraManager> {
  private final Provider<Context> contextProvider;

  private CameraModule_Companion_ProvideCameraManagerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public CameraManager get() {
    return provideCameraManager(contextProvider.get());
  }

  public static CameraModule_Companion_ProvideCameraManagerFactory create(
      Provider<Context> contextProvider) {
    return new CameraModule_Companion_ProvideCameraManagerFactory(contextProvider);
  }

  public static CameraManager provideCameraManager(Context context) {
    return Preconditions.checkNotNullFromProvides(CameraModule.Companion.provideCameraManager(context));
  }
}
