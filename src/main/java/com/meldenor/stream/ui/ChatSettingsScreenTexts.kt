/*
 * Holds the chat settings screen's fixed texts as composable lambdas that each emit one Text, so
 * callers can pass them straight into Compose slots. The plain lambdas fit label slots such as a
 * text field's label, while the RowScope receivers match the content slot of Material 3 buttons.
 */
package com.meldenor.stream.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Field labels and button texts of the chat settings screen. */
internal object ChatSettingsScreenTexts {
    val kickSlugLabel: @Composable () -> Unit = { Text("Kick channel slug") }
    val twitchChannelLabel: @Composable () -> Unit = { Text("Twitch channel name") }
    val disconnectTwitch: @Composable RowScope.() -> Unit = { Text("Disconnect Twitch") }
    val openTwitchActivate: @Composable RowScope.() -> Unit = { Text("Open twitch.tv/activate") }
    val cancelConnect: @Composable RowScope.() -> Unit = { Text("Cancel") }
    /**
     * Renders the same text as connectTwitchForUptime, but the two are separate values, so editing
     * one leaves the other unchanged.
     */
    val connectTwitchForViewers: @Composable RowScope.() -> Unit = { Text("Connect Twitch to see detailed stream info") }
    val connectTwitchForUptime: @Composable RowScope.() -> Unit = { Text("Connect Twitch to see detailed stream info") }
    val rumbleApiPageLink: @Composable RowScope.() -> Unit = { Text("Get your API URL → rumble.com/account/livestream-api") }
    val rumbleUrlLabel: @Composable () -> Unit = { Text("Rumble API URL") }
    val googleConsoleLink: @Composable RowScope.() -> Unit = { Text("Get an API key → console.cloud.google.com") }
    val youtubeApiKeyLabel: @Composable () -> Unit = { Text("YouTube API key") }
    val videoUrlLabel: @Composable () -> Unit = { Text("Live video URL") }
    val back: @Composable RowScope.() -> Unit = { Text("Back") }
    val save: @Composable RowScope.() -> Unit = { Text("Save") }
}
