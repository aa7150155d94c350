/*
 * Creates DualCameraController instances for the dependency graph from a CameraManager and a
 * source of SingleCameraController objects. create captures both providers, and get builds a new
 * controller on each call.
 */
package com.meldenor.stream.core.camera;

import android.hardware.camera2.CameraManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DualCameraController_Factory implements Factory<DualCameraController> {
  private final Provider<CameraManager> cameraManagerProvider;

  private final Provider<SingleCameraController> controllerProvider;

  private DualCameraController_Factory(Provider<CameraManager> cameraManagerProvider,
      Provider<SingleCameraController> controllerProvider) {
    this.cameraManagerProvider = cameraManagerProvider;
    this.controllerProvider = controllerProvider;
  }

  @Override
  public DualCameraController get() {
    // Only the CameraManager is resolved here. The SingleCameraController provider is handed over
    // unresolved, so the dual controller decides when, and how many times, to request single
    // controllers.
    return newInstance(cameraManagerProvider.get(), controllerProvider);
  }

  public static DualCameraController_Factory create(Provider<CameraManager> cameraManagerProvider,
      Provider<SingleCameraController> controllerProvider) {
    return new DualCameraController_Factory(cameraManagerProvider, controllerProvider);
  }

  public static DualCameraController newInstance(CameraManager cameraManager,
      javax.inject.Provider<SingleCameraController> controllerProvider) {
    return new DualCameraController(cameraManager, controllerProvider);
  }
}
