/*
 * Builds AdaptiveBitrateViewModel instances for Dagger from two providers, one for
 * AppSettingsStore and one for StreamSettingsStore. create() stores the providers, and each get()
 * takes one value from each and passes them to newInstance, which calls the constructor directly.
 */
package com.meldenor.stream.ui;

import com.meldenor.stream.settings.AppSettingsStore;
import com.meldenor.stream.settings.StreamSettingsStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AdaptiveBitrateViewModel_Factory implements Factory<AdaptiveBitrateViewModel> {
  private final Provider<AppSettingsStore> storeProvider;

  private final Provider<StreamSettingsStore> streamSettingsStoreProvider;

  private AdaptiveBitrateViewModel_Factory(Provider<AppSettingsStore> storeProvider,
      Provider<StreamSettingsStore> streamSettingsStoreProvider) {
    this.storeProvider = storeProvider;
    this.streamSettingsStoreProvider = streamSettingsStoreProvider;
  }

  @Override
  public AdaptiveBitrateViewModel get() {
    // Both providers are read on every call, and newInstance always constructs, so each get()
    // returns a new view model; whether the two stores are shared depends on the providers.
    return newInstance(storeProvider.get(), streamSettingsStoreProvider.get());
  }

  public static AdaptiveBitrateViewModel_Factory create(
      Provider<AppSettingsStore> storeProvider,
      Provider<StreamSettingsStore> streamSettingsStoreProvider) {
    return new AdaptiveBitrateViewModel_Factory(storeProvider, streamSettingsStoreProvider);
  }

  public static AdaptiveBitrateViewModel newInstance(AppSettingsStore store,
      StreamSettingsStore streamSettingsStore) {
    return new AdaptiveBitrateViewModel(store, streamSettingsStore);
  }
}
