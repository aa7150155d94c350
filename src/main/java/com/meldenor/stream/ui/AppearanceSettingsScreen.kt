/*
 * Shows one radio row per ThemeMode entry, in declaration order, and sends a tap on either the row
 * or its button to ThemeViewModel.setThemeMode. The selected mark follows the view model's
 * themeMode flow rather than the tap, so it moves only after the new mode is emitted back.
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
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.meldenor.stream.settings.ThemeMode

/** Appearance: the app's light / dark theme, or the system's. */
@Composable
fun AppearanceSettingsScreen(onBack: () -> Unit, viewModel: ThemeViewModel = hiltViewModel()) {
    // Lifecycle-aware collection stops reading the flow while the screen is below STARTED.
    val themeMode by viewModel.themeMode.collectAsStateWithLifecycle()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Appearance", style = MaterialTheme.typography.titleLarge)
        Text("Theme", style = MaterialTheme.typography.titleMedium)
        // entries covers every mode, so a mode added to ThemeMode appears here with its label
        // without any change to this screen.
        ThemeMode.entries.forEach { mode ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(selected = themeMode == mode, onClick = { viewModel.setThemeMode(mode) }),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Repeats the row's onClick, so a tap on the button itself selects the mode too.
                RadioButton(selected = themeMode == mode, onClick = { viewModel.setThemeMode(mode) })
                Text(mode.label, style = MaterialTheme.typography.bodyLarge)
            }
        }

        TextButton(onClick = onBack, modifier = Modifier.padding(top = 8.dp)) { Text("Back") }
    }
}
