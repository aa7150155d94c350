/*
 * Supplies the true key-set marker for TwitchChatViewModel through the key module's static
 * provide; get() boxes the boolean.
 */
package com.meldenor.stream.ui;

import dagger.internal.Factory;

public final class TwitchChatViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  /**
   * Returns a single shared stateless instance, created lazily by the holder class.
   */
  public static TwitchChatViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return TwitchChatViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final TwitchChatViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new TwitchChatViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
