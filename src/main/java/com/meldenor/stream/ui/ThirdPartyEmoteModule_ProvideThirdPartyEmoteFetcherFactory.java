/*
 * Supplies the ThirdPartyEmoteFetcher from the ThirdPartyEmoteModule singleton. Each get() asks
 * the module again, so whether callers share one fetcher depends on what that module returns.
 */
package com.meldenor.stream.ui;

import com.meldenor.stream.core.chatclient.ThirdPartyEmoteFetcher;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ThirdPartyEmoteModule_ProvideThirdPartyEmoteFetcherFactory implements Factory<ThirdPartyEmoteFetcher> {
  @Override
  public ThirdPartyEmoteFetcher get() {
    return provideThirdPartyEmoteFetcher();
  }

  /**
   * Returns one shared stateless factory, created lazily by the holder class.
   */
  public static ThirdPartyEmoteModule_ProvideThirdPartyEmoteFetcherFactory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * checkNotNullFromProvides throws NullPointerException when the module returns null, so this
   * path never hands out a null fetcher.
   */
  public static ThirdPartyEmoteFetcher provideThirdPartyEmoteFetcher() {
    return Preconditions.checkNotNullFromProvides(ThirdPartyEmoteModule.INSTANCE.provideThirdPartyEmoteFetcher());
  }

  private static final class InstanceHolder {
    static final ThirdPartyEmoteModule_ProvideThirdPartyEmoteFetcherFactory INSTANCE = new ThirdPartyEmoteModule_ProvideThirdPartyEmoteFetcherFactory();
  }
}
