/*
 * Holds the exact class-name string that keys TwitchChatViewModel's key-set map entry.
 */
package com.meldenor.stream.ui;

public final class TwitchChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static TwitchChatViewModel keepFieldType;

  public static String lazyClassKeyName = "com.meldenor.stream.ui.TwitchChatViewModel";
}
