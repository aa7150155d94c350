/*
 * Supplies the constant key-set flag for YouTubeChatViewModel to Dagger. It uses one shared
 * factory whose get() and provide() both delegate to the key module.
 */
package com.meldenor.stream.ui;

import dagger.internal.Factory;

public final class YouTubeChatViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static YouTubeChatViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return YouTubeChatViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder is initialized on the first create() call, so exactly one factory instance is
   * built, lazily.
   */
  private static final class InstanceHolder {
    static final YouTubeChatViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new YouTubeChatViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
