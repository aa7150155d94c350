/*
 * Holds the class-name string that KeyModule's lazy class key uses for AdaptiveBitrateViewModel's
 * key-set entry.
 */
package com.meldenor.stream.ui;

public final class AdaptiveBitrateViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "com.meldenor.stream.ui.AdaptiveBitrateViewModel";

  static AdaptiveBitrateViewModel keepFieldType;
}
