package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChannelStatus

/** Bundles the five flows that drive the Twitch badge into one [TwitchChatViewModel.BadgeInputs]. */
internal class TwitchBadgeInputsCombiner :
    suspend (String, Boolean, ChannelStatus, Boolean, Boolean) -> TwitchChatViewModel.BadgeInputs {

    override suspend fun invoke(
        channel: String,
        connected: Boolean,
        status: ChannelStatus,
        viewers: Boolean,
        uptime: Boolean,
    ): TwitchChatViewModel.BadgeInputs =
        TwitchChatViewModel.BadgeInputs(channel, connected, status, viewers, uptime)
}
