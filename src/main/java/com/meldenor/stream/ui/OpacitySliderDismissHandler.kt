/*
 * A pointer handler that listens only for taps; each tap writes false into the shared
 * slider-visibility state, and repeated taps just write false again.
 */
package com.meldenor.stream.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Tap dismisses the opacity slider. */
internal class OpacitySliderDismissHandler(private val showOpacitySlider: MutableState<Boolean>) :
    PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { writeShowOpacitySlider(showOpacitySlider, false) })
    }
}
