package com.meldenor.stream.core.chatclient

import com.meldenor.stream.core.chat.ThirdPartyEmote

import kotlinx.coroutines.CoroutineScope

internal class ThirdPartyEmoteFetcherGlobalEmotesSevenTvClosure2x1x1(
    private val fetcher: ThirdPartyEmoteFetcher,
) : suspend (CoroutineScope) -> List<ThirdPartyEmote> {
    override suspend fun invoke(scope: CoroutineScope): List<ThirdPartyEmote> =
        fetcher.cachedSevenTvGlobal.takeIf { it.isNotEmpty() } ?: fetcher.fetchSevenTvGlobal()
}
