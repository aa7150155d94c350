package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.extractYouTubeVideoId

/**
 * Fingerprint of the polled (apiKey, liveChatId) config, canonicalising the chat id via
 * [extractYouTubeVideoId]. Blank when either part is missing. The boolean argument is ignored.
 */
internal class YouTubeChatConfigKeyCombiner : suspend (String, String, Boolean) -> String {
    override suspend fun invoke(apiKey: String, liveChatId: String, enabled: Boolean): String {
        val id = extractYouTubeVideoId(liveChatId)
        return if (apiKey.isBlank() || id == null) "" else "$apiKey|$id"
    }
}
