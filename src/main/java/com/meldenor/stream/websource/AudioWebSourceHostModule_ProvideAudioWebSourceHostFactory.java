/*
 * Dagger factory for AudioWebSourceHost that reads a Context and an AppSettingsStore from its
 * providers and passes them to AudioWebSourceHostModule's provideAudioWebSourceHost.
 */
package com.meldenor.stream.websource;

import android.content.Context;

import com.meldenor.stream.core.websourcehost.AudioWebSourceHost;
import com.meldenor.stream.settings.AppSettingsStore;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AudioWebSourceHostModule_ProvideAudioWebSourceHostFactory implements Factory<AudioWebSourceHost> {
  private final Provider<Context> contextProvider;

  private final Provider<AppSettingsStore> appSettingsStoreProvider;

  private AudioWebSourceHostModule_ProvideAudioWebSourceHostFactory(
      Provider<Context> contextProvider, Provider<AppSettingsStore> appSettingsStoreProvider) {
    this.contextProvider = contextProvider;
    this.appSettingsStoreProvider = appSettingsStoreProvider;
  }

  /**
   * Both providers are asked on every call. Whether repeated calls share dependencies depends on
   * how those bindings are scoped.
   */
  @Override
  public AudioWebSourceHost get() {
    return provideAudioWebSourceHost(contextProvider.get(), appSettingsStoreProvider.get());
  }

  public static AudioWebSourceHostModule_ProvideAudioWebSourceHostFactory create(
      Provider<Context> contextProvider, Provider<AppSettingsStore> appSettingsStoreProvider) {
    return new AudioWebSourceHostModule_ProvideAudioWebSourceHostFactory(contextProvider, appSettingsStoreProvider);
  }

  /**
   * checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
   * callers never receive a null host.
   */
  public static AudioWebSourceHost provideAudioWebSourceHost(Context context,
      AppSettingsStore appSettingsStore) {
    return Preconditions.checkNotNullFromProvides(AudioWebSourceHostModule.INSTANCE.provideAudioWebSourceHost(context, appSettingsStore));
  }
}
