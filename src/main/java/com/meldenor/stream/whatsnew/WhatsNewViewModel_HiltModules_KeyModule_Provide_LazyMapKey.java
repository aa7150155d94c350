/*
 * Holds the KeyModule map key as the view model's class name string. keepFieldType refers to that
 * type.
 */
package com.meldenor.stream.whatsnew;

public final class WhatsNewViewModel_HiltModules_KeyModule_Provide_LazyMapKey {

  public static String lazyClassKeyName = "com.meldenor.stream.whatsnew.WhatsNewViewModel";

  /**
   * @see WhatsNewViewModel_HiltModules.KeyModule#provide()
   */
  static WhatsNewViewModel keepFieldType = null;
}
