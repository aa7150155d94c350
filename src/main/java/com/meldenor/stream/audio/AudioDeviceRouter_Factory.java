/*
 * Creates AudioDeviceRouter instances for the dependency graph from a Context and a
 * StreamController. create stores the two providers. Each get call resolves both, Context first,
 * and passes them to newInstance, which runs the constructor. Whether routers or their inputs are
 * shared depends on how the graph scopes those providers.
 */
package com.meldenor.stream.audio;

import android.content.Context;

import com.meldenor.stream.core.streaming.StreamController;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AudioDeviceRouter_Factory implements Factory<AudioDeviceRouter> {
  private final Provider<Context> contextProvider;

  private final Provider<StreamController> streamControllerProvider;

  private AudioDeviceRouter_Factory(Provider<Context> contextProvider,
      Provider<StreamController> streamControllerProvider) {
    this.contextProvider = contextProvider;
    this.streamControllerProvider = streamControllerProvider;
  }

  @Override
  public AudioDeviceRouter get() {
    return newInstance(contextProvider.get(), streamControllerProvider.get());
  }

  public static AudioDeviceRouter_Factory create(Provider<Context> contextProvider,
      Provider<StreamController> streamControllerProvider) {
    return new AudioDeviceRouter_Factory(contextProvider, streamControllerProvider);
  }

  /**
   * Static so a router can be built from plain values without any provider.
   */
  public static AudioDeviceRouter newInstance(Context context, StreamController streamController) {
    return new AudioDeviceRouter(context, streamController);
  }
}
