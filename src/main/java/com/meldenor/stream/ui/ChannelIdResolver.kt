package com.meldenor.stream.ui

import com.meldenor.stream.core.chatclient.IdLookup

// Resolves this slug's Kick channel id and maps the outcome of
// resolveChannelIds to the shared IdLookup decision.
internal class ChannelIdResolver(
    private val model: KickChatViewModel,
    private val slug: String,
) : (suspend () -> IdLookup<String>) {
    override suspend fun invoke(): IdLookup<String> {
        // Only a confirmed Success yields Found; an unconfirmed id and a transient outcome both
        // become Failed, so callers never receive an unverified id.
        return when (val outcome = model.resolveChannelIds(slug, true)) {
            is ResolveOutcome.Success ->
                if (outcome.channelIdConfirmed) IdLookup.Found(outcome.ids.channelId)
                else IdLookup.Failed // unconfirmed id: treat as a failed lookup
            ResolveOutcome.NotFound -> IdLookup.NotFound
            ResolveOutcome.Transient -> IdLookup.Failed // transient failure
        }
    }
}
