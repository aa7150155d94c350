/*
 * Records the YouTubeStatusViewModel class name as the key-module map key string, together with a
 * null field declared as that class.
 */
package com.meldenor.stream.ui;

public final class YouTubeStatusViewModel_HiltModules_KeyModule_Provide_LazyMapKey {

  public static String lazyClassKeyName = "com.meldenor.stream.ui.YouTubeStatusViewModel";

  /**
   * @see YouTubeStatusViewModel_HiltModules.KeyModule#provide()
   */
  static YouTubeStatusViewModel keepFieldType = null;
}
