/*
 * Holds the exact class-name string that keys ThemeViewModel's key-set map entry.
 */
package com.meldenor.stream.ui;

public final class ThemeViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static ThemeViewModel keepFieldType;

  public static String lazyClassKeyName = "com.meldenor.stream.ui.ThemeViewModel";
}
