/*
 * Holds the exact class-name string that keys PreviewViewModel's key-set map entry.
 */
package com.meldenor.stream.ui;

public final class PreviewViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static PreviewViewModel keepFieldType;

  public static String lazyClassKeyName = "com.meldenor.stream.ui.PreviewViewModel";
}
