/*
 * Callable with a channel and a show flag. It clears the published emote map on every call, then
 * refills it only when the flag is set and the channel is non-blank, merging global emotes with
 * any channel emotes it can fetch.
 */
package com.meldenor.stream.ui

import android.util.Log
import com.meldenor.stream.core.chat.mergeThirdPartyEmotes
import com.meldenor.stream.core.chatclient.retryResolve
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive

/**
 * Fetches global and channel third-party emotes, merges them, and publishes
 * the result to the view model's thirdPartyEmotes.
 */
internal class TwitchThirdPartyEmotesLoader(private val viewModel: TwitchChatViewModel) : suspend (Pair<String, Boolean>) -> Unit {
    override suspend operator fun invoke(pair: Pair<String, Boolean>) {
        val channel = pair.first
        val show = pair.second
        // Clearing before the early return means turning emotes off or passing a blank channel
        // leaves an empty map, never the previous channel's emotes.
        viewModel.thirdPartyEmotes.value = emptyMap()
        if (!show || channel.isBlank()) return

        val global = viewModel.thirdPartyEmoteFetcher.globalEmotes()

        // If the channel lookup fails, global emotes still apply.
        val channelUserId: String? = retryResolve {
            viewModel.thirdPartyEmoteFetcher.resolveTwitchUserId(channel)
        }
        if (channelUserId == null) {
            Log.w(
                "TwitchChat", "third-party emotes: couldn't resolve a Twitch user id for " +
                    "$channel (global emotes still apply)",
            )
        }
        // A null id skips the channel fetch, so the merge receives an empty channel list.
        val privateEmotes = channelUserId?.let {
            viewModel.thirdPartyEmoteFetcher.channelEmotes("twitch", it)
        } ?: emptyList()

        // Checked after every fetch finishes: a cancelled run returns without publishing, so its
        // results are dropped.
        if (!coroutineContext.isActive) return
        viewModel.thirdPartyEmotes.value = mergeThirdPartyEmotes(global, privateEmotes)
    }
}
