/*
 * Holds preset composable lambdas that draw the preview screen's icons and labels, ready to pass
 * into slot parameters. The `RowScope.() -> Unit` values fit row-scoped content slots such as
 * Material 3 button content, while the `() -> Unit` values fit plain slots such as dialog titles
 * and texts. Each value is created once with the object and keeps no state, and all strings are
 * hard-coded English.
 */
package com.meldenor.stream.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Button contents, dialog titles and dialog texts of the preview screen. */
internal object PreviewScreenTexts {
    /**
     * "Settings" is the icon's content description for accessibility services, and the icon is
     * tinted white like the labels below.
     */
    val settingsIcon: @Composable RowScope.() -> Unit = { Icon(Icons.Default.Settings, "Settings", tint = Color.White) }
    /**
     * The escape is a surrogate pair that renders as one character, followed by two spaces before
     * the words.
     */
    val lockScreen: @Composable RowScope.() -> Unit = { Text("\uD83D\uDD12  Lock screen", color = Color.White) }
    /**
     * opacityDone and unlockDone draw the same text but are separate values, so either can change
     * alone.
     */
    val opacityDone: @Composable RowScope.() -> Unit = { Text("Done", color = Color.White) }
    val unlockDone: @Composable RowScope.() -> Unit = { Text("Done", color = Color.White) }
    val retry: @Composable RowScope.() -> Unit = { Text("Retry", color = Color.White) }
    val resume: @Composable RowScope.() -> Unit = { Text("Resume", color = Color.White) }
    val endStream: @Composable RowScope.() -> Unit = { Text("End stream", color = Color.White) }
    val privacyEndStream: @Composable RowScope.() -> Unit = { Text("End stream", color = Color.White) }
    /**
     * Without a color argument, these texts take the surrounding content color instead of white.
     */
    val endDialogPrivacy: @Composable RowScope.() -> Unit = { Text("Privacy") }
    /**
     * Only the destructive confirm labels, here and privacyEndConfirm, are red.
     */
    val endDialogConfirm: @Composable RowScope.() -> Unit = { Text("End stream", color = Color.Red) }
    val endDialogCancel: @Composable RowScope.() -> Unit = { Text("Cancel") }
    val endDialogTitle: @Composable () -> Unit = { Text("End stream?") }
    val endDialogText: @Composable () -> Unit = { Text("Privacy mode keeps you LIVE and connected but stops your camera and mic from going out — viewers see a black screen with your message. Resume instantly, no reconnect. End stream ends the broadcast.") }
    val goLiveTitle: @Composable () -> Unit = { Text("Go live?") }
    val goLiveConfirm: @Composable RowScope.() -> Unit = { Text("Go Live") }
    val goLiveCancel: @Composable RowScope.() -> Unit = { Text("Cancel") }
    val restartTitle: @Composable () -> Unit = { Text("Restart to apply changes?") }
    val restartText: @Composable () -> Unit = { Text("Your saved profile changes (resolution, codec, destination…) won't affect the live broadcast until it's restarted. Restart now to briefly stop and reconnect with the new settings, or keep streaming and apply them later.") }
    val restartConfirm: @Composable RowScope.() -> Unit = { Text("Restart now") }
    val restartLater: @Composable RowScope.() -> Unit = { Text("Later") }
    /**
     * The privacy flow has its own end-stream dialog, whose title matches endDialogTitle but whose
     * text differs.
     */
    val privacyEndTitle: @Composable () -> Unit = { Text("End stream?") }
    val privacyEndText: @Composable () -> Unit = { Text("This ends your broadcast. Viewers stay on your black privacy screen until it stops — your camera and mic are never shown. This can't be undone.") }
    val privacyEndConfirm: @Composable RowScope.() -> Unit = { Text("End stream", color = Color.Red) }
    val privacyEndCancel: @Composable RowScope.() -> Unit = { Text("Cancel") }
}
