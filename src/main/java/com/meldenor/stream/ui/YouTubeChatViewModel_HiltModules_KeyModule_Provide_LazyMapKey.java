/*
 * Stores the YouTubeChatViewModel class name as the key-module map key string, with a null field
 * whose declared type names that class.
 */
package com.meldenor.stream.ui;

public final class YouTubeChatViewModel_HiltModules_KeyModule_Provide_LazyMapKey {

  public static String lazyClassKeyName = "com.meldenor.stream.ui.YouTubeChatViewModel";

  /**
   * @see YouTubeChatViewModel_HiltModules.KeyModule#provide()
   */
  static YouTubeChatViewModel keepFieldType = null;
}
