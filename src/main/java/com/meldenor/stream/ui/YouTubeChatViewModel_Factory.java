/*
 * Builds YouTubeChatViewModel instances for Dagger. create() wraps an AppSettingsStore provider,
 * and each get() asks that provider for a store and passes it to newInstance(), which runs the
 * constructor.
 */
package com.meldenor.stream.ui;

import com.meldenor.stream.settings.AppSettingsStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class YouTubeChatViewModel_Factory implements Factory<YouTubeChatViewModel> {
  private final Provider<AppSettingsStore> storeProvider;

  private YouTubeChatViewModel_Factory(Provider<AppSettingsStore> storeProvider) {
    this.storeProvider = storeProvider;
  }

  @Override
  public YouTubeChatViewModel get() {
    // Returns a new view model on every call; whether the store is shared depends on the
    // provider's scoping.
    return newInstance(storeProvider.get());
  }

  public static YouTubeChatViewModel_Factory create(Provider<AppSettingsStore> storeProvider) {
    return new YouTubeChatViewModel_Factory(storeProvider);
  }

  public static YouTubeChatViewModel newInstance(AppSettingsStore store) {
    return new YouTubeChatViewModel(store);
  }
}
