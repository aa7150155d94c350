/*
 * Makes StreamSettingsViewModel instances for injection. The two providers are captured by create,
 * and each get() resolves both again and passes the settings store and stream controller to
 * newInstance, so every call builds a new view model.
 */
package com.meldenor.stream.ui;

import com.meldenor.stream.core.streaming.StreamController;
import com.meldenor.stream.settings.StreamSettingsStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class StreamSettingsViewModel_Factory implements Factory<StreamSettingsViewModel> {
  private final Provider<StreamSettingsStore> storeProvider;

  private final Provider<StreamController> streamControllerProvider;

  private StreamSettingsViewModel_Factory(Provider<StreamSettingsStore> storeProvider,
      Provider<StreamController> streamControllerProvider) {
    this.storeProvider = storeProvider;
    this.streamControllerProvider = streamControllerProvider;
  }

  /**
   * Resolves the store first and the controller second; if the store provider throws, the
   * controller provider is never called.
   */
  @Override
  public StreamSettingsViewModel get() {
    return newInstance(storeProvider.get(), streamControllerProvider.get());
  }

  public static StreamSettingsViewModel_Factory create(Provider<StreamSettingsStore> storeProvider,
      Provider<StreamController> streamControllerProvider) {
    return new StreamSettingsViewModel_Factory(storeProvider, streamControllerProvider);
  }

  /**
   * Calls the constructor directly with dependencies the caller already holds, and skips both
   * providers.
   */
  public static StreamSettingsViewModel newInstance(StreamSettingsStore store,
      StreamController streamController) {
    return new StreamSettingsViewModel(store, streamController);
  }
}
