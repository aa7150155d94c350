package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.extractYouTubeVideoId

/**
 * Fingerprint of the polled (apiKey, videoUrl) config, canonicalising the video id via
 * [extractYouTubeVideoId]. Blank when either part is missing. The boolean argument is ignored.
 */
internal class YouTubeChatConfigKeyCombiner : suspend (String, String, Boolean) -> String {
    override suspend fun invoke(apiKey: String, videoUrl: String, enabled: Boolean): String {
        val id = extractYouTubeVideoId(videoUrl)
        // Keying on the extracted id gives every url form of one video the same key, e.g. key "k"
        // and video "v" give "k|v".
        return if (apiKey.isBlank() || id == null) "" else "$apiKey|$id"
    }
}
