package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.extractYouTubeVideoId

/** True only when both the API key and a resolvable video id are present. */
internal class YouTubeChatConfiguredCombiner : suspend (String, String) -> Boolean {
    /**
     * Same test as YouTubeChatConfigKeyCombiner, so false exactly when that combiner yields "".
     */
    override suspend fun invoke(apiKey: String, videoUrl: String): Boolean =
        apiKey.isNotBlank() && extractYouTubeVideoId(videoUrl) != null
}
