/*
 * Supplies StreamSettingsStore instances to Dagger. get() resolves a Context from the held
 * provider and passes it to newInstance, so each call creates a separate store object.
 */
package com.meldenor.stream.settings;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class StreamSettingsStore_Factory implements Factory<StreamSettingsStore> {
  private final Provider<Context> contextProvider;

  private StreamSettingsStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public StreamSettingsStore get() {
    return newInstance(contextProvider.get());
  }

  /**
   * Only stores the provider. The Context is not requested until get() runs.
   */
  public static StreamSettingsStore_Factory create(Provider<Context> contextProvider) {
    return new StreamSettingsStore_Factory(contextProvider);
  }

  public static StreamSettingsStore newInstance(Context context) {
    return new StreamSettingsStore(context);
  }
}
