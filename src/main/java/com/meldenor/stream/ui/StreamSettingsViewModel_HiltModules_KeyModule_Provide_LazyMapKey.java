/*
 * Holds the exact class-name string that keys StreamSettingsViewModel's key-set map entry.
 */
package com.meldenor.stream.ui;

public final class StreamSettingsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static StreamSettingsViewModel keepFieldType;

  public static String lazyClassKeyName = "com.meldenor.stream.ui.StreamSettingsViewModel";
}
