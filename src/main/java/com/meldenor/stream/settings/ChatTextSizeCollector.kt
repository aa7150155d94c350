/*
 * Maps each stored Preferences snapshot to a ChatTextSize and forwards it to the wrapped
 * downstream collector, with one emission per upstream snapshot.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UnsafeFlowInvocation")
class ChatTextSizeCollector(
    private val downstream: FlowCollector<ChatTextSize>,
    private val store: AppSettingsStore,
) : FlowCollector<Preferences> {
    // Missing or unknown stored names fall back to MEDIUM.
    override suspend fun emit(value: Preferences) =
        downstream.emit(
            value[AppSettingsStore.KEY_CHAT_TEXT_SIZE]?.let {
                try {
                    // valueOf needs an exact, case-sensitive constant name, so any other stored
                    // string throws and is caught below.
                    ChatTextSize.valueOf(it)
                } catch (_: Throwable) {
                    ChatTextSize.MEDIUM
                }
            } ?: ChatTextSize.MEDIUM,
        )
}
