package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.extractYouTubeVideoId

/** True only when both the API key and a resolvable chat id are present. */
internal class YouTubeChatConfiguredCombiner : suspend (String, String) -> Boolean {
    override suspend fun invoke(apiKey: String, liveChatId: String): Boolean =
        apiKey.isNotBlank() && extractYouTubeVideoId(liveChatId) != null
}
