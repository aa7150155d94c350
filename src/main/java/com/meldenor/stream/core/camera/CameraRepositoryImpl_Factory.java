/*
 * Creates CameraRepositoryImpl instances for the dependency graph: get resolves the CameraManager
 * provider captured by create and hands the result to newInstance, which calls the constructor.
 */
package com.meldenor.stream.core.camera;

import android.hardware.camera2.CameraManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CameraRepositoryImpl_Factory implements Factory<CameraRepositoryImpl> {
  private final Provider<CameraManager> cameraManagerProvider;

  private CameraRepositoryImpl_Factory(Provider<CameraManager> cameraManagerProvider) {
    this.cameraManagerProvider = cameraManagerProvider;
  }

  @Override
  public CameraRepositoryImpl get() {
    return newInstance(cameraManagerProvider.get());
  }

  public static CameraRepositoryImpl_Factory create(
      Provider<CameraManager> cameraManagerProvider) {
    return new CameraRepositoryImpl_Factory(cameraManagerProvider);
  }

  /**
   * Static entry point for building the repository directly from a CameraManager, with no provider
   * involved.
   */
  public static CameraRepositoryImpl newInstance(CameraManager cameraManager) {
    return new CameraRepositoryImpl(cameraManager);
  }
}
