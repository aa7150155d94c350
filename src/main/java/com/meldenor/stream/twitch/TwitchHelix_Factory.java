/*
 * Builds TwitchHelix objects for Dagger from a TwitchAuthGate provider and an HttpClient provider.
 * Both are resolved on every get() call and passed to newInstance in constructor order, so each
 * call yields a new TwitchHelix.
 */
package com.meldenor.stream.twitch;

import com.meldenor.stream.core.platform.HttpClient;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class TwitchHelix_Factory implements Factory<TwitchHelix> {
  private final Provider<TwitchAuthGate> authProvider;

  private final Provider<HttpClient> clientProvider;

  private TwitchHelix_Factory(Provider<TwitchAuthGate> authProvider,
      Provider<HttpClient> clientProvider) {
    this.authProvider = authProvider;
    this.clientProvider = clientProvider;
  }

  @Override
  public TwitchHelix get() {
    return newInstance(authProvider.get(), clientProvider.get());
  }

  public static TwitchHelix_Factory create(Provider<TwitchAuthGate> authProvider,
      Provider<HttpClient> clientProvider) {
    return new TwitchHelix_Factory(authProvider, clientProvider);
  }

  /**
   * The auth argument is typed as TwitchAuthGate, so any binding of that type can be supplied
   * here.
   */
  public static TwitchHelix newInstance(TwitchAuthGate auth, HttpClient client) {
    return new TwitchHelix(auth, client);
  }
}
