package com.meldenor.stream.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Field labels and button texts of the chat settings screen. */
@Suppress("ObjectPropertyName")
internal object `ComposableSingletons$ChatSettingsScreenKt` {
    val `lambda$1890624602`: @Composable () -> Unit = { Text("Kick channel slug") }
    val `lambda$_925056637`: @Composable () -> Unit = { Text("Twitch channel name") }
    val `lambda$_628121185`: @Composable RowScope.() -> Unit = { Text("Disconnect Twitch") }
    val `lambda$_776789729`: @Composable RowScope.() -> Unit = { Text("Open twitch.tv/activate") }
    val `lambda$_931673358`: @Composable RowScope.() -> Unit = { Text("Cancel") }
    val `lambda$_179494845`: @Composable RowScope.() -> Unit = { Text("Connect Twitch to see detailed stream info") }
    val `lambda$_101373756`: @Composable RowScope.() -> Unit = { Text("Connect Twitch to see detailed stream info") }
    val `lambda$363851415`: @Composable RowScope.() -> Unit = { Text("Get your API URL → rumble.com/account/livestream-api") }
    val `lambda$872393826`: @Composable () -> Unit = { Text("Rumble API URL") }
    val `lambda$724725888`: @Composable RowScope.() -> Unit = { Text("Get an API key → console.cloud.google.com") }
    val `lambda$_1625123007`: @Composable () -> Unit = { Text("YouTube API key") }
    val `lambda$172327456`: @Composable () -> Unit = { Text("Live video URL") }
    val `lambda$1710259059`: @Composable RowScope.() -> Unit = { Text("Back") }
    val `lambda$123499616`: @Composable RowScope.() -> Unit = { Text("Save") }
}
