/*
 * Builds YouTubeStatusViewModel instances for Dagger. create() keeps an AppSettingsStore provider,
 * and each get() fetches a store from it and hands it to newInstance(), which calls the
 * constructor.
 */
package com.meldenor.stream.ui;

import com.meldenor.stream.settings.AppSettingsStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class YouTubeStatusViewModel_Factory implements Factory<YouTubeStatusViewModel> {
  private final Provider<AppSettingsStore> storeProvider;

  private YouTubeStatusViewModel_Factory(Provider<AppSettingsStore> storeProvider) {
    this.storeProvider = storeProvider;
  }

  @Override
  public YouTubeStatusViewModel get() {
    // Each call yields a fresh view model; the store instance depends on how the provider is
    // scoped.
    return newInstance(storeProvider.get());
  }

  public static YouTubeStatusViewModel_Factory create(Provider<AppSettingsStore> storeProvider) {
    return new YouTubeStatusViewModel_Factory(storeProvider);
  }

  public static YouTubeStatusViewModel newInstance(AppSettingsStore store) {
    return new YouTubeStatusViewModel(store);
  }
}
