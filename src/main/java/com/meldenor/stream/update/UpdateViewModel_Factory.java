/*
 * Assembles UpdateViewModel from three providers: an AppUpdater, an AppSettingsStore and a
 * StreamController. create() only stores the providers. Each get() resolves all three and forwards
 * them to newInstance(), which calls the constructor, so a new view model results per call.
 */
package com.meldenor.stream.update;

import com.meldenor.stream.core.streaming.StreamController;
import com.meldenor.stream.core.update.AppUpdater;
import com.meldenor.stream.settings.AppSettingsStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class UpdateViewModel_Factory implements Factory<UpdateViewModel> {
  /**
   * Nothing is fetched from these providers until get() runs.
   */
  private final Provider<AppUpdater> updaterProvider;

  private final Provider<AppSettingsStore> storeProvider;

  private final Provider<StreamController> streamControllerProvider;

  private UpdateViewModel_Factory(Provider<AppUpdater> updaterProvider,
      Provider<AppSettingsStore> storeProvider,
      Provider<StreamController> streamControllerProvider) {
    this.updaterProvider = updaterProvider;
    this.storeProvider = storeProvider;
    this.streamControllerProvider = streamControllerProvider;
  }

  @Override
  public UpdateViewModel get() {
    // Providers are resolved left to right in the constructor's argument order: updater, then
    // store, then stream controller.
    return newInstance(updaterProvider.get(), storeProvider.get(), streamControllerProvider.get());
  }

  public static UpdateViewModel_Factory create(Provider<AppUpdater> updaterProvider,
      Provider<AppSettingsStore> storeProvider,
      Provider<StreamController> streamControllerProvider) {
    return new UpdateViewModel_Factory(updaterProvider, storeProvider, streamControllerProvider);
  }

  /**
   * Takes already resolved dependencies and invokes the constructor directly, without going
   * through any provider.
   */
  public static UpdateViewModel newInstance(AppUpdater updater, AppSettingsStore store,
      StreamController streamController) {
    return new UpdateViewModel(updater, store, streamController);
  }
}
