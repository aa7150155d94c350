/*
 * Registers WebSourcesViewModel with Hilt's view-model lookup through two Dagger modules that
 * share one lazy class key.
 */
package com.meldenor.stream.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class WebSourcesViewModel_HiltModules {
  private WebSourcesViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Puts the view model into the multibound ViewModel map under its class-name key.
     */
    @Binds
    @IntoMap
    @LazyClassKey(WebSourcesViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(WebSourcesViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Adds the same key with the value true, which records the class in the key set.
     */
    @Provides
    @IntoMap
    @LazyClassKey(WebSourcesViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
