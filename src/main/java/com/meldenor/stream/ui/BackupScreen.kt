/*
 * Drives export and import of an encrypted settings backup through BackupViewModel and the system
 * document pickers. Export stages the password in the view model first and then opens the save
 * picker; the picker's result either exports to the chosen document or drops the staged password.
 * Import sends the typed password along with the picked document. While the view model's state is
 * Working, both buttons are disabled and a progress bar shows; afterwards a success or error
 * message appears.
 */
package com.meldenor.stream.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle

/**
 * Backup: export every portable setting (stream profiles and keys included) to one
 * password-protected file chosen with the system's save picker, or import such a file back.
 */
@Composable
fun BackupScreen(
    onBack: () -> Unit,
    viewModel: BackupViewModel = hiltViewModel(),
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Plain remember: typed passwords live only in composition and are lost when the activity is
    // recreated.
    var exportPassword by remember { mutableStateOf("") }
    var exportConfirm by remember { mutableStateOf("") }
    var importPassword by remember { mutableStateOf("") }

    // A null uri means the save picker was dismissed, so the password staged before launch is
    // dropped instead of exported.
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        if (uri == null) viewModel.cancelStagedExport() else viewModel.exportTo(uri)
    }
    // The import password is read when the picker returns and is cleared whether or not a file was
    // chosen.
    val openLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) viewModel.import(uri, importPassword.toCharArray())
        importPassword = ""
    }
    val working = state == BackupViewModel.State.Working

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Backup", style = MaterialTheme.typography.titleLarge)
        Text(
            "Saves your stream profiles (with their keys), chat, web sources and other settings to one " +
                "file, encrypted with a password you choose. Without the password the file can't be opened.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )

        Text("Export", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
        PasswordField("Password", exportPassword) { exportPassword = it }
        PasswordField("Repeat password", exportConfirm) { exportConfirm = it }
        // Warns only once something is typed in the confirmation, so an empty form shows no error.
        if (exportConfirm.isNotEmpty() && exportConfirm != exportPassword) {
            Text("The passwords don't match.", color = MaterialTheme.colorScheme.error)
        }
        // Staging has to come before launch because the picker callback receives only a uri; both
        // fields are cleared as soon as the password is handed over.
        Button(
            enabled = !working && exportPassword.isNotEmpty() && exportPassword == exportConfirm,
            onClick = {
                viewModel.stageExportPassword(exportPassword.toCharArray())
                exportPassword = ""
                exportConfirm = ""
                saveLauncher.launch("meldenor-stream-settings.backup")
            },
        ) { Text("Export to file…") }

        Text("Import", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 8.dp))
        Text(
            "Replaces your profiles and settings with the ones in the file.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        PasswordField("Backup password", importPassword) { importPassword = it }
        Button(
            enabled = !working && importPassword.isNotEmpty(),
            onClick = { openLauncher.launch(arrayOf("*/*")) },
        ) { Text("Import from file…") }

        // Success and Error both show their message with an OK button that calls clearResult.
        when (val s = state) {
            BackupViewModel.State.Idle -> Unit
            BackupViewModel.State.Working -> LinearProgressIndicator(Modifier.fillMaxWidth())
            is BackupViewModel.State.Success -> ResultText(s.message, MaterialTheme.colorScheme.primary, viewModel::clearResult)
            is BackupViewModel.State.Error -> ResultText(s.message, MaterialTheme.colorScheme.error, viewModel::clearResult)
        }

        TextButton(onClick = onBack, modifier = Modifier.padding(top = 8.dp)) { Text("Back") }
    }
}

/**
 * Masks the typed characters with PasswordVisualTransformation and leaves the rest of the field to
 * TextRow.
 */
@Composable
private fun PasswordField(label: String, value: String, onValueChange: (String) -> Unit) =
    TextRow(label, value, PasswordVisualTransformation(), onValueChange)

@Composable
private fun ResultText(message: String, color: Color, onDismiss: () -> Unit) {
    Text(message, color = color, style = MaterialTheme.typography.bodyLarge)
    TextButton(onClick = onDismiss) { Text("OK") }
}
