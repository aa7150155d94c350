/*
 * Supplies CompositorEngineHolder to Dagger with no dependencies. create() returns one shared
 * factory, and each get() calls newInstance, which constructs a new holder.
 */
package com.meldenor.stream.ui;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class CompositorEngineHolder_Factory implements Factory<CompositorEngineHolder> {
  @Override
  public CompositorEngineHolder get() {
    return newInstance();
  }

  public static CompositorEngineHolder_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CompositorEngineHolder newInstance() {
    return new CompositorEngineHolder();
  }

  // Holder idiom: the factory is instantiated lazily and once, on the first create() call.
  private static final class InstanceHolder {
    static final CompositorEngineHolder_Factory INSTANCE = new CompositorEngineHolder_Factory();
  }
}
