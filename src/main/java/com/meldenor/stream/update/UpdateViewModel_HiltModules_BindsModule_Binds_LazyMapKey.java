/*
 * Holds the UpdateViewModel class name as the binds-module map key string, with a null field whose
 * type names that class.
 */
package com.meldenor.stream.update;

public final class UpdateViewModel_HiltModules_BindsModule_Binds_LazyMapKey {

  public static String lazyClassKeyName = "com.meldenor.stream.update.UpdateViewModel";

  /**
   * @see UpdateViewModel_HiltModules.BindsModule#binds(UpdateViewModel)
   */
  static UpdateViewModel keepFieldType = null;
}
