/*
 * Makes TwitchChatViewModel instances for injection. create stores four providers: the settings
 * store, auth, helix client and third-party emote fetcher. Each get() resolves all four again, in
 * that order, and passes them to newInstance, so every call builds a new view model. Whether those
 * collaborators are shared depends on each provider's binding; the fetcher's binding may be the
 * module factory that checks for null. The argument order must stay in step with the
 * TwitchChatViewModel constructor.
 */
package com.meldenor.stream.ui;

import com.meldenor.stream.core.chatclient.ThirdPartyEmoteFetcher;
import com.meldenor.stream.settings.AppSettingsStore;
import com.meldenor.stream.twitch.TwitchAuth;
import com.meldenor.stream.twitch.TwitchHelix;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TwitchChatViewModel_Factory implements Factory<TwitchChatViewModel> {
  private final Provider<AppSettingsStore> storeProvider;

  private final Provider<TwitchAuth> authProvider;

  private final Provider<TwitchHelix> helixProvider;

  private final Provider<ThirdPartyEmoteFetcher> thirdPartyEmoteFetcherProvider;

  /**
   * Private, so instances come only through create; it stores the providers without calling any of
   * them.
   */
  private TwitchChatViewModel_Factory(Provider<AppSettingsStore> storeProvider,
      Provider<TwitchAuth> authProvider, Provider<TwitchHelix> helixProvider,
      Provider<ThirdPartyEmoteFetcher> thirdPartyEmoteFetcherProvider) {
    this.storeProvider = storeProvider;
    this.authProvider = authProvider;
    this.helixProvider = helixProvider;
    this.thirdPartyEmoteFetcherProvider = thirdPartyEmoteFetcherProvider;
  }

  /**
   * Resolves the providers in field order. If an earlier provider throws, the later ones are not
   * called and no view model is created.
   */
  @Override
  public TwitchChatViewModel get() {
    return newInstance(storeProvider.get(), authProvider.get(), helixProvider.get(), thirdPartyEmoteFetcherProvider.get());
  }

  public static TwitchChatViewModel_Factory create(Provider<AppSettingsStore> storeProvider,
      Provider<TwitchAuth> authProvider, Provider<TwitchHelix> helixProvider,
      Provider<ThirdPartyEmoteFetcher> thirdPartyEmoteFetcherProvider) {
    return new TwitchChatViewModel_Factory(storeProvider, authProvider, helixProvider, thirdPartyEmoteFetcherProvider);
  }

  /**
   * Calls the constructor directly for callers that already hold all four dependencies, and skips
   * the providers.
   */
  public static TwitchChatViewModel newInstance(AppSettingsStore store, TwitchAuth auth,
      TwitchHelix helix, ThirdPartyEmoteFetcher thirdPartyEmoteFetcher) {
    return new TwitchChatViewModel(store, auth, helix, thirdPartyEmoteFetcher);
  }
}
