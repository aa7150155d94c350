/*
 * Supplies the true key-set marker for StreamSettingsViewModel by calling the key module's static
 * provide; get() boxes the result.
 */
package com.meldenor.stream.ui;

import dagger.internal.Factory;

public final class StreamSettingsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  /**
   * Returns a single shared stateless instance, which the holder class creates lazily on first
   * access.
   */
  public static StreamSettingsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return StreamSettingsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final StreamSettingsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new StreamSettingsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
