/*
 * Maps each preferences snapshot to the stored skip-bots flag and forwards it downstream.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TtsSkipBotsCollector(
  private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    // An unset key reads as true, so skipping is on until a value is stored.
    val skip = value[AppSettingsStore.KEY_CHAT_TTS_SKIP_BOTS] ?: true
    collector.emit(skip)
  }
}
