package com.meldenor.stream.ui

import com.meldenor.stream.core.chat.ChatStatus
import com.meldenor.stream.core.chat.capChatRetention
import com.meldenor.stream.settings.KickChannelIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

/**
 * The chatroom subscription succeeded: the chat is connected and, when a history load is pending,
 * the recent messages go in ahead of the live ones, followed by the history divider.
 */
internal class KickConnectedTask(
    private val gen: Int,
    private val model: KickChatViewModel,
    private val ids: KickChannelIds,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A different generation means a newer connection has taken over, so this one must not
        // touch the state.
        if (gen != model.generation) return
        model._status.value = ChatStatus.Connected
        if (!model.historyPending) return
        // Cleared before the fetch so history loads at most once per pending request.
        model.historyPending = false
        val recent = model.fetchRecentMessages(ids.chatroomId)
        // Checked again because the fetch suspends, and the generation may have changed meanwhile.
        if (gen != model.generation || recent.isEmpty()) return
        // distinctBy keeps the first copy, so a history message wins over its live duplicate. The
        // cap applies after merging.
        model._messages.update { live ->
            capChatRetention((recent + model.historyDivider() + live).distinctBy { it.id }, KickChatViewModel.MAX_MESSAGES)
        }
    }
}
