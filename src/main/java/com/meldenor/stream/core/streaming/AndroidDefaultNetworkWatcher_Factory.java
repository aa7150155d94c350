/*
 * Creates AndroidDefaultNetworkWatcher instances for the dependency graph: create captures a
 * Context provider, and each get call resolves it and constructs a new watcher through
 * newInstance, which can also be called directly with a Context.
 */
package com.meldenor.stream.core.streaming;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AndroidDefaultNetworkWatcher_Factory implements Factory<AndroidDefaultNetworkWatcher> {
  private final Provider<Context> contextProvider;

  private AndroidDefaultNetworkWatcher_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidDefaultNetworkWatcher get() {
    return newInstance(contextProvider.get());
  }

  public static AndroidDefaultNetworkWatcher_Factory create(Provider<Context> contextProvider) {
    return new AndroidDefaultNetworkWatcher_Factory(contextProvider);
  }

  public static AndroidDefaultNetworkWatcher newInstance(Context context) {
    return new AndroidDefaultNetworkWatcher(context);
  }
}
