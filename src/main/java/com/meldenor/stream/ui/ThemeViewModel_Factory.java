/*
 * Makes ThemeViewModel instances for injection. Each get() resolves the settings store provider
 * again and hands the store to newInstance, so every call returns a new view model.
 */
package com.meldenor.stream.ui;

import com.meldenor.stream.settings.AppSettingsStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ThemeViewModel_Factory implements Factory<ThemeViewModel> {
  private final Provider<AppSettingsStore> storeProvider;

  private ThemeViewModel_Factory(Provider<AppSettingsStore> storeProvider) {
    this.storeProvider = storeProvider;
  }

  @Override
  public ThemeViewModel get() {
    return newInstance(storeProvider.get());
  }

  public static ThemeViewModel_Factory create(Provider<AppSettingsStore> storeProvider) {
    return new ThemeViewModel_Factory(storeProvider);
  }

  /**
   * A plain constructor call for callers that already hold the store.
   */
  public static ThemeViewModel newInstance(AppSettingsStore store) {
    return new ThemeViewModel(store);
  }
}
