/*
 * Holds the class-name string that keys DisplaySettingsViewModel's entry in the view-model key
 * set.
 */
package com.meldenor.stream.ui;

public final class DisplaySettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.meldenor.stream.ui.DisplaySettingsViewModel";

  static DisplaySettingsViewModel keepFieldType;
}
