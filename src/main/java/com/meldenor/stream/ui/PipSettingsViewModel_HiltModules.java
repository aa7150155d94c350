/*
 * Registers PipSettingsViewModel with Hilt through two Dagger modules. BindsModule maps the class
 * key to the instance, exposed as ViewModel. KeyModule adds that same key to the set Hilt uses to
 * recognise its view models.
 */
package com.meldenor.stream.ui;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class PipSettingsViewModel_HiltModules {
  private PipSettingsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(PipSettingsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(PipSettingsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(PipSettingsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the key's presence in the set matters; the boolean itself carries no meaning.
      return true;
    }
  }
}
