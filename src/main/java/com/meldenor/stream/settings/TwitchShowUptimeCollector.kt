/*
 * Forwards the show-uptime flag from each Preferences snapshot downstream, reading an unset key as
 * false so the default is off.
 */
package com.meldenor.stream.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

@Suppress("UnsafeFlowInvocation")
class TwitchShowUptimeCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) =
        downstream.emit(value[AppSettingsStore.KEY_TWITCH_SHOW_UPTIME] ?: false)
}
