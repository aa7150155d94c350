package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.extractYouTubeVideoId

/**
 * Combines (slug, url) into a "is configured" boolean:
 * true iff the slug is not blank AND the url yields a video id.
 */
internal class YouTubeStatusConfiguredCombiner : suspend (String, String) -> Boolean {
    override suspend fun invoke(slug: String, url: String): Boolean =
        slug.isNotBlank() && extractYouTubeVideoId(url) != null
}
