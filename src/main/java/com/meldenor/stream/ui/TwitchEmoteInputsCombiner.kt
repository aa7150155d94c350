package com.meldenor.stream.ui

internal class TwitchEmoteInputsCombiner : suspend (String, Boolean) -> Pair<String, Boolean> {
    override suspend fun invoke(channel: String, show: Boolean): Pair<String, Boolean> = channel to show
}
