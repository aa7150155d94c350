/*
 * Packs its four arguments, in order, into one KickChatViewModel.BadgeInputs, so combined flows
 * yield a single snapshot.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChannelStatus

internal class KickBadgeInputsCombiner :
    suspend (String, ChannelStatus, Boolean, Boolean) -> KickChatViewModel.BadgeInputs {
    override suspend fun invoke(name: String, status: ChannelStatus, viewers: Boolean, uptime: Boolean) =
        KickChatViewModel.BadgeInputs(name, status, viewers, uptime)
}
