/*
 * Builds PipSettingsViewModel instances for Dagger from an AppSettingsStore provider. create()
 * wraps the provider, and get() resolves it and forwards the store to newInstance.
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
public final class PipSettingsViewModel_Factory implements Factory<PipSettingsViewModel> {
  private final Provider<AppSettingsStore> storeProvider;

  private PipSettingsViewModel_Factory(Provider<AppSettingsStore> storeProvider) {
    this.storeProvider = storeProvider;
  }

  @Override
  public PipSettingsViewModel get() {
    // The provider is resolved per call, so every get() creates a separate view model instance.
    return newInstance(storeProvider.get());
  }

  public static PipSettingsViewModel_Factory create(Provider<AppSettingsStore> storeProvider) {
    return new PipSettingsViewModel_Factory(storeProvider);
  }

  public static PipSettingsViewModel newInstance(AppSettingsStore store) {
    return new PipSettingsViewModel(store);
  }
}
