/*
 * Turns each preferences snapshot into a theme mode and passes it on to the wrapped collector.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ThemeModeCollector(
  private val collector: FlowCollector<ThemeMode>,
  private val store: AppSettingsStore
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    // An absent key, or a stored name that matches no ThemeMode constant (valueOf throws, and the
    // failure is caught), falls back to SYSTEM.
    val mode = value[AppSettingsStore.KEY_THEME_MODE]
      ?.let { runCatching { ThemeMode.valueOf(it) }.getOrNull() }
      ?: ThemeMode.SYSTEM
    collector.emit(mode)
  }
}
