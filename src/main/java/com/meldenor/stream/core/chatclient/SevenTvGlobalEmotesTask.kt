/*
 * Returns the fetcher's cached SevenTv global emotes when that list is non-empty; otherwise it
 * fetches them, so an empty cache means a fetch.
 */
package com.meldenor.stream.core.chatclient

import com.meldenor.stream.core.chat.ThirdPartyEmote

import kotlinx.coroutines.CoroutineScope

internal class SevenTvGlobalEmotesTask(
    private val fetcher: ThirdPartyEmoteFetcher,
) : suspend (CoroutineScope) -> List<ThirdPartyEmote> {
    override suspend fun invoke(scope: CoroutineScope): List<ThirdPartyEmote> =
        fetcher.cachedSevenTvGlobal.takeIf { it.isNotEmpty() } ?: fetcher.fetchSevenTvGlobal()
}
