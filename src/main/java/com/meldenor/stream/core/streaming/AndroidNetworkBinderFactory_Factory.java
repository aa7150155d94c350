/*
 * Creates AndroidNetworkBinderFactory instances for the dependency graph: create captures a
 * Context provider, and each get call resolves it and constructs a new binder factory through
 * newInstance, which can also be called directly with a Context.
 */
package com.meldenor.stream.core.streaming;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AndroidNetworkBinderFactory_Factory implements Factory<AndroidNetworkBinderFactory> {
  private final Provider<Context> contextProvider;

  private AndroidNetworkBinderFactory_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidNetworkBinderFactory get() {
    return newInstance(contextProvider.get());
  }

  public static AndroidNetworkBinderFactory_Factory create(Provider<Context> contextProvider) {
    return new AndroidNetworkBinderFactory_Factory(contextProvider);
  }

  public static AndroidNetworkBinderFactory newInstance(Context context) {
    return new AndroidNetworkBinderFactory(context);
  }
}
