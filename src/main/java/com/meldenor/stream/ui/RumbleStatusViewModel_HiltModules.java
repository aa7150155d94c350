package com.meldenor.stream.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class RumbleStatusViewModel_HiltModules {
  private RumbleStatusViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(RumbleStatusViewModel.class)
    public abstract ViewModel binds(RumbleStatusViewModel viewModel);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(RumbleStatusViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
