package com.meldenor.stream.ui

import com.meldenor.stream.settings.KickChannelIds

/**
 * Outcome of resolving a channel's ids.
 *
 * - [Success]: the resolved [ids], plus whether the channel id was confirmed.
 * - [Transient]: a temporary failure; the caller may retry.
 * - [NotFound]: no ids were found for the channel.
 */
sealed interface ResolveOutcome {
    /**
     * The ids are carried even when channelIdConfirmed is false.
     */
    data class Success(val ids: KickChannelIds, val channelIdConfirmed: Boolean) : ResolveOutcome
    /**
     * Unlike Transient, this outcome gives no cue to retry.
     */
    data object NotFound : ResolveOutcome
    data object Transient : ResolveOutcome
}
