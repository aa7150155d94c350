/*
 * Coroutine task that fetches BTTV channel emotes for the given user id, but only when the
 * platform is exactly "twitch"; any other platform returns an empty list without calling the
 * fetcher.
 */
package com.meldenor.stream.core.chatclient

import com.meldenor.stream.core.chat.ThirdPartyEmote

import kotlinx.coroutines.CoroutineScope

internal class BttvChannelEmotesTask(
    private val platform: String,
    private val fetcher: ThirdPartyEmoteFetcher,
    private val platformUserId: String,
) : suspend (CoroutineScope) -> List<ThirdPartyEmote> {
    override suspend fun invoke(scope: CoroutineScope): List<ThirdPartyEmote> =
        if (platform == "twitch") {
            fetcher.fetchBttvChannel(platform, platformUserId)
        } else {
            emptyList()
        }
}
