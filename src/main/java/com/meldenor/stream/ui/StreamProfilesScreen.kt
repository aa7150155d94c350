/*
 * Compose screen that lists the stream profiles from StreamSettingsViewModel and swaps to an
 * editor for one of them. The draft being edited lives in local state. While it is non-null the
 * editor replaces the list, and Edit, Cancel and a completed save switch between the two. Select,
 * Delete and Add call the view model directly. Edits change only the draft until Save, which
 * clamps the numbers with withSaneStreamNumerics before passing the profile to save. The field
 * helpers at the bottom turn each keystroke or chip tap into a new StreamSettings copy and hand it
 * back through onChange.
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
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.meldenor.stream.core.streaming.StreamEgress
import com.meldenor.stream.core.streaming.StreamProfile
import com.meldenor.stream.core.streaming.StreamProtocol
import com.meldenor.stream.core.streaming.StreamSettings
import com.meldenor.stream.core.streaming.VideoCodecOption
import com.meldenor.stream.core.streaming.shortLabel
import com.meldenor.stream.settings.withSaneStreamNumerics

/**
 * Stream profiles: the saved destinations and encoder settings. The selected one is what a stream
 * starts with; each can be edited, and any but the last deleted.
 */
@Composable
fun StreamProfilesScreen(onBack: () -> Unit, viewModel: StreamSettingsViewModel = hiltViewModel()) {
    // profiles can be null, as orEmpty below shows; the list then renders empty, leaving only Add
    // profile.
    val profiles by viewModel.profiles.collectAsStateWithLifecycle()
    val selectedId by viewModel.selectedProfileId.collectAsStateWithLifecycle()
    // The draft is kept with remember, not rememberSaveable, so an unsaved edit is lost when the
    // activity is recreated.
    var editing by remember { mutableStateOf<StreamProfile?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Copying the delegated state into a local val lets the null check smart-cast it. It also
        // fixes the draft that this composition's onSave captures; every edit recomposes, so that
        // closure always holds the latest draft.
        val draft = editing
        if (draft != null) {
            // editing is cleared only in the callback given to save, so the editor stays open
            // until save invokes it.
            ProfileEditor(
                draft = draft,
                onChange = { editing = it },
                onCancel = { editing = null },
                onSave = { viewModel.save(draft.copy(settings = draft.settings.withSaneStreamNumerics())) { editing = null } },
            )
        } else {
            // ProfileList has no layout of its own, so its texts and rows land directly in this
            // Column and take its 12 dp spacing.
            ProfileList(profiles.orEmpty(), selectedId, viewModel, onEdit = { editing = it })
            TextButton(onClick = onBack, modifier = Modifier.padding(top = 8.dp)) { Text("Back") }
        }
    }
}

@Composable
private fun ProfileList(
    list: List<StreamProfile>,
    selectedId: String?,
    viewModel: StreamSettingsViewModel,
    onEdit: (StreamProfile) -> Unit,
) {
    Text("Stream profiles", style = MaterialTheme.typography.titleLarge)
    Text(
        "The selected profile is the one you go live with.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    // A missing or stale selection falls back to the first profile, as the store does.
    val activeId = selectedId?.takeIf { id -> list.any { it.id == id } } ?: list.firstOrNull()?.id
    // Example: with a stored selection x and profiles a and b, x matches neither, so a gets the
    // radio mark. With an empty list activeId is null and no row is marked.
    list.forEach { profile ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .selectable(selected = profile.id == activeId, onClick = { viewModel.select(profile.id) }),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(selected = profile.id == activeId, onClick = { viewModel.select(profile.id) })
            Column(Modifier.weight(1f)) {
                Text(profile.name, style = MaterialTheme.typography.bodyLarge)
                Text(profileSummary(profile.settings), style = MaterialTheme.typography.bodySmall)
            }
            TextButton(onClick = { onEdit(profile) }) { Text("Edit") }
            // Delete is disabled while only one profile exists, so the list can never be emptied
            // from here. It asks for no confirmation, and deleting the selected profile leaves the
            // fallback above to pick the new active one.
            TextButton(onClick = { viewModel.delete(profile.id) }, enabled = list.size > 1) { Text("Delete") }
        }
    }
    Button(onClick = viewModel::addProfile) { Text("Add profile") }
}

/**
 * A blank URL reads as No destination; otherwise redactedEndpoint is shown instead of the raw URL.
 * Example: 1280, 720, 30 and 4500 give "· 1280×720 · 30 fps · 4500 kbps ·" followed by the codec's
 * shortLabel.
 */
private fun profileSummary(s: StreamSettings): String =
    (if (s.url.isBlank()) "No destination" else s.redactedEndpoint) +
        " · ${s.width}×${s.height} · ${s.fps} fps · ${s.videoBitrateKbps} kbps · ${s.codec.shortLabel}"

/** The fields of one profile; Save is offered only while the settings can start a stream. */
@Composable
private fun ProfileEditor(
    draft: StreamProfile,
    onChange: (StreamProfile) -> Unit,
    onCancel: () -> Unit,
    onSave: () -> Unit,
) {
    val s = draft.settings
    // Applies a StreamSettings receiver lambda to the settings of this composition and wraps the
    // result in a new draft. The draft is never mutated; every change goes out through onChange.
    val edit = { change: StreamSettings.() -> StreamSettings -> onChange(draft.copy(settings = s.change())) }
    Text("Edit profile", style = MaterialTheme.typography.titleLarge)
    TextRow("Profile name", draft.name) { onChange(draft.copy(name = it)) }
    // Switching protocol changes only that field. The SRT fields and the stream key stay in the
    // settings and are merely hidden.
    Choices("Protocol", StreamProtocol.entries, s.protocol, { it.label }) { edit { copy(protocol = it) } }
    // Unlike the other fields, the URL goes through withEditedUrl rather than a one-property copy.
    TextRow("Server URL", s.url) { edit { withEditedUrl(it) } }
    if (s.protocol == StreamProtocol.SRT) {
        TextRow("Stream ID", s.srtStreamId) { edit { copy(srtStreamId = it) } }
        TextRow("Passphrase (10–79 characters, or blank)", s.srtPassphrase) { edit { copy(srtPassphrase = it) } }
        // A key length of 0 is labelled Default. A stored value outside this list matches no chip,
        // so none is shown selected.
        Choices("Key length", listOf(0, 128, 192, 256), s.srtPbkeylen, { if (it == 0) "Default" else "$it" }) {
            edit { copy(srtPbkeylen = it) }
        }
        // NumberRow shows 0 as an empty field, which is why the label explains what 0 means.
        NumberRow("Latency (ms, 0 for the default)", s.srtLatencyMs) { edit { copy(srtLatencyMs = it) } }
        Choices("Network", StreamEgress.entries, s.egress, { egressLabel(it) }) { edit { copy(egress = it) } }
        SwitchRow("Hand off between networks", s.srtHandoff) { edit { copy(srtHandoff = it) } }
        // Recomputed from the current draft on every composition, so it follows each edit.
        Text(s.srtPreflightSummary, style = MaterialTheme.typography.bodySmall)
    } else {
        TextRow("Stream key", s.streamKey) { edit { copy(streamKey = it) } }
    }
    // These fields take any value up to nine digits. Range limits are applied only at save, by
    // withSaneStreamNumerics.
    NumberRow("Width", s.width) { edit { copy(width = it) } }
    NumberRow("Height", s.height) { edit { copy(height = it) } }
    NumberRow("Frame rate (fps)", s.fps) { edit { copy(fps = it) } }
    NumberRow("Video bitrate (kbps)", s.videoBitrateKbps) { edit { copy(videoBitrateKbps = it) } }
    Choices("Codec", VideoCodecOption.entries, s.codec, { it.label }) { edit { copy(codec = it) } }
    NumberRow("Audio bitrate (kbps)", s.audioBitrateKbps) { edit { copy(audioBitrateKbps = it) } }
    NumberRow("Audio sample rate (Hz)", s.audioSampleRate) { edit { copy(audioSampleRate = it) } }
    SwitchRow("Stereo audio", s.audioStereo) { edit { copy(audioStereo = it) } }
    // The same isStartable check drives this hint and the Save button. The message tells a blank
    // URL apart from any other failure.
    if (!s.isStartable()) {
        Text(
            if (s.url.isBlank()) "Enter the server URL to save." else "Fix the settings above to save.",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(onClick = onCancel) { Text("Cancel") }
        // The check runs on the unclamped draft, before withSaneStreamNumerics changes any numbers
        // at save.
        Button(onClick = onSave, enabled = s.isStartable()) { Text("Save") }
    }
}

/**
 * The when is exhaustive over the enum, so adding a StreamEgress entry fails to compile until it
 * gets a label here.
 */
private fun egressLabel(egress: StreamEgress): String = when (egress) {
    StreamEgress.AUTO -> "Auto"
    StreamEgress.WIFI -> "Wi-Fi"
    StreamEgress.CELLULAR -> "Cellular"
    StreamEgress.BONDED -> "Bonded"
}

/** A one-line text field across the screen. */
@Composable
internal fun TextRow(
    label: String,
    value: String,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    onValueChange: (String) -> Unit,
) {
    // Nothing is filtered: each keystroke goes to onValueChange, and the field shows whatever
    // value the caller passes back.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = visualTransformation,
    )
}

/** A whole-number field; a blank field reads as 0 and anything but digits is not taken. */
@Composable
private fun NumberRow(label: String, value: Int, onValueChange: (Int) -> Unit) {
    // 0 is shown as blank and blank is read back as 0. A change is accepted only if it is all
    // digits and at most nine characters, so it always fits in an Int and toIntOrNull fails only
    // on empty text. A rejected change such as 12a calls nothing, so the field keeps its old text.
    // Typing 007 is stored as 7 and shown as 7.
    OutlinedTextField(
        value = if (value == 0) "" else "$value",
        onValueChange = { text -> if (text.length < 10 && text.all(Char::isDigit)) onValueChange(text.toIntOrNull() ?: 0) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
}

/**
 * The selected chip is found by equality with selected. Tapping the chip that is already selected
 * still calls onSelect with the same option.
 */
@Composable
private fun <T> Choices(label: String, options: List<T>, selected: T, optionLabel: (T) -> String, onSelect: (T) -> Unit) {
    Text(label, style = MaterialTheme.typography.titleMedium)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { option ->
            FilterChip(selected = option == selected, onClick = { onSelect(option) }, label = { Text(optionLabel(option)) })
        }
    }
}
