/*
 * Creates SingleCameraController instances for the dependency graph: create captures a
 * CameraManager provider, and get resolves it and passes the result to newInstance. Because get
 * builds a new controller on every call, code holding this factory as a provider can obtain
 * several separate controllers.
 */
package com.meldenor.stream.core.camera;

import android.hardware.camera2.CameraManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SingleCameraController_Factory implements Factory<SingleCameraController> {
  private final Provider<CameraManager> cameraManagerProvider;

  private SingleCameraController_Factory(Provider<CameraManager> cameraManagerProvider) {
    this.cameraManagerProvider = cameraManagerProvider;
  }

  @Override
  public SingleCameraController get() {
    return newInstance(cameraManagerProvider.get());
  }

  public static SingleCameraController_Factory create(
      Provider<CameraManager> cameraManagerProvider) {
    return new SingleCameraController_Factory(cameraManagerProvider);
  }

  public static SingleCameraController newInstance(CameraManager cameraManager) {
    return new SingleCameraController(cameraManager);
  }
}
