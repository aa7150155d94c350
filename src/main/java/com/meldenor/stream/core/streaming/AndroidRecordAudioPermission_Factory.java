/*
 * Creates AndroidRecordAudioPermission instances for the dependency graph: create captures a
 * Context provider, and each get call resolves it and constructs a new permission object through
 * newInstance, which can also be called directly with a Context.
 */
package com.meldenor.stream.core.streaming;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AndroidRecordAudioPermission_Factory implements Factory<AndroidRecordAudioPermission> {
  private final Provider<Context> contextProvider;

  private AndroidRecordAudioPermission_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidRecordAudioPermission get() {
    return newInstance(contextProvider.get());
  }

  public static AndroidRecordAudioPermission_Factory create(Provider<Context> contextProvider) {
    return new AndroidRecordAudioPermission_Factory(contextProvider);
  }

  public static AndroidRecordAudioPermission newInstance(Context context) {
    return new AndroidRecordAudioPermission(context);
  }
}
