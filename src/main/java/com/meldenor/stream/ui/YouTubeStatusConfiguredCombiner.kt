package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.extractYouTubeVideoId

/**
 * Combines (apiKey, url) into a "is configured" boolean:
 * true iff the API key is not blank AND the url yields a video id.
 */
internal class YouTubeStatusConfiguredCombiner : suspend (String, String) -> Boolean {
    /**
     * True exactly when YouTubeStatusConfigKeyCombiner gives a non-empty key for the same inputs.
     */
    override suspend fun invoke(apiKey: String, url: String): Boolean =
        apiKey.isNotBlank() && extractYouTubeVideoId(url) != null
}
