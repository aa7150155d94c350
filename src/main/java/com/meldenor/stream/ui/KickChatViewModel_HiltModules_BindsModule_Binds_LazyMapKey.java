/*
 * Holds the class-name string that keys KickChatViewModel's binding in the lazy map.
 */
package com.meldenor.stream.ui;

public final class KickChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  public static String lazyClassKeyName = "com.meldenor.stream.ui.KickChatViewModel";

  static KickChatViewModel keepFieldType;
}
