/*
 * Presents a preferences flow as a theme-mode flow: each collect call collects the source once
 * through a new ThemeModeCollector.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ThemeModeFlow(
  private val source: Flow<Preferences>,
  private val store: AppSettingsStore
) : Flow<ThemeMode> {
  override suspend fun collect(collector: FlowCollector<ThemeMode>) {
    source.collect(ThemeModeCollector(collector, store))
  }
}
