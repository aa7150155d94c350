/*
 * Makes RumbleStatusViewModel instances for injection. Each get() resolves the settings store
 * provider again and passes the store to newInstance, so every call returns a new view model.
 */
package com.meldenor.stream.ui;

import com.meldenor.stream.settings.AppSettingsStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RumbleStatusViewModel_Factory implements Factory<RumbleStatusViewModel> {
  private final Provider<AppSettingsStore> storeProvider;

  private RumbleStatusViewModel_Factory(Provider<AppSettingsStore> storeProvider) {
    this.storeProvider = storeProvider;
  }

  @Override
  public RumbleStatusViewModel get() {
    return newInstance(storeProvider.get());
  }

  public static RumbleStatusViewModel_Factory create(Provider<AppSettingsStore> storeProvider) {
    return new RumbleStatusViewModel_Factory(storeProvider);
  }

  /**
   * A direct constructor call for callers that already hold the store, so it bypasses the
   * provider.
   */
  public static RumbleStatusViewModel newInstance(AppSettingsStore store) {
    return new RumbleStatusViewModel(store);
  }
}
