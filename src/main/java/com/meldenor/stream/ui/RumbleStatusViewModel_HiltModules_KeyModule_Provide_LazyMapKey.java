/*
 * Holds the exact class-name string that keys RumbleStatusViewModel's key-set map entry.
 */
package com.meldenor.stream.ui;

public final class RumbleStatusViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static RumbleStatusViewModel keepFieldType;

  public static String lazyClassKeyName = "com.meldenor.stream.ui.RumbleStatusViewModel";
}
