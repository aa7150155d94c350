package com.meldenor.stream.ui

import android.util.Log
import com.meldenor.stream.core.chat.mergeThirdPartyEmotes
import com.meldenor.stream.core.chatclient.retryResolve
import kotlinx.coroutines.isActive
import kotlin.coroutines.coroutineContext

/**
 * Fetches third-party emotes for the channel, but only when the setting is
 * enabled. The global set is always fetched; the per-channel set needs the
 * channel's Kick id.
 *
 * The emote map is cleared first: a new slug is a new chat context, so the
 * previous channel's emote sets are never kept.
 */
internal class KickThirdPartyEmotesLoader(
    private val model: KickChatViewModel,
) : suspend (Pair<String, Boolean>) -> Unit {
    /**
     * The map is written only at the start and at the end, and the final write is skipped if this
     * run was cancelled.
     */
    override suspend fun invoke(pair: Pair<String, Boolean>) {
        val (slug, thirdPartyEmotesEnabled) = pair
        // Clear BEFORE the setting gate. This guarantees that once the setting is turned
        // OFF we drop any cached emotes rather than keep rendering them.
        model.thirdPartyEmotes.value = emptyMap()
        // Honour the user's third-party-emotes setting. With it off, the
        // emote map stays empty (cleared above).
        if (!thirdPartyEmotesEnabled) return
        // A blank slug leaves the map empty without fetching anything, not even the global set.
        if (slug.isBlank()) return
        // The global (channel-agnostic) set is fetched before, and independently
        // of, the channel id lookup. If that lookup fails, only the per-channel
        // set is skipped; the globals still populate.
        val global = model.thirdPartyEmoteFetcher.globalEmotes()
        // Resolve this slug's Kick channel id (per-channel set), with retries.
        val resolvedIds =
            retryResolve {
                // Each attempt builds a fresh resolver; a null result from retryResolve means no
                // id could be resolved.
                ChannelIdResolver(
                    model,
                    slug
                ).invoke()
            }
        if (resolvedIds == null) Log.w(
            "KickChat",
            "third-party emotes: couldn't resolve a Kick channel id for $slug (global emotes still apply)"
        )
        val channelEmotes = resolvedIds?.let {
            // Runs only when ids resolved; otherwise channelEmotes stays null and is treated as an
            // empty list below.
            model.thirdPartyEmoteFetcher.channelEmotes(
                "kick",
                it,
            )
        }
        // If this collection was cancelled meanwhile (e.g. the slug changed),
        // leave the map alone.
        if (!coroutineContext.isActive) return
        // With no channel set, the merged map holds the global emotes alone.
        model.thirdPartyEmotes.value = mergeThirdPartyEmotes(global, channelEmotes ?: emptyList())
    }
}
