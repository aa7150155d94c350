/*
 * Exposes KeyModule.provide() as a Factory<Boolean> for ColorGradeViewModel's key-set entry.
 * create() always returns the same instance, and get() boxes the static result.
 */
package com.meldenor.stream.ui;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class ColorGradeViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ColorGradeViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ColorGradeViewModel_HiltModules.KeyModule.provide();
  }

  // Built on the first access to create(), once, because the JVM initializes a nested class
  // lazily.
  private static final class InstanceHolder {
    static final ColorGradeViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ColorGradeViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
