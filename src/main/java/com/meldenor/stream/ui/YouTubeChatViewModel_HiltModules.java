/*
 * Registers YouTubeChatViewModel in Hilt's view model maps under one lazy class key. BindsModule
 * maps the key to the ViewModel instance, and KeyModule adds a true entry for the same key to the
 * key set.
 */
package com.meldenor.stream.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class YouTubeChatViewModel_HiltModules {
  private YouTubeChatViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Binds the concrete view model as a ViewModel with no extra code, keyed by class name.
     */
    @Binds
    @IntoMap
    @LazyClassKey(YouTubeChatViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(YouTubeChatViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Always returns true; the entry only marks this class key as present.
     */
    @Provides
    @IntoMap
    @LazyClassKey(YouTubeChatViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      return true;
    }
  }
}
