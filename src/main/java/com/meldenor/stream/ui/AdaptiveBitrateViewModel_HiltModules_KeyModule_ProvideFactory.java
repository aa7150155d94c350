/*
 * Wraps KeyModule.provide() as a Dagger Factory<Boolean> for the view-model key set. create()
 * returns one shared instance, and get() boxes the result of the static provide(), which returns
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
public final class AdaptiveBitrateViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static AdaptiveBitrateViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return AdaptiveBitrateViewModel_HiltModules.KeyModule.provide();
  }

  // The JVM initializes this nested class on the first call to create(), so the single instance is
  // built lazily and exactly once.
  private static final class InstanceHolder {
    static final AdaptiveBitrateViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new AdaptiveBitrateViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
