/*
 * Declares the Dagger modules that register ColorGradeViewModel with Hilt. BindsModule contributes
 * the instance, typed as ViewModel, under the class key. KeyModule contributes that key to the set
 * of Hilt view-model classes.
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
public final class ColorGradeViewModel_HiltModules {
  private ColorGradeViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ColorGradeViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ColorGradeViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ColorGradeViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // A constant marker; the key-set entry matters, not this value.
      return true;
    }
  }
}
