package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.core.platform.parseRumbleStatus
import kotlinx.coroutines.CoroutineScope

/** Parses a livestream status body. */
internal class RumbleStatusParseTask(
    private val text: String,
) : suspend (CoroutineScope) -> ChannelStatus? {
    override suspend fun invoke(scope: CoroutineScope): ChannelStatus? = parseRumbleStatus(text)
}
