/*
 * Supplies the constant key-set flag for WebSourcesViewModel to Dagger. It does so through one
 * shared factory whose get() and static provide() both delegate to the key module's provide
 * method.
 */
package com.meldenor.stream.ui;

import dagger.internal.Factory;

public final class WebSourcesViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static WebSourcesViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return WebSourcesViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class is initialized only when create() first touches INSTANCE, so the single
   * factory is built lazily.
   */
  private static final class InstanceHolder {
    static final WebSourcesViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new WebSourcesViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
