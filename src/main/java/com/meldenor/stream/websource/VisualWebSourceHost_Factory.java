/*
 * Dagger factory for VisualWebSourceHost. It holds providers for the Context, the AppSettingsStore
 * and the CompositorEngineHolder, and get() resolves each one before calling the constructor.
 * create() is the only way to build the factory because its constructor is private.
 */
package com.meldenor.stream.websource;

import android.content.Context;

import com.meldenor.stream.settings.AppSettingsStore;
import com.meldenor.stream.ui.CompositorEngineHolder;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class VisualWebSourceHost_Factory implements Factory<VisualWebSourceHost> {
  private final Provider<Context> contextProvider;

  private final Provider<AppSettingsStore> appSettingsStoreProvider;

  private final Provider<CompositorEngineHolder> compositorEngineHolderProvider;

  private VisualWebSourceHost_Factory(Provider<Context> contextProvider,
      Provider<AppSettingsStore> appSettingsStoreProvider,
      Provider<CompositorEngineHolder> compositorEngineHolderProvider) {
    this.contextProvider = contextProvider;
    this.appSettingsStoreProvider = appSettingsStoreProvider;
    this.compositorEngineHolderProvider = compositorEngineHolderProvider;
  }

  /**
   * Each call builds a new VisualWebSourceHost; only the dependencies may be shared, depending on
   * their bindings.
   */
  @Override
  public VisualWebSourceHost get() {
    return newInstance(contextProvider.get(), appSettingsStoreProvider.get(), compositorEngineHolderProvider.get());
  }

  public static VisualWebSourceHost_Factory create(Provider<Context> contextProvider,
      Provider<AppSettingsStore> appSettingsStoreProvider,
      Provider<CompositorEngineHolder> compositorEngineHolderProvider) {
    return new VisualWebSourceHost_Factory(contextProvider, appSettingsStoreProvider, compositorEngineHolderProvider);
  }

  /**
   * Calls the constructor directly, for callers that already hold the three dependencies.
   */
  public static VisualWebSourceHost newInstance(Context context, AppSettingsStore appSettingsStore,
      CompositorEngineHolder compositorEngineHolder) {
    return new VisualWebSourceHost(context, appSettingsStore, compositorEngineHolder);
  }
}
