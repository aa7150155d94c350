package com.meldenor.stream.core.chat

/** Aggregated state for a linked channel. */
sealed interface ChannelStatus {
    data object Unknown : ChannelStatus

    data object Offline : ChannelStatus

    /**
     * A null viewer count is distinct from 0 and means no count was reported.
     */
    data class Live(
        val viewers: Int?,
        /** Wall-clock start time of the current live session, when the platform reports it. */
        val startedAtMs: Long? = null,
        /** Platform like count for the current session, absent when unknown. */
        val likes: Int? = null,
        /** Platform dislike count for the current session, absent when unknown. */
        val dislikes: Int? = null,
    ) : ChannelStatus
}
