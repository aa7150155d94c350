/*
 * Exposes TwitchModule.Companion.provideTwitchHttpClient as a Dagger Factory for HttpClient.
 * create() returns one shared, stateless factory held in a lazily initialised holder class. get()
 * delegates to the static provideTwitchHttpClient method.
 */
package com.meldenor.stream.twitch;

import com.meldenor.stream.core.platform.HttpClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class TwitchModule_Companion_ProvideTwitchHttpClientFactory implements Factory<HttpClient> {
  @Override
  public HttpClient get() {
    return provideTwitchHttpClient();
  }

  public static TwitchModule_Companion_ProvideTwitchHttpClientFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static HttpClient provideTwitchHttpClient() {
    // checkNotNullFromProvides throws if the module method returns null, so a missing client fails
    // at this point rather than later where it is used.
    return Preconditions.checkNotNullFromProvides(TwitchModule.Companion.provideTwitchHttpClient());
  }

  private static final class InstanceHolder {
    static final TwitchModule_Companion_ProvideTwitchHttpClientFactory INSTANCE = new TwitchModule_Companion_ProvideTwitchHttpClientFactory();
  }
}
