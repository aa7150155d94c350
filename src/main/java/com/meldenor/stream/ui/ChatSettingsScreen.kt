/*
 * Gathers five view models on one scrolling screen: the Kick model also holds text size, emote
 * filtering and read-aloud settings, the Twitch model holds channel and sign-in, and Rumble and
 * the two YouTube models hold their own fields and badges. Chips and switches call their setters
 * at once, and each switch collects its own StateFlow. The five text fields edit local draft
 * states seeded from the stored values; Save writes them all and then leaves the screen. The
 * Twitch auth state drives the connect and disconnect buttons, the device-code dialog and the
 * sign-in hints under the Twitch badge toggles.
 */
package com.meldenor.stream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.meldenor.stream.settings.ChatTextSize
import com.meldenor.stream.twitch.TwitchAuth
import kotlinx.coroutines.flow.StateFlow
import com.meldenor.stream.ui.ChatSettingsScreenTexts as Texts

/**
 * Chat settings: how chat looks and is read aloud, and each platform's channel, sign-in and
 * status-badge toggles. Toggles apply at once; the channel fields are saved with Save.
 */
@Composable
fun ChatSettingsScreen(
    onBack: () -> Unit,
    kick: KickChatViewModel = hiltViewModel(),
    twitch: TwitchChatViewModel = hiltViewModel(),
    rumble: RumbleStatusViewModel = hiltViewModel(),
    youTubeChat: YouTubeChatViewModel = hiltViewModel(),
    youTubeStatus: YouTubeStatusViewModel = hiltViewModel(),
) {
    // Text size and the read-aloud switch are read from and written to the Kick view model.
    val textSize by kick.textSize.collectAsStateWithLifecycle()
    val ttsEnabled by kick.chatTtsEnabled.collectAsStateWithLifecycle()
    // Drives the sign-in button, the pending-code dialog and the hints beneath the Twitch badge
    // toggles.
    val auth by twitch.authState.collectAsStateWithLifecycle()
    val uriHandler = LocalUriHandler.current

    // The text fields edit locally and are saved together.
    val slug = draft(kick.slug.collectAsStateWithLifecycle().value)
    // Each draft restarts from the stored value whenever that value changes, so an outside change
    // to a field discards unsaved typing in it.
    val channel = draft(twitch.channel.collectAsStateWithLifecycle().value)
    val rumbleUrl = draft(rumble.apiUrl.collectAsStateWithLifecycle().value)
    val apiKey = draft(youTubeChat.apiKey.collectAsStateWithLifecycle().value)
    val videoUrl = draft(youTubeChat.videoUrl.collectAsStateWithLifecycle().value)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Chat", style = MaterialTheme.typography.titleLarge)
        Text("Text size", style = MaterialTheme.typography.titleMedium)
        // FlowRow wraps the chips onto further lines when they do not fit the width.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per ChatTextSize entry in declaration order; a tap writes the size
            // immediately, without Save.
            ChatTextSize.entries.forEach { size ->
                FilterChip(
                    selected = textSize == size,
                    onClick = { kick.setTextSize(size) },
                    label = { Text(size.label) },
                )
            }
        }
        // Each FlowSwitch writes through its setter on every tap, unlike the text fields, which
        // wait for Save.
        FlowSwitch("Emote images", kick.emoteImages, kick::setEmoteImages)
        FlowSwitch("7TV / BTTV emotes", kick.chatThirdPartyEmotes, kick::setChatThirdPartyEmotes)
        FlowSwitch("Hide emotes", kick.chatHideEmotes, kick::setChatHideEmotes)
        FlowSwitch("Hide bots", kick.chatHideBots, kick::setChatHideBots)
        FlowSwitch("Hide !commands", kick.chatHideCommands, kick::setChatHideCommands)
        SwitchRow("Read chat aloud", ttsEnabled, kick::setChatTtsEnabled)
        // The read-aloud options show only while reading is on; hiding them does not change their
        // stored values here.
        if (ttsEnabled) {
            FlowSwitch("Announce the sender", kick.chatTtsAnnounceSender, kick::setChatTtsAnnounceSender)
            FlowSwitch("Skip emotes", kick.chatTtsSkipEmotes, kick::setChatTtsSkipEmotes)
            FlowSwitch("Skip bots", kick.chatTtsSkipBots, kick::setChatTtsSkipBots)
            FlowSwitch("Skip !commands", kick.chatTtsSkipCommands, kick::setChatTtsSkipCommands)
        }

        Section("Kick")
        // The slug is stored only when Save is pressed.
        DraftField(slug, Texts.kickSlugLabel)
        FlowSwitch("Show viewer count", kick.showViewerCount, kick::setShowViewerCount)
        FlowSwitch("Show uptime", kick.showUptime, kick::setShowUptime)

        Section("Twitch")
        DraftField(channel, Texts.twitchChannelLabel)
        // Connected offers only disconnect; every other state, Pending included, shows the connect
        // button, and the device-code dialog below appears only while the state is Pending.
        when (val state = auth) {
            TwitchAuth.State.Connected -> {
                Text("Signed in to Twitch", style = MaterialTheme.typography.bodyMedium)
                TextButton(onClick = twitch::disconnect, content = Texts.disconnectTwitch)
            }
            else -> {
                // An Error state adds its message above the button and still lets the user try
                // connecting again.
                if (state is TwitchAuth.State.Error) Text(state.message, color = MaterialTheme.colorScheme.error)
                // Disabled while Connecting, so a second connect cannot be started from this
                // button.
                Button(onClick = twitch::connect, enabled = state != TwitchAuth.State.Connecting) {
                    Text(if (state == TwitchAuth.State.Connecting) "Connecting…" else "Connect Twitch")
                }
            }
        }
        // Sign-in by device code: the code is entered on twitch.tv/activate.
        (auth as? TwitchAuth.State.Pending)?.let { pending ->
            AlertDialog(
                onDismissRequest = twitch::cancelConnect,
                text = { Text("Enter the code ${pending.userCode} at ${pending.verificationUri}") },
                confirmButton = {
                    Button(onClick = { uriHandler.openUri(pending.verificationUri) }, content = Texts.openTwitchActivate)
                },
                dismissButton = { TextButton(onClick = twitch::cancelConnect, content = Texts.cancelConnect) },
            )
        }
        // The viewer count and uptime come from Twitch's API, which needs the sign-in.
        val signedIn = auth == TwitchAuth.State.Connected
        // The toggle is stored whether or not the user is signed in.
        val twitchViewers by twitch.showViewerCount.collectAsStateWithLifecycle()
        SwitchRow("Show viewer count", twitchViewers, twitch::setShowViewerCount)
        // The hint appears only when the toggle is on without a sign-in and starts the same
        // connect flow as the button above.
        if (twitchViewers && !signedIn) OutlinedButton(onClick = twitch::connect, content = Texts.connectTwitchForViewers)
        val twitchUptime by twitch.showUptime.collectAsStateWithLifecycle()
        SwitchRow("Show uptime", twitchUptime, twitch::setShowUptime)
        if (twitchUptime && !signedIn) OutlinedButton(onClick = twitch::connect, content = Texts.connectTwitchForUptime)

        Section("Rumble")
        // Opens Rumble's livestream API page through the platform's URI handler, where the URL for
        // the field below can be found.
        TextButton(onClick = { uriHandler.openUri(RUMBLE_API_PAGE) }, content = Texts.rumbleApiPageLink)
        DraftField(rumbleUrl, Texts.rumbleUrlLabel)
        // Rumble's chat and badge toggles are written at once, like the others above.
        FlowSwitch("Rumble chat", rumble.rumbleChatEnabled, rumble::setChatEnabled)
        FlowSwitch("Show viewer count", rumble.showViewerCount, rumble::setShowViewerCount)
        FlowSwitch("Show uptime", rumble.showUptime, rumble::setShowUptime)
        FlowSwitch("Show likes / dislikes", rumble.showSentiment, rumble::setShowSentiment)

        Section("YouTube")
        // Opens the Google Cloud console, where a key for the field below can be created.
        TextButton(onClick = { uriHandler.openUri(GOOGLE_CLOUD_CONSOLE) }, content = Texts.googleConsoleLink)
        DraftField(apiKey, Texts.youtubeApiKeyLabel)
        DraftField(videoUrl, Texts.videoUrlLabel)
        // Chat enabling lives on the chat view model, while the viewer count and uptime toggles
        // live on the status view model.
        FlowSwitch("YouTube chat", youTubeChat.youtubeChatEnabled, youTubeChat::setChatEnabled)
        FlowSwitch("Show viewer count", youTubeStatus.showViewerCount, youTubeStatus::setShowViewerCount)
        FlowSwitch("Show uptime", youTubeStatus.showUptime, youTubeStatus::setShowUptime)

        Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Back leaves without writing the drafts, so unsaved field edits are lost.
            TextButton(onClick = onBack, content = Texts.back)
            // Save writes all five drafts, unchanged ones included, in this order, then leaves
            // through onBack.
            Button(
                onClick = {
                    kick.setSlug(slug.value)
                    twitch.setChannel(channel.value)
                    rumble.setApiUrl(rumbleUrl.value)
                    youTubeChat.setApiKey(apiKey.value)
                    youTubeChat.setVideoUrl(videoUrl.value)
                    onBack()
                },
                content = Texts.save,
            )
        }
    }
}

/**
 * Help pages opened by the Rumble and YouTube link buttons.
 */
private const val RUMBLE_API_PAGE = "https://rumble.com/account/livestream-api"
private const val GOOGLE_CLOUD_CONSOLE = "https://console.cloud.google.com/"

/** A text field's local copy of [saved], started again whenever the saved value changes. */
@Composable
private fun draft(saved: String): MutableState<String> = remember(saved) { mutableStateOf(saved) }

/**
 * The top padding adds extra space above each section on top of the Column's spacing.
 */
@Composable
private fun Section(title: String) {
    Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
}

/**
 * Single-line, so Enter does not insert a newline; the text is held unvalidated in the draft until
 * Save.
 */
@Composable
private fun DraftField(draft: MutableState<String>, label: @Composable () -> Unit) =
    OutlinedTextField(draft.value, { draft.value = it }, Modifier.fillMaxWidth(), label = label, singleLine = true)

/**
 * Each switch collects its own flow while the screen's lifecycle is at least STARTED and
 * recomposes when that flow changes.
 */
@Composable
private fun FlowSwitch(label: String, checked: StateFlow<Boolean>, onCheckedChange: (Boolean) -> Unit) =
    SwitchRow(label, checked.collectAsStateWithLifecycle().value, onCheckedChange)
