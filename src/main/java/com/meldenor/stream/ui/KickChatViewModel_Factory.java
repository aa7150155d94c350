/*
 * Builds KickChatViewModel instances for Dagger from an AppSettingsStore provider and a
 * ThirdPartyEmoteFetcher provider. create() stores both providers, and get() resolves each one and
 * passes them to newInstance in constructor order.
 */
package com.meldenor.stream.ui;

import com.meldenor.stream.core.chatclient.ThirdPartyEmoteFetcher;
import com.meldenor.stream.settings.AppSettingsStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class KickChatViewModel_Factory implements Factory<KickChatViewModel> {
  private final Provider<AppSettingsStore> storeProvider;

  private final Provider<ThirdPartyEmoteFetcher> thirdPartyEmoteFetcherProvider;

  private KickChatViewModel_Factory(Provider<AppSettingsStore> storeProvider,
      Provider<ThirdPartyEmoteFetcher> thirdPartyEmoteFetcherProvider) {
    this.storeProvider = storeProvider;
    this.thirdPartyEmoteFetcherProvider = thirdPartyEmoteFetcherProvider;
  }

  @Override
  public KickChatViewModel get() {
    // Both providers are queried on every call, and newInstance always constructs, so repeated
    // get() calls return separate view models; whether the store and fetcher are shared depends on
    // how those providers are bound.
    return newInstance(storeProvider.get(), thirdPartyEmoteFetcherProvider.get());
  }

  public static KickChatViewModel_Factory create(Provider<AppSettingsStore> storeProvider,
      Provider<ThirdPartyEmoteFetcher> thirdPartyEmoteFetcherProvider) {
    return new KickChatViewModel_Factory(storeProvider, thirdPartyEmoteFetcherProvider);
  }

  // Static entry point that builds the view model from ready instances without going through
  // providers.
  public static KickChatViewModel newInstance(AppSettingsStore store,
      ThirdPartyEmoteFetcher thirdPartyEmoteFetcher) {
    return new KickChatViewModel(store, thirdPartyEmoteFetcher);
  }
}
