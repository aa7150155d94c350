/*
 * Builds StreamForegroundManager objects for Dagger from a Context provider and a StreamController
 * provider. On each get(), both providers are resolved in constructor-argument order and passed to
 * newInstance. Whether callers share one StreamController depends on what its provider returns,
 * not on this factory.
 */
package com.meldenor.stream.service;

import android.content.Context;

import com.meldenor.stream.core.streaming.StreamController;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class StreamForegroundManager_Factory implements Factory<StreamForegroundManager> {
  private final Provider<Context> contextProvider;

  private final Provider<StreamController> streamControllerProvider;

  private StreamForegroundManager_Factory(Provider<Context> contextProvider,
      Provider<StreamController> streamControllerProvider) {
    this.contextProvider = contextProvider;
    this.streamControllerProvider = streamControllerProvider;
  }

  @Override
  public StreamForegroundManager get() {
    // A new manager is created on every call, and nothing is cached here.
    return newInstance(contextProvider.get(), streamControllerProvider.get());
  }

  public static StreamForegroundManager_Factory create(Provider<Context> contextProvider,
      Provider<StreamController> streamControllerProvider) {
    return new StreamForegroundManager_Factory(contextProvider, streamControllerProvider);
  }

  /**
   * Can be called directly with already-resolved dependencies, which skips the providers entirely.
   */
  public static StreamForegroundManager newInstance(Context context,
      StreamController streamController) {
    return new StreamForegroundManager(context, streamController);
  }
}
