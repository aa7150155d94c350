package com.meldenor.stream.core.chat

private const val KICK_EMOTE_CDN_BASE = "https://files.kick.com/emotes/"
private const val KICK_EMOTE_CDN_SUFFIX = "/fullsize"

/**
 * Resolve a native emote id to a CDN image URL by platform. Namespaced ids (`7tv:`/`bttv:`) are
 * routed to their own CDN regardless of the host platform; otherwise Kick/Twitch use their own
 * CDNs. Rumble and YouTube return "".
 */
fun emoteUrl(
    id: String,
    platform: ChatPlatform,
): String =
    when {
        // Namespaced ids are checked first, so a 7tv: id arriving on Kick or Twitch still resolves
        // to the 7TV CDN.
        id.startsWith("7tv:") -> sevenTvEmoteUrl(id.removePrefix("7tv:"))
        id.startsWith("bttv:") -> bttvEmoteUrl(id.removePrefix("bttv:"))
        else ->
            when (platform) {
                // Example: id "123" becomes the base, then "123", then "/fullsize".
                ChatPlatform.KICK -> KICK_EMOTE_CDN_BASE + id + KICK_EMOTE_CDN_SUFFIX
                ChatPlatform.TWITCH -> twitchEmoteUrl(id)
                // This when lists every platform with no else, so a new platform will not compile
                // until it is handled here.
                ChatPlatform.RUMBLE -> ""
                ChatPlatform.YOUTUBE -> ""
            }
    }

/** 7TV CDN image URL for an emote id (2x webp). */
fun sevenTvEmoteUrl(id: String): String = "https://cdn.7tv.app/emote/$id/2x.webp"

/** BetterTTV CDN image URL for an emote id (2x). */
fun bttvEmoteUrl(id: String): String = "https://cdn.betterttv.net/emote/$id/2x"
