/*
 * Holds the BindsModule map key as the view model's class name string. keepFieldType refers to
 * that type.
 */
package com.meldenor.stream.whatsnew;

public final class WhatsNewViewModel_HiltModules_BindsModule_Binds_LazyMapKey {

  public static String lazyClassKeyName = "com.meldenor.stream.whatsnew.WhatsNewViewModel";

  /**
   * @see WhatsNewViewModel_HiltModules.BindsModule#binds(WhatsNewViewModel)
   */
  static WhatsNewViewModel keepFieldType = null;
}
