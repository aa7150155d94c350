/*
 * Supplies the constant key-set flag for YouTubeStatusViewModel to Dagger. One shared factory is
 * used, and both get() and provide() forward to the key module's provide method.
 */
package com.meldenor.stream.ui;

import dagger.internal.Factory;

public final class YouTubeStatusViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static YouTubeStatusViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return YouTubeStatusViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * Class initialization of this holder happens on the first create() call, building the one
   * factory instance lazily.
   */
  private static final class InstanceHolder {
    static final YouTubeStatusViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new YouTubeStatusViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
