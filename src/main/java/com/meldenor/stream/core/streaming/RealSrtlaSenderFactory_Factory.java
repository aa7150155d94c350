/*
 * Supplies RealSrtlaSenderFactory instances, which have no dependencies. get constructs a new one
 * per call, and create returns the single stateless factory kept in InstanceHolder.
 */
package com.meldenor.stream.core.streaming;

import dagger.internal.Factory;

public final class RealSrtlaSenderFactory_Factory implements Factory<RealSrtlaSenderFactory> {
  @Override
  public RealSrtlaSenderFactory get() {
    return newInstance();
  }

  public static RealSrtlaSenderFactory_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static RealSrtlaSenderFactory newInstance() {
    return new RealSrtlaSenderFactory();
  }

  private static final class InstanceHolder {
    static final RealSrtlaSenderFactory_Factory INSTANCE = new RealSrtlaSenderFactory_Factory();
  }
}
