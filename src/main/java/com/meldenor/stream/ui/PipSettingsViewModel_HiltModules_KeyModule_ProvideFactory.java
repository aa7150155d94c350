/*
 * Exposes KeyModule.provide() as a Factory<Boolean> for PipSettingsViewModel's key-set entry.
 * create() returns a single shared instance, and get() delegates to the static provide(), which
 * returns true.
 */
package com.meldenor.stream.ui;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class PipSettingsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static PipSettingsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return PipSettingsViewModel_HiltModules.KeyModule.provide();
  }

  // The JVM initializes this nested class on the first create() call, so the instance is built
  // once.
  private static final class InstanceHolder {
    static final PipSettingsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new PipSettingsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
