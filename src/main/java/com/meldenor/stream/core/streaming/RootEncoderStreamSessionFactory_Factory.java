/*
 * Creates RootEncoderStreamSessionFactory instances for the dependency graph: create captures a
 * Context provider, and each get call resolves it and builds a new session factory through
 * newInstance, which can also be called directly with a Context.
 */
package com.meldenor.stream.core.streaming;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RootEncoderStreamSessionFactory_Factory implements Factory<RootEncoderStreamSessionFactory> {
  private final Provider<Context> contextProvider;

  private RootEncoderStreamSessionFactory_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public RootEncoderStreamSessionFactory get() {
    return newInstance(contextProvider.get());
  }

  public static RootEncoderStreamSessionFactory_Factory create(
      Provider<Context> contextProvider) {
    return new RootEncoderStreamSessionFactory_Factory(contextProvider);
  }

  public static RootEncoderStreamSessionFactory newInstance(Context context) {
    return new RootEncoderStreamSessionFactory(context);
  }
}
