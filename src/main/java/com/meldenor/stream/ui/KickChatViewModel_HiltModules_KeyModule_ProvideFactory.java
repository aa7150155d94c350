/*
 * Adapts KeyModule.provide() to a Factory<Boolean> for KickChatViewModel's key-set entry. create()
 * returns one shared factory, and get() just boxes the static result.
 */
package com.meldenor.stream.ui;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class KickChatViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static KickChatViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return KickChatViewModel_HiltModules.KeyModule.provide();
  }

  // Lazy holder: created once, on the first call to create(), under JVM class-initialization
  // rules.
  private static final class InstanceHolder {
    static final KickChatViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new KickChatViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
