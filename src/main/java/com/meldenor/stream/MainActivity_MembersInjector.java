/*
 * Fills the appSettings and streamController fields of an already constructed MainActivity from
 * two providers. create captures the providers. injectMembers asks each provider for a value at
 * the moment of injection and hands it to the matching static setter. The setter assigns the field
 * directly, so both fields must stay non-private and visible from this package.
 */
package com.meldenor.stream;

import com.meldenor.stream.core.streaming.StreamController;
import com.meldenor.stream.settings.AppSettingsStore;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final Provider<AppSettingsStore> appSettingsProvider;

  private final Provider<StreamController> streamControllerProvider;

  private MainActivity_MembersInjector(Provider<AppSettingsStore> appSettingsProvider,
      Provider<StreamController> streamControllerProvider) {
    this.appSettingsProvider = appSettingsProvider;
    this.streamControllerProvider = streamControllerProvider;
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // Providers are queried on each injection, so two activities share objects only if the
    // providers return the same ones.
    injectAppSettings(instance, appSettingsProvider.get());
    injectStreamController(instance, streamControllerProvider.get());
  }

  public static MembersInjector<MainActivity> create(
      Provider<AppSettingsStore> appSettingsProvider,
      Provider<StreamController> streamControllerProvider) {
    return new MainActivity_MembersInjector(appSettingsProvider, streamControllerProvider);
  }

  public static void injectAppSettings(MainActivity instance, AppSettingsStore appSettings) {
    instance.appSettings = appSettings;
  }

  public static void injectStreamController(MainActivity instance,
      StreamController streamController) {
    instance.streamController = streamController;
  }
}
