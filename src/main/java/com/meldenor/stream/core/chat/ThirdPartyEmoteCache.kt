package com.meldenor.stream.core.chat

/**
 * Memoizes the BTTV/7TV decoration of messages for [withThirdPartyEmotesCached].
 *
 * [emotes] is the emotes map the cached entries were decorated against. Reference equality decides whether the map is
 * still current: when a different map instance is passed, it is stored here and [byId] is cleared.
 */
class ThirdPartyEmoteCache {
    internal var emotes: Map<String, ThirdPartyEmote>? = null
    /**
     * Maps (platform, id) to (source message, decorated result); the source is compared by
     * reference to detect a replaced message.
     */
    internal val byId = HashMap<Pair<ChatPlatform, String>, Pair<ChatMessage, ChatMessage>>()
}
