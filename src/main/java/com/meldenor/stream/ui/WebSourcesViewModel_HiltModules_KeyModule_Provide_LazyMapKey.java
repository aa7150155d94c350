/*
 * Holds the WebSourcesViewModel class name as the string form of the key-module map key, plus a
 * null field declared with that class's type.
 */
package com.meldenor.stream.ui;

public final class WebSourcesViewModel_HiltModules_KeyModule_Provide_LazyMapKey {

  public static String lazyClassKeyName = "com.meldenor.stream.ui.WebSourcesViewModel";

  /**
   * @see WebSourcesViewModel_HiltModules.KeyModule#provide()
   */
  static WebSourcesViewModel keepFieldType = null;
}
