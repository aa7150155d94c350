/*
 * Stores the UpdateViewModel class name as the key-module map key string, plus a null field
 * declared with that class's type.
 */
package com.meldenor.stream.update;

public final class UpdateViewModel_HiltModules_KeyModule_Provide_LazyMapKey {

  public static String lazyClassKeyName = "com.meldenor.stream.update.UpdateViewModel";

  /**
   * @see UpdateViewModel_HiltModules.KeyModule#provide()
   */
  static UpdateViewModel keepFieldType = null;
}
