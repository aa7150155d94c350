package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChannelStatus

/**
 * Bundles the five badge inputs into one value so they move downstream together.
 */
internal class RumbleBadgeInputsCombiner :
    suspend (String, ChannelStatus, Boolean, Boolean, Boolean) -> RumbleStatusViewModel.BadgeInputs {
    override suspend operator fun invoke(
        url: String,
        status: ChannelStatus,
        viewers: Boolean,
        uptime: Boolean,
        sentiment: Boolean,
    ): RumbleStatusViewModel.BadgeInputs = RumbleStatusViewModel.BadgeInputs(url, status, viewers, uptime, sentiment)
}
