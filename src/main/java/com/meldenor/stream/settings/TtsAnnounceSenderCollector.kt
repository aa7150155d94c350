/*
 * Maps each preferences snapshot to the stored announce-sender flag and forwards it, emitting
 * false while the key is unset.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class TtsAnnounceSenderCollector(
  private val collector: FlowCollector<Boolean>
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    val enabled = value[AppSettingsStore.KEY_CHAT_TTS_ANNOUNCE_SENDER] ?: false
    collector.emit(enabled)
  }
}
