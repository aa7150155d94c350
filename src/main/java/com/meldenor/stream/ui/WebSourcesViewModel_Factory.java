/*
 * Makes WebSourcesViewModel instances for injection. create captures the settings store and web
 * source host providers, and each get() resolves both again and passes them to newInstance, so
 * every call returns a new view model. Whether the host is shared between view models depends on
 * its binding.
 */
package com.meldenor.stream.ui;

import com.meldenor.stream.settings.AppSettingsStore;
import com.meldenor.stream.websource.VisualWebSourceHost;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class WebSourcesViewModel_Factory implements Factory<WebSourcesViewModel> {
  private final Provider<AppSettingsStore> storeProvider;

  private final Provider<VisualWebSourceHost> visualWebSourceHostProvider;

  private WebSourcesViewModel_Factory(Provider<AppSettingsStore> storeProvider,
      Provider<VisualWebSourceHost> visualWebSourceHostProvider) {
    this.storeProvider = storeProvider;
    this.visualWebSourceHostProvider = visualWebSourceHostProvider;
  }

  /**
   * Resolves the store before the host; if the store provider throws, the host provider is not
   * called.
   */
  @Override
  public WebSourcesViewModel get() {
    return newInstance(storeProvider.get(), visualWebSourceHostProvider.get());
  }

  public static WebSourcesViewModel_Factory create(Provider<AppSettingsStore> storeProvider,
      Provider<VisualWebSourceHost> visualWebSourceHostProvider) {
    return new WebSourcesViewModel_Factory(storeProvider, visualWebSourceHostProvider);
  }

  /**
   * Calls the constructor directly for callers that already hold both dependencies, and skips the
   * providers.
   */
  public static WebSourcesViewModel newInstance(AppSettingsStore store,
      VisualWebSourceHost visualWebSourceHost) {
    return new WebSourcesViewModel(store, visualWebSourceHost);
  }
}
