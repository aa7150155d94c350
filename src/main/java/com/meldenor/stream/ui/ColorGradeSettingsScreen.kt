/*
 * Shows one selectable row per LutPreset and, for any preset but NONE, an intensity slider with
 * its percentage. Preset taps are written through the view model at once, while the slider edits a
 * local value that is written only when a drag ends. The local value restarts whenever the stored
 * intensity changes, so the screen follows the view model's state.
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
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.meldenor.stream.core.gl.LutPreset
import kotlin.math.roundToInt

/**
 * The colour grade: one LUT look over the preview and the stream, and how strongly it applies.
 */
@Composable
fun ColorGradeSettingsScreen(onBack: () -> Unit, viewModel: ColorGradeViewModel = hiltViewModel()) {
    // The selection carries both the chosen preset and the stored intensity.
    val selection by viewModel.selection.collectAsStateWithLifecycle()
    // Keyed on the stored intensity: while dragging only the local value moves, and a new stored
    // value resets it.
    var intensity by remember(selection.intensity) { mutableFloatStateOf(selection.intensity) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Color grade", style = MaterialTheme.typography.titleLarge)
        Text(
            "A look applied to your preview and your stream alike.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // Rows follow LutPreset's declaration order; the whole row and its radio button both
        // select the preset.
        LutPreset.entries.forEach { preset ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(selected = selection.preset == preset, onClick = { viewModel.setPreset(preset) }),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                RadioButton(selected = selection.preset == preset, onClick = { viewModel.setPreset(preset) })
                // The label is the enum name with only its first letter capitalised, e.g. NONE
                // becomes "None".
                Text(preset.name.lowercase().replaceFirstChar { it.uppercase() }, style = MaterialTheme.typography.bodyLarge)
            }
        }
        // NONE hides the slider, but its intensity value stays in the selection.
        if (selection.preset != LutPreset.NONE) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                Text("Intensity", style = MaterialTheme.typography.titleMedium)
                // The fraction shows as a rounded percentage, e.g. 0.337 gives 33.7 and shows
                // "34%".
                Text("${(intensity * 100f).roundToInt()}%", style = MaterialTheme.typography.bodyLarge)
            }
            // Committed only when the drag finishes.
            Slider(
                value = intensity,
                onValueChange = { intensity = it },
                valueRange = 0f..1f,
                onValueChangeFinished = { viewModel.setIntensity(intensity) },
            )
        }

        // Back needs no save, since preset and intensity changes are already written when made.
        TextButton(
            onClick = onBack,
            modifier = Modifier.padding(top = 8.dp),
            content = ColorGradeSettingsScreenTexts.back,
        )
    }
}
