/*
 * Builds a SettingsBackupManager from an AppSettingsStore and a StreamSettingsStore, each pulled
 * from its own provider when get() runs. The manager receives both stores in that order. Whether
 * it sees the same store objects as other classes depends on the providers passed to create(), not
 * on this factory.
 */
package com.meldenor.stream.settings;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class SettingsBackupManager_Factory implements Factory<SettingsBackupManager> {
  private final Provider<AppSettingsStore> appSettingsProvider;

  private final Provider<StreamSettingsStore> streamSettingsProvider;

  private SettingsBackupManager_Factory(Provider<AppSettingsStore> appSettingsProvider,
      Provider<StreamSettingsStore> streamSettingsProvider) {
    this.appSettingsProvider = appSettingsProvider;
    this.streamSettingsProvider = streamSettingsProvider;
  }

  @Override
  public SettingsBackupManager get() {
    // Both stores are resolved on every call, and a new manager wraps them each time.
    return newInstance(appSettingsProvider.get(), streamSettingsProvider.get());
  }

  public static SettingsBackupManager_Factory create(Provider<AppSettingsStore> appSettingsProvider,
      Provider<StreamSettingsStore> streamSettingsProvider) {
    return new SettingsBackupManager_Factory(appSettingsProvider, streamSettingsProvider);
  }

  public static SettingsBackupManager newInstance(AppSettingsStore appSettings,
      StreamSettingsStore streamSettings) {
    // The argument order must match the SettingsBackupManager constructor: app settings first,
    // then stream settings.
    return new SettingsBackupManager(appSettings, streamSettings);
  }
}
