/*
 * Keeps the YouTubeStatusViewModel class name as the string form of the binds-module map key,
 * along with a null field typed to that class.
 */
package com.meldenor.stream.ui;

public final class YouTubeStatusViewModel_HiltModules_BindsModule_Binds_LazyMapKey {

  public static String lazyClassKeyName = "com.meldenor.stream.ui.YouTubeStatusViewModel";

  /**
   * @see YouTubeStatusViewModel_HiltModules.BindsModule#binds(YouTubeStatusViewModel)
   */
  static YouTubeStatusViewModel keepFieldType = null;
}
