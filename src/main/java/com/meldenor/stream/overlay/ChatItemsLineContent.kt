package com.meldenor.stream.overlay

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import com.meldenor.stream.core.chat.ChatMessage

/**
 * The `LazyColumn` item content for the chat list: draws one [ChatLine] for the message at the
 * given index.
 */
class ChatItemsLineContent(
    private val items: List<ChatMessage>,
    private val bodyStyle: TextStyle,
    private val dividerStyle: TextStyle,
    private val emoteImages: Boolean,
    private val hideEmotes: Boolean,
) {
    /**
     * Draws from the list passed in at construction; scope is unused and index must be in range.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        ChatLine(items[index], bodyStyle, dividerStyle, emoteImages, hideEmotes)
    }
}
