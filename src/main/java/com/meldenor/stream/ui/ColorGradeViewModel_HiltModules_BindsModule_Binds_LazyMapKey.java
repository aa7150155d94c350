/*
 * Holds the class-name string that keys ColorGradeViewModel's binding in the lazy map.
 */
package com.meldenor.stream.ui;

public final class ColorGradeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.meldenor.stream.ui.ColorGradeViewModel";

  static ColorGradeViewModel keepFieldType;
}
