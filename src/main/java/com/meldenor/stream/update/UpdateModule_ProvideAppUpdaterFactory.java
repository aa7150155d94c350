/*
 * Supplies an AppUpdater to Dagger from an Android Context. get() fetches the context from its
 * provider and passes it to provideAppUpdater(), which calls the UpdateModule INSTANCE and checks
 * the result.
 */
package com.meldenor.stream.update;

import android.content.Context;

import com.meldenor.stream.core.update.AppUpdater;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class UpdateModule_ProvideAppUpdaterFactory implements Factory<AppUpdater> {
  private final Provider<Context> contextProvider;

  private UpdateModule_ProvideAppUpdaterFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AppUpdater get() {
    return provideAppUpdater(contextProvider.get());
  }

  public static UpdateModule_ProvideAppUpdaterFactory create(Provider<Context> contextProvider) {
    return new UpdateModule_ProvideAppUpdaterFactory(contextProvider);
  }

  public static AppUpdater provideAppUpdater(Context context) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // no caller of this factory ever receives a null updater.
    return Preconditions.checkNotNullFromProvides(UpdateModule.INSTANCE.provideAppUpdater(context));
  }
}
