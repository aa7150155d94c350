package com.meldenor.stream.ui

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Consumes every pointer event so touches don't pass through to what lies beneath. */
internal object LockedTouchHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // The loop never exits on its own; it ends when the pointer input leaves composition.
            while (true) awaitPointerEvent().changes.forEach { it.consume() }
        }
    }
}
