package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.extractYouTubeVideoId

/**
 * Combines (apiKey, url) into a single config key "apiKey|videoId".
 * Yields an empty string when the API key is blank or the url has no
 * parseable video id.
 */
internal class YouTubeStatusConfigKeyCombiner : suspend (String, String) -> String {
    override suspend fun invoke(apiKey: String, url: String): String {
        val videoId = extractYouTubeVideoId(url)
        // Example: apiKey "k" with a url whose id is "v" gives "k|v"; a blank apiKey gives "".
        return if (apiKey.isNotBlank() && videoId != null) "$apiKey|$videoId" else ""
    }
}
