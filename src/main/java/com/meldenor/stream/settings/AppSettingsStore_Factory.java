/*
 * Supplies AppSettingsStore instances to Dagger by reading a Context from its provider and passing
 * it to the constructor through newInstance. Each get() call produces a separate store object.
 */
package com.meldenor.stream.settings;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AppSettingsStore_Factory implements Factory<AppSettingsStore> {
  private final Provider<Context> contextProvider;

  private AppSettingsStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AppSettingsStore get() {
    return newInstance(contextProvider.get());
  }

  /**
   * Only wraps the provider. No Context is resolved until get() is called.
   */
  public static AppSettingsStore_Factory create(Provider<Context> contextProvider) {
    return new AppSettingsStore_Factory(contextProvider);
  }

  public static AppSettingsStore newInstance(Context context) {
    return new AppSettingsStore(context);
  }
}
