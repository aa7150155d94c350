/*
 * Supplies HandlerMainThreadExecutor instances. The executor takes no constructor arguments, so
 * this factory has no state and get builds a new executor each time.
 */
package com.meldenor.stream.core.streaming;

import dagger.internal.Factory;

public final class HandlerMainThreadExecutor_Factory implements Factory<HandlerMainThreadExecutor> {
  @Override
  public HandlerMainThreadExecutor get() {
    return newInstance();
  }

  /**
   * Returns the one shared factory from InstanceHolder, which the JVM initializes on first use.
   */
  public static HandlerMainThreadExecutor_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static HandlerMainThreadExecutor newInstance() {
    return new HandlerMainThreadExecutor();
  }

  private static final class InstanceHolder {
    static final HandlerMainThreadExecutor_Factory INSTANCE = new HandlerMainThreadExecutor_Factory();
  }
}
