/*
 * Builds BackupViewModel instances for Dagger from a Context provider and a SettingsBackupManager
 * provider. create() stores the two providers, and get() resolves both and passes them, in
 * constructor order, to newInstance.
 */
package com.meldenor.stream.ui;

import android.content.Context;

import com.meldenor.stream.settings.SettingsBackupManager;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class BackupViewModel_Factory implements Factory<BackupViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<SettingsBackupManager> managerProvider;

  private BackupViewModel_Factory(Provider<Context> contextProvider,
      Provider<SettingsBackupManager> managerProvider) {
    this.contextProvider = contextProvider;
    this.managerProvider = managerProvider;
  }

  @Override
  public BackupViewModel get() {
    // Providers are resolved on every call, so each get() gives a new view model with freshly
    // supplied arguments.
    return newInstance(contextProvider.get(), managerProvider.get());
  }

  public static BackupViewModel_Factory create(Provider<Context> contextProvider,
      Provider<SettingsBackupManager> managerProvider) {
    return new BackupViewModel_Factory(contextProvider, managerProvider);
  }

  // Static, so code that already holds a Context and a manager can build the view model without
  // providers.
  public static BackupViewModel newInstance(Context context, SettingsBackupManager manager) {
    return new BackupViewModel(context, manager);
  }
}
