/*
 * Dagger factory that exposes KeyModule.provide() as a Factory<Boolean>, so get() always yields
 * true. create() returns one shared instance.
 */
package com.meldenor.stream.whatsnew;

import dagger.internal.Factory;

public final class WhatsNewViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static WhatsNewViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return WhatsNewViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * INSTANCE is built when create() first touches this nested class.
   */
  private static final class InstanceHolder {
    static final WhatsNewViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new WhatsNewViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
