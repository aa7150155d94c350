package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChannelStatus
import kotlinx.coroutines.flow.FlowCollector

// Reacts to a new channel slug: normalises it and, when it differs from the
// current one, resets the status and reconciles the connection and status poll.
internal class KickSlugChangeCollector(
    private val model: KickChatViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Normalising first makes " Foo" and "foo" the same slug, so neither triggers a reconnect.
        val slug = value.trim().lowercase()
        if (slug == model.currentSlug) return
        model.currentSlug = slug
        // Reset before reconciling so the old channel's status is never shown for the new slug.
        model._channelStatus.value = ChannelStatus.Unknown
        model.reconcile()
        model.reconcileStatusPoll()
    }
}
