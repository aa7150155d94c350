/*
 * Dagger factory that exposes ThemeViewModel_HiltModules.KeyModule.provide() as a
 * Factory<Boolean>. get() and the static provide() return the same value, and create() always
 * returns one shared instance.
 */
package com.meldenor.stream.ui;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ThemeViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ThemeViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ThemeViewModel_HiltModules.KeyModule.provide();
  }

  // Java initialises this nested class, and so INSTANCE, only when create() first reads it.
  private static final class InstanceHolder {
    static final ThemeViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ThemeViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
