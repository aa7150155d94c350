/*
 * Builds ColorGradeViewModel instances for Dagger from one AppSettingsStore provider. create()
 * wraps the provider, and get() resolves it and hands the store to newInstance.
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
public final class ColorGradeViewModel_Factory implements Factory<ColorGradeViewModel> {
  private final Provider<AppSettingsStore> storeProvider;

  private ColorGradeViewModel_Factory(Provider<AppSettingsStore> storeProvider) {
    this.storeProvider = storeProvider;
  }

  @Override
  public ColorGradeViewModel get() {
    // Resolves the provider each time, so every call returns a separate view model instance.
    return newInstance(storeProvider.get());
  }

  public static ColorGradeViewModel_Factory create(Provider<AppSettingsStore> storeProvider) {
    return new ColorGradeViewModel_Factory(storeProvider);
  }

  public static ColorGradeViewModel newInstance(AppSettingsStore store) {
    return new ColorGradeViewModel(store);
  }
}
