/*
 * Wraps parseYouTubeStatus as a suspend task that takes a scope, so a fetched body can be parsed
 * inside a coroutine; the scope itself goes unused.
 */
package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.core.platform.parseYouTubeStatus
import kotlinx.coroutines.CoroutineScope

/**
 * Parses a fetched status body into a [ChannelStatus].
 */
internal class YouTubeStatusParseTask(
    private val body: String,
) : suspend (CoroutineScope) -> ChannelStatus? {
    override suspend fun invoke(scope: CoroutineScope): ChannelStatus? = parseYouTubeStatus(body)
}
