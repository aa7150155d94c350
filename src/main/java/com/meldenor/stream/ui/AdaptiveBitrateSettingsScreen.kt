/*
 * Edits the adaptive bitrate settings held by AdaptiveBitrateViewModel. The switch writes through
 * at once. The two bound fields are plain text in local state and are written back in a single
 * setBounds call when the screen is disposed, and only if they differ from what is stored. A
 * stored maximum of 0 shows as a blank field and stands for the profile's bitrate.
 */
package com.meldenor.stream.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Adaptive bitrate: whether the stream backs its bitrate off when the network struggles, and the
 * bounds it moves between. The profile's own video bitrate is the ceiling.
 */
@Composable
fun AdaptiveBitrateSettingsScreen(onBack: () -> Unit, viewModel: AdaptiveBitrateViewModel = hiltViewModel()) {
    val enabled by viewModel.enabled.collectAsStateWithLifecycle()
    val minKbps by viewModel.minKbps.collectAsStateWithLifecycle()
    val maxKbps by viewModel.maxKbps.collectAsStateWithLifecycle()
    val profileKbps by viewModel.profileBitrateKbps.collectAsStateWithLifecycle()

    // The bounds edit locally and are saved together when the screen leaves composition.
    val min = remember(minKbps) { mutableStateOf("$minKbps") }
    // Keyed on the stored values, so a change arriving from the view model replaces whatever text
    // was typed.
    val max = remember(maxKbps) { mutableStateOf(if (maxKbps > 0) "$maxKbps" else "") }
    // rememberUpdatedState lets the onDispose below, which is registered only once, read the
    // latest text and stored pair rather than those from the first composition.
    val flush by rememberUpdatedState(Triple(min.value, max.value, minKbps to maxKbps))
    DisposableEffect(Unit) {
        onDispose {
            val (minText, maxText, stored) = flush
            // An empty or unparseable minimum keeps the stored one, and an empty maximum becomes
            // 0. Example: stored (500, 0) with fields "" and "3000" gives (500, 3000), which
            // differs, so it is saved. Fields "500" and "" give (500, 0), and nothing is written.
            // A digit string too long for Int parses to null and takes the same fallbacks.
            val bounds = (minText.toIntOrNull() ?: stored.first) to (maxText.toIntOrNull() ?: 0)
            if (bounds != stored) viewModel.setBounds(bounds.first, bounds.second)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Adaptive bitrate", style = MaterialTheme.typography.titleLarge)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Adapt to the network", style = MaterialTheme.typography.titleMedium)
            Switch(checked = enabled, onCheckedChange = viewModel::setEnabled)
        }
        Text(
            "Lowers the video bitrate while the uplink can't keep up and raises it again as it recovers, " +
                "never above your profile's $profileKbps kbps.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        KbpsField("Minimum (kbps)", min)
        KbpsField("Maximum (kbps, blank for the profile's)", max)

        TextButton(onClick = onBack, modifier = Modifier.padding(top = 8.dp)) { Text("Back") }
    }
}

@Composable
private fun KbpsField(label: String, state: MutableState<String>) {
    // Rejects any edit that contains a non-digit, so the text is always empty or digits; an empty
    // string passes all(), which lets the field be cleared.
    OutlinedTextField(
        value = state.value,
        onValueChange = { if (it.all(Char::isDigit)) state.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
}
