/*
 * Wraps KeyModule.provide() in a Factory<Boolean> for DisplaySettingsViewModel's key-set entry.
 * create() returns one shared instance, and get() delegates to the static provide(), which yields
 * true.
 */
package com.meldenor.stream.ui;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DisplaySettingsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static DisplaySettingsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return DisplaySettingsViewModel_HiltModules.KeyModule.provide();
  }

  // Initialized on the first create() call, so the shared instance is made lazily and only once.
  private static final class InstanceHolder {
    static final DisplaySettingsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DisplaySettingsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
