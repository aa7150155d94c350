/*
 * Holds the YouTubeChatViewModel class name used as the string form of the binds-module map key,
 * plus a null field typed to that class.
 */
package com.meldenor.stream.ui;

public final class YouTubeChatViewModel_HiltModules_BindsModule_Binds_LazyMapKey {

  public static String lazyClassKeyName = "com.meldenor.stream.ui.YouTubeChatViewModel";

  /**
   * @see YouTubeChatViewModel_HiltModules.BindsModule#binds(YouTubeChatViewModel)
   */
  static YouTubeChatViewModel keepFieldType = null;
}
