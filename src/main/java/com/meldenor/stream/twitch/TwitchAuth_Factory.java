/*
 * Builds TwitchAuth objects for Dagger from an AppSettingsStore provider. get() resolves the store
 * on each call and passes it to newInstance, so every call returns a new TwitchAuth.
 */
package com.meldenor.stream.twitch;

import com.meldenor.stream.settings.AppSettingsStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TwitchAuth_Factory implements Factory<TwitchAuth> {
  private final Provider<AppSettingsStore> storeProvider;

  private TwitchAuth_Factory(Provider<AppSettingsStore> storeProvider) {
    this.storeProvider = storeProvider;
  }

  @Override
  public TwitchAuth get() {
    return newInstance(storeProvider.get());
  }

  public static TwitchAuth_Factory create(Provider<AppSettingsStore> storeProvider) {
    return new TwitchAuth_Factory(storeProvider);
  }

  /**
   * This is the only call site of the constructor and can be used directly with an existing store.
   */
  public static TwitchAuth newInstance(AppSettingsStore store) {
    return new TwitchAuth(store);
  }
}
