/*
 * Hides the chat quick menu on a tap by setting the shared MutableState flag it was given to
 * false.
 */
package com.meldenor.stream.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * A [PointerInputEventHandler] that hides the chat quick menu on tap.
 */
internal class ChatQuickMenuDismissHandler(
    private val showChatQuickMenu: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures {
            // This runs for every tap that is detected, not only the first, and a tap while the
            // menu is already hidden just leaves it hidden.
            showChatQuickMenu.value = false
        }
    }
}
