/*
 * Registers StreamSettingsViewModel with Hilt's view-model lookup through two Dagger modules that
 * use the same lazy class key.
 */
package com.meldenor.stream.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class StreamSettingsViewModel_HiltModules {
  private StreamSettingsViewModel_HiltModules() {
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
    @LazyClassKey(StreamSettingsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(StreamSettingsViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Adds that key with the value true, which marks the class as present in the key set.
     */
    @Provides
    @IntoMap
    @LazyClassKey(StreamSettingsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
