/*
 * Holds the class-name string that keys BackupViewModel's binding in the lazy view-model map.
 */
package com.meldenor.stream.ui;

public final class BackupViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.meldenor.stream.ui.BackupViewModel";

  static BackupViewModel keepFieldType;
}
