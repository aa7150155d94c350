/*
 * Supplies DeviceStatsMonitor instances to Dagger. get() reads a Context from the held provider on
 * every call and passes it to newInstance, so each call builds a new monitor.
 */
package com.meldenor.stream.overlay;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DeviceStatsMonitor_Factory implements Factory<DeviceStatsMonitor> {
  private final Provider<Context> contextProvider;

  private DeviceStatsMonitor_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DeviceStatsMonitor get() {
    return newInstance(contextProvider.get());
  }

  public static DeviceStatsMonitor_Factory create(Provider<Context> contextProvider) {
    return new DeviceStatsMonitor_Factory(contextProvider);
  }

  /**
   * This is the only place the constructor is called, and it can be used directly when a Context
   * is already at hand.
   */
  public static DeviceStatsMonitor newInstance(Context context) {
    return new DeviceStatsMonitor(context);
  }
}
