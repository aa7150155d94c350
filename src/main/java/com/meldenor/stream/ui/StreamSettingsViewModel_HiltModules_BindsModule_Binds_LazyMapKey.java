/*
 * Holds the exact class-name string that keys StreamSettingsViewModel's view-model map binding.
 */
package com.meldenor.stream.ui;

public final class StreamSettingsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static StreamSettingsViewModel keepFieldType;

  public static String lazyClassKeyName = "com.meldenor.stream.ui.StreamSettingsViewModel";
}
