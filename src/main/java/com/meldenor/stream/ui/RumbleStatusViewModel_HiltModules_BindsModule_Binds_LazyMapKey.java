/*
 * Holds the exact class-name string that keys RumbleStatusViewModel's view-model map binding.
 */
package com.meldenor.stream.ui;

public final class RumbleStatusViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static RumbleStatusViewModel keepFieldType;

  public static String lazyClassKeyName = "com.meldenor.stream.ui.RumbleStatusViewModel";
}
