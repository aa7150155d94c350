/*
 * Builds MicLevelMonitor objects for Dagger from two providers, one for a Context and one for a
 * MicAudioSource. get() resolves both providers on every call and hands the results to
 * newInstance, which is the only place the MicLevelMonitor constructor is invoked.
 */
package com.meldenor.stream.overlay;

import android.content.Context;

import com.meldenor.stream.core.streaming.MicAudioSource;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class MicLevelMonitor_Factory implements Factory<MicLevelMonitor> {
  private final Provider<Context> contextProvider;

  private final Provider<MicAudioSource> micAudioSourceProvider;

  private MicLevelMonitor_Factory(Provider<Context> contextProvider,
      Provider<MicAudioSource> micAudioSourceProvider) {
    this.contextProvider = contextProvider;
    this.micAudioSourceProvider = micAudioSourceProvider;
  }

  @Override
  public MicLevelMonitor get() {
    // The providers are read in the constructor's argument order, and every call returns a fresh
    // MicLevelMonitor.
    return newInstance(contextProvider.get(), micAudioSourceProvider.get());
  }

  public static MicLevelMonitor_Factory create(Provider<Context> contextProvider,
      Provider<MicAudioSource> micAudioSourceProvider) {
    return new MicLevelMonitor_Factory(contextProvider, micAudioSourceProvider);
  }

  public static MicLevelMonitor newInstance(Context context, MicAudioSource micAudioSource) {
    return new MicLevelMonitor(context, micAudioSource);
  }
}
