/*
 * Creates AppExitSignal objects, which need no dependencies, so create() can always return one
 * shared factory.
 */
package com.meldenor.stream.service;

import dagger.internal.Factory;

public final class AppExitSignal_Factory implements Factory<AppExitSignal> {
  @Override
  public AppExitSignal get() {
    // The factory is shared, but each get() still builds a new AppExitSignal.
    return newInstance();
  }

  public static AppExitSignal_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static AppExitSignal newInstance() {
    return new AppExitSignal();
  }

  /**
   * The holder class defers building the shared factory until create() first touches INSTANCE.
   */
  private static final class InstanceHolder {
    static final AppExitSignal_Factory INSTANCE = new AppExitSignal_Factory();
  }
}
