package com.meldenor.stream.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Button contents, dialog titles and dialog texts of the preview screen. */
@Suppress("ObjectPropertyName", "unused")
internal object `ComposableSingletons$PreviewScreenKt` {
    val `lambda$-1825667450`: @Composable RowScope.() -> Unit = { Icon(Icons.Default.Settings, "Settings", tint = Color.White) }
    val `lambda$-307886345`: @Composable RowScope.() -> Unit = { Text("\uD83D\uDD12  Lock screen", color = Color.White) }
    val `lambda$105294190`: @Composable RowScope.() -> Unit = { Text("Done", color = Color.White) }
    val `lambda$563813500`: @Composable RowScope.() -> Unit = { Text("Done", color = Color.White) }
    val `lambda$-393701207`: @Composable RowScope.() -> Unit = { Text("Retry", color = Color.White) }
    val `lambda$-2086053116`: @Composable RowScope.() -> Unit = { Text("Resume", color = Color.White) }
    val `lambda$247311021`: @Composable RowScope.() -> Unit = { Text("End stream", color = Color.White) }
    val `lambda$414330779`: @Composable RowScope.() -> Unit = { Text("End stream", color = Color.White) }
    val `lambda$-1234147975`: @Composable RowScope.() -> Unit = { Text("Privacy") }
    val `lambda$-125485520`: @Composable RowScope.() -> Unit = { Text("End stream", color = Color.Red) }
    val `lambda$-1282681001`: @Composable RowScope.() -> Unit = { Text("Cancel") }
    val `lambda$-952960100`: @Composable () -> Unit = { Text("End stream?") }
    val `lambda$-522043299`: @Composable () -> Unit = { Text("Privacy mode keeps you LIVE and connected but stops your camera and mic from going out — viewers see a black screen with your message. Resume instantly, no reconnect. End stream ends the broadcast.") }
    val `lambda$973318617`: @Composable () -> Unit = { Text("Go live?") }
    val `lambda$2043260032`: @Composable RowScope.() -> Unit = { Text("Go Live") }
    val `lambda$-7148866`: @Composable RowScope.() -> Unit = { Text("Cancel") }
    val `lambda$-1347088274`: @Composable () -> Unit = { Text("Restart to apply changes?") }
    val `lambda$634073805`: @Composable () -> Unit = { Text("Your saved profile changes (resolution, codec, destination…) won't affect the live broadcast until it's restarted. Restart now to briefly stop and reconnect with the new settings, or keep streaming and apply them later.") }
    val `lambda$843045973`: @Composable RowScope.() -> Unit = { Text("Restart now") }
    val `lambda$510402835`: @Composable RowScope.() -> Unit = { Text("Later") }
    val `lambda$884990829`: @Composable () -> Unit = { Text("End stream?") }
    val `lambda$2111236620`: @Composable () -> Unit = { Text("This ends your broadcast. Viewers stay on your black privacy screen until it stops — your camera and mic are never shown. This can't be undone.") }
    val `lambda$1070027156`: @Composable RowScope.() -> Unit = { Text("End stream", color = Color.Red) }
    val `lambda$-772448558`: @Composable RowScope.() -> Unit = { Text("Cancel") }
}
