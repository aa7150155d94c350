package com.meldenor.stream.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/** Remembers a [ChatTts], initializes it while [active], and shuts it down when [active] changes
 *  or the caller leaves composition. */
@Composable
internal fun rememberChatTts(active: Boolean): ChatTts {
    val context = LocalContext.current
    val tts = remember { ChatTts(context) }
    // Keyed on active, so each toggle shuts down first; init then builds a new engine in the same
    // remembered instance.
    DisposableEffect(active) {
        if (active) tts.init()
        onDispose { tts.shutdown() }
    }
    return tts
}
