/*
 * Holds the exact class-name string that keys WebSourcesViewModel's view-model map binding.
 */
package com.meldenor.stream.ui;

public final class WebSourcesViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static WebSourcesViewModel keepFieldType;

  public static String lazyClassKeyName = "com.meldenor.stream.ui.WebSourcesViewModel";
}
