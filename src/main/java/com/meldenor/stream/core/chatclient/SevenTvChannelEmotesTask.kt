/*
 * Coroutine task that passes any platform and user id straight to the fetcher for SevenTv channel
 * emotes, with no platform check.
 */
package com.meldenor.stream.core.chatclient

import com.meldenor.stream.core.chat.ThirdPartyEmote

import kotlinx.coroutines.CoroutineScope

internal class SevenTvChannelEmotesTask(
    private val fetcher: ThirdPartyEmoteFetcher,
    private val platform: String,
    private val platformUserId: String,
) : suspend (CoroutineScope) -> List<ThirdPartyEmote> {
    override suspend fun invoke(scope: CoroutineScope): List<ThirdPartyEmote> =
        fetcher.fetchSevenTvChannel(platform, platformUserId)
}
