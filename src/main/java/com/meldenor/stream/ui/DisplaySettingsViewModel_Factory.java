/*
 * Builds DisplaySettingsViewModel instances for Dagger from an AppSettingsStore provider. create()
 * keeps the provider, and get() resolves it and passes the store to newInstance, which calls the
 * constructor.
 */
package com.meldenor.stream.ui;

import com.meldenor.stream.settings.AppSettingsStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DisplaySettingsViewModel_Factory implements Factory<DisplaySettingsViewModel> {
  private final Provider<AppSettingsStore> storeProvider;

  private DisplaySettingsViewModel_Factory(Provider<AppSettingsStore> storeProvider) {
    this.storeProvider = storeProvider;
  }

  @Override
  public DisplaySettingsViewModel get() {
    // Reads the provider on every call, so each get() yields a distinct view model.
    return newInstance(storeProvider.get());
  }

  public static DisplaySettingsViewModel_Factory create(Provider<AppSettingsStore> storeProvider) {
    return new DisplaySettingsViewModel_Factory(storeProvider);
  }

  public static DisplaySettingsViewModel newInstance(AppSettingsStore store) {
    return new DisplaySettingsViewModel(store);
  }
}
