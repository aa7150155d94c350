/*
 * Edits the picture-in-picture inset's edge margins and border style through an injected view
 * model. The screen collects the view model's `layout` and `borderStyle` flows as state, and every
 * control writes back a complete value. Border edits copy the current style with one field changed
 * and pass it to `setBorderStyle`. Sliders keep a local draft while dragging and commit once when
 * the drag ends, so the view model gets one write per gesture. The controls shown depend on the
 * border mode and on the gradient and animate toggles.
 */
package com.meldenor.stream.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.meldenor.stream.core.gl.BorderMode
import com.meldenor.stream.settings.CYAN_ARGB
import com.meldenor.stream.settings.MAGENTA_ARGB
import com.meldenor.stream.settings.WHITE_ARGB
import java.util.Locale
import kotlin.math.roundToInt

/**
 * PiP settings: the edge margins of the inset plus the look of the inset's border/frame,
 * which is shown in the stream too.
 */
@Composable
fun PipSettingsScreen(onBack: () -> Unit, viewModel: PipSettingsViewModel = hiltViewModel()) {
    // Collection runs only while the lifecycle is at least STARTED, so updates made while the
    // screen is stopped show up when it resumes.
    val layout by viewModel.layout.collectAsStateWithLifecycle()
    val borderStyle by viewModel.borderStyle.collectAsStateWithLifecycle()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Picture-in-picture", style = MaterialTheme.typography.titleLarge)
        Text(
            "Edge spacing sets how far the dual-mode inset sits from the edges of the streamed " +
                "frame it's anchored to. The inset's corner, swap, and shape are set with the " +
                "dual-mode buttons on the preview — those are remembered across launches too.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // Margins are whole pixels, and the slider limits them to 0..320.
        MarginSlider("Horizontal edge spacing", layout.marginHpx) { viewModel.setMarginH(it) }
        MarginSlider("Vertical edge spacing", layout.marginVpx) { viewModel.setMarginV(it) }

        Text(
            "Inset border",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(top = 8.dp),
        )
        Text(
            "The frame/ring around the picture-in-picture inset — shown in the stream too.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // There is one chip per `BorderMode` entry, so a new entry gets a chip automatically.
            // It also needs a case in `borderModeLabel`, whose `when` has no else branch.
            BorderMode.entries.forEach { m ->
                FilterChip(
                    selected = borderStyle.mode == m,
                    onClick = { viewModel.setBorderStyle(borderStyle.copy(mode = m)) },
                    label = { Text(borderModeLabel(m)) },
                )
            }
        }

        // OFF hides every border control below, but it does not reset the stored fields.
        if (borderStyle.mode != BorderMode.OFF) {
            // `colorA` is the only colour in SINGLE mode and the first stop in GRADIENT mode, so
            // only its label changes.
            ColorPickerRow(
                label = if (borderStyle.mode == BorderMode.GRADIENT) "Color A" else "Color",
                color = borderStyle.colorA,
                onColorChange = { viewModel.setBorderStyle(borderStyle.copy(colorA = it)) },
            )
            if (borderStyle.mode == BorderMode.GRADIENT) {
                ColorPickerRow(
                    label = "Color B",
                    color = borderStyle.colorB,
                    onColorChange = { viewModel.setBorderStyle(borderStyle.copy(colorB = it)) },
                )
                SwitchRow(
                    label = "3 colors",
                    checked = borderStyle.gradientThirdColor,
                    onCheckedChange = { viewModel.setBorderStyle(borderStyle.copy(gradientThirdColor = it)) },
                )
                // Color C is shown only while the third colour is on; `colorC` keeps its value
                // while hidden.
                if (borderStyle.gradientThirdColor) {
                    ColorPickerRow(
                        label = "Color C",
                        color = borderStyle.colorC,
                        onColorChange = { viewModel.setBorderStyle(borderStyle.copy(colorC = it)) },
                    )
                }
                SwitchRow(
                    label = "Repeat ×2",
                    checked = borderStyle.gradientDouble,
                    onCheckedChange = { viewModel.setBorderStyle(borderStyle.copy(gradientDouble = it)) },
                )
            }
            // `Locale.US` keeps the decimal point a dot whatever the device locale, so 2.0 shows
            // as "2.0×".
            CommitSlider(
                label = "Thickness",
                value = borderStyle.thicknessScale,
                range = 0.25f..4f,
                valueLabel = { String.format(Locale.US, "%.1f×", it) },
                onCommit = { viewModel.setBorderStyle(borderStyle.copy(thicknessScale = it)) },
            )
            // For example, 0.456 becomes 45.6, which rounds to "46%".
            CommitSlider(
                label = "Opacity",
                value = borderStyle.opacity,
                range = 0f..1f,
                valueLabel = { "${(it * 100f).roundToInt()}%" },
                onCommit = { viewModel.setBorderStyle(borderStyle.copy(opacity = it)) },
            )
            // Both modes share the single `animate` flag; only the label differs between rotating
            // the gradient and cycling a rainbow.
            SwitchRow(
                label = if (borderStyle.mode == BorderMode.GRADIENT) "Animate (rotate)" else "Animate (rainbow)",
                checked = borderStyle.animate,
                onCheckedChange = { viewModel.setBorderStyle(borderStyle.copy(animate = it)) },
            )
            if (borderStyle.animate) {
                // The speed row appears only while animation is on. For example, 0.5 shows as
                // "0.50×/s".
                CommitSlider(
                    label = "Speed",
                    value = borderStyle.animateSpeed,
                    range = 0.02f..2f,
                    valueLabel = { String.format(Locale.US, "%.2f×/s", it) },
                    onCommit = { viewModel.setBorderStyle(borderStyle.copy(animateSpeed = it)) },
                )
            }
        }

        // Back only calls `onBack`. Every edit has already been committed, so there is nothing
        // left to save here.
        TextButton(onClick = onBack, modifier = Modifier.padding(top = 8.dp)) { Text("Back") }
    }
}

/**
 * The `when` has no else branch, so the compiler requires every `BorderMode` entry to be listed
 * here.
 */
private fun borderModeLabel(mode: BorderMode): String = when (mode) {
    BorderMode.OFF -> "Off"
    BorderMode.SINGLE -> "Single"
    BorderMode.GRADIENT -> "Gradient"
}

// The border colours offered, each with the name its swatch is read out by.
private val BORDER_COLORS = listOf(
    "White" to WHITE_ARGB, "Cyan" to CYAN_ARGB, "Magenta" to MAGENTA_ARGB, "Red" to 0xFFFF3B30.toInt(),
    "Orange" to 0xFFFF9500.toInt(), "Yellow" to 0xFFFFD60A.toInt(), "Green" to 0xFF34C759.toInt(), "Black" to 0xFF000000.toInt(),
)

/** [label] over a row of colour swatches; the current [color] is ringed and a tap commits another. */
@Composable
private fun ColorPickerRow(label: String, color: Int, onColorChange: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(label, style = MaterialTheme.typography.titleMedium)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A swatch counts as selected only when its ARGB value equals `color` exactly, so a
            // stored colour that is not in the list leaves every swatch with the thin ring. The
            // border is drawn on the outer 28 dp and the padding comes before the fill, so the
            // colour is a 20 dp disc inside the ring.
            BORDER_COLORS.forEach { (name, argb) ->
                Box(
                    Modifier
                        .size(28.dp)
                        .border(if (argb == color) 3.dp else 1.dp, MaterialTheme.colorScheme.outline, CircleShape)
                        .padding(4.dp)
                        .background(Color(argb), CircleShape)
                        .selectable(selected = argb == color, onClick = { onColorChange(argb) })
                        .semantics { contentDescription = "$label: $name" },
                )
            }
        }
    }
}

/**
 * Shows the label on the left and a switch on the right. Only the `Switch` reacts to taps, not the
 * whole row, and each toggle is passed straight to `onCheckedChange`.
 */
@Composable
internal fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(label, style = MaterialTheme.typography.titleMedium)
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/**
 * A slider over [range] shown with its live value; the value is committed only when the drag
 * finishes.
 */
@Composable
private fun CommitSlider(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    valueLabel: (Float) -> String,
    onCommit: (Float) -> Unit,
) {
    // Keying `remember` on `value` reseeds the draft whenever the committed value changes. During
    // a drag `value` stays the same, so the draft survives recomposition.
    var v by remember(value) { mutableFloatStateOf(value) }
    Column(verticalArrangement = Arrangement.Top) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(label, style = MaterialTheme.typography.titleMedium)
            // The label shows the draft `v`, not the committed `value`, so it follows the thumb
            // during a drag.
            Text(valueLabel(v), style = MaterialTheme.typography.bodyLarge)
        }
        // `onValueChangeFinished` reads `v`, which holds the last position from `onValueChange`,
        // so the commit uses the value where the thumb was released.
        Slider(
            value = v,
            onValueChange = { v = it },
            valueRange = range,
            onValueChangeFinished = { onCommit(v) },
        )
    }
}

/**
 * A 0..320 px slider shown with its live value; the rounded value is committed only when the
 * drag finishes.
 */
@Composable
private fun MarginSlider(label: String, valuePx: Int, onCommit: (Int) -> Unit) {
    // This works like the draft in `CommitSlider`, but the committed value is an Int. The draft is
    // a float so the thumb can move smoothly between whole pixels.
    var v by remember(valuePx) { mutableFloatStateOf(valuePx.toFloat()) }
    Column(verticalArrangement = Arrangement.Top) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(label, style = MaterialTheme.typography.titleMedium)
            // The label rounds the same way as the commit, so the shown number is the one that
            // gets stored. For example, a drag to 123.6 shows "124px".
            Text("${v.roundToInt()}px", style = MaterialTheme.typography.bodyLarge)
        }
        Slider(
            value = v,
            onValueChange = { v = it },
            valueRange = 0f..320f,
            onValueChangeFinished = { onCommit(v.roundToInt()) },
        )
    }
}
