/*
 * Packs the latest configured flag, channel status and viewers and uptime switches into one
 * BadgeInputs value, shaped to serve as the transform of a four-flow combine.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChannelStatus

/**
 * Combines the four input flows into a [YouTubeStatusViewModel.BadgeInputs].
 */
internal class YouTubeBadgeInputsCombiner :
    suspend (Boolean, ChannelStatus, Boolean, Boolean) -> YouTubeStatusViewModel.BadgeInputs {
    /**
     * Arguments pass straight through by position, so swapping viewers and uptime here would go
     * unnoticed by the compiler.
     */
    override suspend fun invoke(
        configured: Boolean,
        status: ChannelStatus,
        viewers: Boolean,
        uptime: Boolean,
    ): YouTubeStatusViewModel.BadgeInputs = YouTubeStatusViewModel.BadgeInputs(configured, status, viewers, uptime)
}
