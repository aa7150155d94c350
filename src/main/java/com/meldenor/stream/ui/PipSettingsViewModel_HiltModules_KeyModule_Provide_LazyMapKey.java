/*
 * Holds the class-name string that keys PipSettingsViewModel's entry in the view-model key set.
 */
package com.meldenor.stream.ui;

public final class PipSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.meldenor.stream.ui.PipSettingsViewModel";

  static PipSettingsViewModel keepFieldType;
}
