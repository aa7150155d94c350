/*
 * Supplies the true key-set marker for RumbleStatusViewModel by delegating to the key module's
 * static provide method; get() boxes that boolean.
 */
package com.meldenor.stream.ui;

import dagger.internal.Factory;

public final class RumbleStatusViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  /**
   * Returns one shared stateless instance, which the holder class creates lazily on first use.
   */
  public static RumbleStatusViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return RumbleStatusViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final RumbleStatusViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new RumbleStatusViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
