/*
 * Dagger factory for WhatsNewViewModel. get() resolves the Context and AppSettingsStore providers
 * and calls the constructor through newInstance, and create() is the only way to build the
 * factory.
 */
package com.meldenor.stream.whatsnew;

import android.content.Context;

import com.meldenor.stream.settings.AppSettingsStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WhatsNewViewModel_Factory implements Factory<WhatsNewViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<AppSettingsStore> storeProvider;

  private WhatsNewViewModel_Factory(Provider<Context> contextProvider,
      Provider<AppSettingsStore> storeProvider) {
    this.contextProvider = contextProvider;
    this.storeProvider = storeProvider;
  }

  /**
   * Builds a new view model on each call, so every call reads the changelog asset and starts the
   * startup check again.
   */
  @Override
  public WhatsNewViewModel get() {
    return newInstance(contextProvider.get(), storeProvider.get());
  }

  public static WhatsNewViewModel_Factory create(Provider<Context> contextProvider,
      Provider<AppSettingsStore> storeProvider) {
    return new WhatsNewViewModel_Factory(contextProvider, storeProvider);
  }

  public static WhatsNewViewModel newInstance(Context context, AppSettingsStore store) {
    return new WhatsNewViewModel(context, store);
  }
}
