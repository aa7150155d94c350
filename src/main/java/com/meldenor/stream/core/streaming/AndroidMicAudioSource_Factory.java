/*
 * Creates AndroidMicAudioSource instances for the dependency graph: create captures a Context
 * provider, and each get call resolves it and builds a new audio source through newInstance, which
 * also accepts a Context directly.
 */
package com.meldenor.stream.core.streaming;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AndroidMicAudioSource_Factory implements Factory<AndroidMicAudioSource> {
  private final Provider<Context> contextProvider;

  private AndroidMicAudioSource_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidMicAudioSource get() {
    return newInstance(contextProvider.get());
  }

  public static AndroidMicAudioSource_Factory create(Provider<Context> contextProvider) {
    return new AndroidMicAudioSource_Factory(contextProvider);
  }

  public static AndroidMicAudioSource newInstance(Context context) {
    return new AndroidMicAudioSource(context);
  }
}
