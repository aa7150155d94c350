/*
 * Fills the streamController and deviceStatsMonitor fields of an already-constructed
 * StreamingService. injectMembers pulls one value from each provider and writes it through a
 * matching static setter. Because injection happens after construction, the service cannot rely on
 * these fields until injectMembers has run. Each setter can also be used on its own to replace a
 * single field.
 */
package com.meldenor.stream.service;

import com.meldenor.stream.core.streaming.StreamController;
import com.meldenor.stream.overlay.DeviceStatsMonitor;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class StreamingService_MembersInjector implements MembersInjector<StreamingService> {
  private final Provider<StreamController> streamControllerProvider;

  private final Provider<DeviceStatsMonitor> deviceStatsMonitorProvider;

  private StreamingService_MembersInjector(
      Provider<StreamController> streamControllerProvider,
      Provider<DeviceStatsMonitor> deviceStatsMonitorProvider) {
    this.streamControllerProvider = streamControllerProvider;
    this.deviceStatsMonitorProvider = deviceStatsMonitorProvider;
  }

  public static MembersInjector<StreamingService> create(
      Provider<StreamController> streamControllerProvider,
      Provider<DeviceStatsMonitor> deviceStatsMonitorProvider) {
    return new StreamingService_MembersInjector(streamControllerProvider, deviceStatsMonitorProvider);
  }

  @Override
  public void injectMembers(StreamingService instance) {
    // The StreamController is assigned first and the DeviceStatsMonitor second, and each provider
    // is queried once per injection.
    injectStreamController(instance, streamControllerProvider.get());
    injectDeviceStatsMonitor(instance, deviceStatsMonitorProvider.get());
  }

  public static void injectStreamController(StreamingService instance,
      StreamController streamController) {
    // This direct assignment needs the field to be non-private and in the same package as this
    // class.
    instance.streamController = streamController;
  }

  public static void injectDeviceStatsMonitor(StreamingService instance,
      DeviceStatsMonitor deviceStatsMonitor) {
    // The DeviceStatsMonitor provider's factory builds a new monitor per call, unless a different
    // provider is wired in.
    instance.deviceStatsMonitor = deviceStatsMonitor;
  }
}
