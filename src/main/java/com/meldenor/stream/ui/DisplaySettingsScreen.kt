/*
 * Renders the display settings screen by collecting four preference flows from the view model and
 * drawing a control for each. The switches and the transition radio group send every change
 * straight to a view-model setter, and each control then shows whatever value the flow emits back.
 * The privacy message works differently: it is edited in local state and is only handed off
 * through a disposal effect when the screen leaves composition. Every control sits in one
 * scrolling column, so no control is lost on short displays.
 */
package com.meldenor.stream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.meldenor.stream.settings.TransitionSetting

/**
 * The display/preview settings: keeping the screen awake, video stabilization, the camera-switch
 * transition effect, and the privacy-screen message.
 */
@Composable
fun DisplaySettingsScreen(
    onBack: () -> Unit,
    viewModel: DisplaySettingsViewModel = hiltViewModel(),
) {
    // Collect the preference flows lifecycle-aware (stop collecting when this screen is stopped).
    val keepScreenOn by viewModel.keepScreenOn.collectAsStateWithLifecycle()
    val videoStabilization by viewModel.videoStabilization.collectAsStateWithLifecycle()
    val transition by viewModel.sourceTransition.collectAsStateWithLifecycle()
    // persistedPrivacy is used below as the remember key, so each new persisted value replaces the
    // local draft.
    val persistedPrivacy by viewModel.privacyText.collectAsStateWithLifecycle()

    // Privacy-screen text edits locally and persists when the screen leaves composition.
    val privacy = remember(persistedPrivacy) { mutableStateOf(persistedPrivacy) }
    // The remember above resets the draft whenever persistedPrivacy changes: if the user has typed
    // "abc" and the flow then emits "x", the field shows "x". rememberUpdatedState keeps
    // flush.value equal to the latest draft, so a callback created only once still reads the
    // current text.
    val flush = rememberUpdatedState(privacy.value)
    // Keyed on Unit, the effect runs once each time the screen enters composition.
    // PrivacyDraftCleanup gets the holder rather than a text snapshot, and it returns the
    // DisposableEffectResult that the effect requires.
    DisposableEffect(Unit) {
        PrivacyDraftCleanup(viewModel, flush)
    }

    // safeDrawingPadding comes before verticalScroll, so the system insets stay outside the
    // scrolling area. The 16dp padding comes after it, so that padding scrolls with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState()) // allow scrolling so nothing is cut off on short displays
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Display", style = MaterialTheme.typography.titleLarge)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Keep screen awake", style = MaterialTheme.typography.titleMedium)
            // The switch holds no state of its own; it flips only when the keepScreenOn flow emits
            // the saved value back.
            Switch(checked = keepScreenOn, onCheckedChange = viewModel::setKeepScreenOn)
        }
        Text(
            "Keeps the display on while the preview is open so it never times out mid-glance. A live " +
                "stream always keeps the screen on regardless — turning this off only lets the screen " +
                "sleep while you're not streaming.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        // Video stabilization. Applies to the preview + the stream.
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Video stabilization", style = MaterialTheme.typography.titleMedium)
            // This works like the switch above: the checked state always comes from the flow,
            // never from the tap itself.
            Switch(checked = videoStabilization, onCheckedChange = viewModel::setVideoStabilization)
        }
        Text(
            "Smooths out shake (e.g. while walking or riding) using the camera's hardware stabilization, " +
                "on your preview and stream. It slightly crops the image, and only works on cameras that " +
                "support it. Set it before you go live — changing it while streaming applies the next time " +
                "you start.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        // Transition-effect chooser. Applies to every visual source/layout change, both on-screen and in the stream.
        Text(
            "Camera switch transition",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(top = 8.dp),
        )
        Text(
            "How the picture changes when you switch camera, swap the dual feeds, or toggle single/dual. " +
                "\"Random\" picks a different effect each time. Plays on your preview and in the stream.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // entries yields one row per enum constant in declaration order, so reordering
        // TransitionSetting reorders this list.
        TransitionSetting.entries.forEach { option ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(selected = transition == option, onClick = { viewModel.setSourceTransition(option) }),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The row's selectable and the RadioButton call the same setter, so tapping either
                // the label or the button selects the option. A button is checked only when the
                // collected value equals that entry.
                RadioButton(selected = transition == option, onClick = { viewModel.setSourceTransition(option) })
                Text(transitionLabel(option), style = MaterialTheme.typography.bodyLarge)
            }
        }

        Text("Privacy screen message", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
        Text(
            "Shown to your VIEWERS on the black screen when you pause the stream (privacy). This one is " +
                "intentionally part of the broadcast — leave it blank for a plain black screen.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Each keystroke changes only the local privacy state and nothing is persisted here. A
        // blank value is accepted, and the text above says it gives a plain black screen.
        OutlinedTextField(
            value = privacy.value,
            onValueChange = { privacy.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Message to stream") },
            singleLine = true,
        )

        // If onBack removes this screen from composition, the disposal effect above hands off the
        // current draft.
        TextButton(onClick = onBack, modifier = Modifier.padding(top = 8.dp)) { Text("Back") }
    }
}

// The user-facing label for each transition effect.
private fun transitionLabel(option: TransitionSetting): String = when (option) {
    // The when has no else branch, so adding a TransitionSetting constant stops compiling until it
    // gets a label here.
    TransitionSetting.OFF -> "Off (instant cut)"
    TransitionSetting.CROSSFADE -> "Crossfade"
    TransitionSetting.DIP_TO_BLACK -> "Dip to black"
    TransitionSetting.WIPE -> "Wipe"
    TransitionSetting.ZOOM -> "Zoom"
    TransitionSetting.RANDOM -> "Random"
}
