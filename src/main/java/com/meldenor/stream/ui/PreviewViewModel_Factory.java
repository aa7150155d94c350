/*
 * Builds PreviewViewModel instances for dependency injection. create captures eight providers, and
 * each later get() takes one value from every provider and passes them to newInstance, which calls
 * the constructor directly. Nothing is cached here, so every get() yields a new view model;
 * whether its collaborators are shared depends on how each provider is bound. The argument order
 * in the constructor, get, create and newInstance must match the PreviewViewModel constructor.
 */
package com.meldenor.stream.ui;

import com.meldenor.stream.core.camera.CameraRepository;
import com.meldenor.stream.core.camera.DualCameraController;
import com.meldenor.stream.core.streaming.StreamController;
import com.meldenor.stream.overlay.DeviceStatsMonitor;
import com.meldenor.stream.overlay.MicLevelMonitor;
import com.meldenor.stream.settings.AppSettingsStore;
import com.meldenor.stream.settings.StreamSettingsStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PreviewViewModel_Factory implements Factory<PreviewViewModel> {
  /**
   * Providers are stored instead of resolved values, so the dependencies are looked up again on
   * each get() rather than once when the factory is built.
   */
  private final Provider<CameraRepository> cameraRepositoryProvider;

  private final Provider<DualCameraController> dualCameraControllerProvider;

  private final Provider<StreamController> streamControllerProvider;

  private final Provider<StreamSettingsStore> streamSettingsStoreProvider;

  private final Provider<AppSettingsStore> appSettingsStoreProvider;

  private final Provider<DeviceStatsMonitor> deviceStatsMonitorProvider;

  private final Provider<MicLevelMonitor> micLevelMonitorProvider;

  private final Provider<CompositorEngineHolder> engineHolderProvider;

  /**
   * Private, so instances come only through create; it stores the providers without calling any of
   * them.
   */
  private PreviewViewModel_Factory(Provider<CameraRepository> cameraRepositoryProvider,
      Provider<DualCameraController> dualCameraControllerProvider,
      Provider<StreamController> streamControllerProvider,
      Provider<StreamSettingsStore> streamSettingsStoreProvider,
      Provider<AppSettingsStore> appSettingsStoreProvider,
      Provider<DeviceStatsMonitor> deviceStatsMonitorProvider,
      Provider<MicLevelMonitor> micLevelMonitorProvider,
      Provider<CompositorEngineHolder> engineHolderProvider) {
    this.cameraRepositoryProvider = cameraRepositoryProvider;
    this.dualCameraControllerProvider = dualCameraControllerProvider;
    this.streamControllerProvider = streamControllerProvider;
    this.streamSettingsStoreProvider = streamSettingsStoreProvider;
    this.appSettingsStoreProvider = appSettingsStoreProvider;
    this.deviceStatsMonitorProvider = deviceStatsMonitorProvider;
    this.micLevelMonitorProvider = micLevelMonitorProvider;
    this.engineHolderProvider = engineHolderProvider;
  }

  /**
   * Resolves the providers in parameter order, from the camera repository to the engine holder. If
   * one throws, the providers after it are not called and no view model is made.
   */
  @Override
  public PreviewViewModel get() {
    return newInstance(cameraRepositoryProvider.get(), dualCameraControllerProvider.get(), streamControllerProvider.get(), streamSettingsStoreProvider.get(), appSettingsStoreProvider.get(), deviceStatsMonitorProvider.get(), micLevelMonitorProvider.get(), engineHolderProvider.get());
  }

  /**
   * Wraps the given providers in a new factory on every call; no factory instance is shared
   * between calls.
   */
  public static PreviewViewModel_Factory create(
      Provider<CameraRepository> cameraRepositoryProvider,
      Provider<DualCameraController> dualCameraControllerProvider,
      Provider<StreamController> streamControllerProvider,
      Provider<StreamSettingsStore> streamSettingsStoreProvider,
      Provider<AppSettingsStore> appSettingsStoreProvider,
      Provider<DeviceStatsMonitor> deviceStatsMonitorProvider,
      Provider<MicLevelMonitor> micLevelMonitorProvider,
      Provider<CompositorEngineHolder> engineHolderProvider) {
    return new PreviewViewModel_Factory(cameraRepositoryProvider, dualCameraControllerProvider, streamControllerProvider, streamSettingsStoreProvider, appSettingsStoreProvider, deviceStatsMonitorProvider, micLevelMonitorProvider, engineHolderProvider);
  }

  /**
   * Skips the providers, so callers that already hold all eight dependencies get the same
   * constructor call that get() makes.
   */
  public static PreviewViewModel newInstance(CameraRepository cameraRepository,
      DualCameraController dualCameraController, StreamController streamController,
      StreamSettingsStore streamSettingsStore, AppSettingsStore appSettingsStore,
      DeviceStatsMonitor deviceStatsMonitor, MicLevelMonitor micLevelMonitor,
      CompositorEngineHolder engineHolder) {
    return new PreviewViewModel(cameraRepository, dualCameraController, streamController, streamSettingsStore, appSettingsStore, deviceStatsMonitor, micLevelMonitor, engineHolder);
  }
}
