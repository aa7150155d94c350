package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.extractYouTubeVideoId

/**
 * Combines (slug, url) into a single config key "slug|videoId".
 * Yields an empty string when the slug is blank or the url has no
 * parseable video id.
 */
internal class YouTubeStatusConfigKeyCombiner : suspend (String, String) -> String {
    override suspend fun invoke(slug: String, url: String): String {
        val videoId = extractYouTubeVideoId(url)
        return if (slug.isNotBlank() && videoId != null) "$slug|$videoId" else ""
    }
}
