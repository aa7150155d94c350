/*
 * Builds the app-update settings screen and a standalone update dialog on top of an injected
 * update view model. The screen collects the view model's status and auto-check flows. On first
 * composition it starts a check unless an install step is already underway, then marks the screen
 * visited. A private readout maps each update status to text and buttons, whose callbacks lead
 * back into the view model, the install-permission settings launcher or a browser link. Links open
 * through one helper that ignores launch failures.
 */
package com.meldenor.stream.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.meldenor.stream.core.update.UpdateStatus
import com.meldenor.stream.core.update.checkBlockedBy
import com.meldenor.stream.update.UpdateViewModel
import kotlinx.coroutines.flow.first

/**
 * Check on open, run one app-update check, and observe the result.
 */
@Composable
fun UpdateSettingsScreen(
    onBack: () -> Unit,
    onShowWhatsNew: () -> Unit,
    viewModel: UpdateViewModel = hiltViewModel(),
) {
    // Both flows are collected only while the lifecycle is at least started. Each new value
    // recomposes the screen, and the LaunchedEffect below sees changes through the same state
    // object.
    val status by viewModel.status.collectAsStateWithLifecycle()
    val autoCheckEnabled by viewModel.autoCheckEnabled.collectAsStateWithLifecycle()

    val context = LocalContext.current

    // Check on open unless an install flow is already in progress; mark the screen
    // visited once the status has settled.
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so it runs once per entry into composition, not on every
        // status change. The four listed states are the download and install steps, so no new
        // check is started over them.
        when (status) {
            is UpdateStatus.NeedsInstallPermission,
            is UpdateStatus.ConfirmWhileLive,
            is UpdateStatus.Downloading,
            is UpdateStatus.Installing,
            -> viewModel.markUpdatesScreenVisited()
            else -> {
                viewModel.check()
                // snapshotFlow re-reads the delegated status state, so this suspends until the
                // status leaves Checking. If the value read here is already something else, such
                // as Idle, it returns at once.
                snapshotFlow { status }.first { it !is UpdateStatus.Checking }
                viewModel.markUpdatesScreenVisited()
            }
        }
    }

    // Launches the system settings screen and, whatever that screen returns, hands control back to
    // the view model once the user comes back.
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
    ) { _ ->
        // The result carries nothing useful; let the view model re-check the permission.
        viewModel.onInstallPermissionMaybeGranted()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(text = "App updates", style = MaterialTheme.typography.titleLarge)

        // Shows the name and code side by side, e.g. name 1.4.0 and code 140 read "Version 1.4.0
        // (140)".
        Text(
            text = "Version ${viewModel.currentVersionName} (${viewModel.currentVersionCode})",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // Unsupported builds still get a status readout, but its Available branch offers the
        // download page instead of an in-app download.
        if (!viewModel.isSupported) {
            Text(
                text = "Automatic updates are only available on the signed public release build. " +
                    "This build (installed manually) updates by downloading a new APK.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // Disabled while checkBlockedBy reports that the current status rules out a new check. The
        // open-time effect uses the same view model check call.
        Button(
            onClick = { viewModel.check() },
            enabled = !checkBlockedBy(status),
        ) {
            Text("Check now")
        }

        // Every action is a lambda created here, so StatusReadout holds no state of its own and
        // never touches the view model.
        StatusReadout(
            status = status,
            isSupported = viewModel.isSupported,
            onDownload = { viewModel.download() },
            onOpenDownloadPage = { openUrl(context, STREAM_DOWNLOAD_URL) },
            onConfirmLive = { viewModel.confirmInstallWhileLive() },
            onCancel = { viewModel.reset() },
            onGrantInstall = {
                // Opens the install-unknown-apps settings; failures to launch are ignored.
                runCatching { permissionLauncher.launch(viewModel.settingsIntentForInstallPermission()) }
            },
        )

        // Auto-check on launch toggle.
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Check automatically on launch",
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = "Look for a newer build each time the app starts",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The switch is driven only by the collected flow. A tap calls the view model, and the
            // knob moves once the new value is emitted back.
            Switch(
                checked = autoCheckEnabled,
                onCheckedChange = { viewModel.setAutoCheckEnabled(it) },
            )
        }

        HorizontalDivider()

        // Hidden when the status readout already offers the download page.
        if (status !is UpdateStatus.Available || viewModel.isSupported) {
            // Example: Available with isSupported false hides this button, and Available with
            // isSupported true keeps it. Every other status shows it whatever the build.
            TextButton(onClick = { openUrl(context, STREAM_DOWNLOAD_URL) }) {
                Text("Download the app")
            }
        }

        OutlinedButton(onClick = onShowWhatsNew) {
            Text("What's new in this version")
        }

        // Full changelog, opened in the browser.
        TextButton(onClick = { openUrl(context, CHANGELOG_URL) }) {
            Text("View full changelog")
        }

        HorizontalDivider()

        TextButton(onClick = onBack, modifier = Modifier.padding(top = 8.dp)) {
            Text("← Back")
        }
    }
}

/**
 * Renders only the part of the screen that depends on the status. Idle draws nothing, and each
 * other branch draws text with at most two buttons wired to the passed callbacks.
 */
@Composable
private fun StatusReadout(
    status: UpdateStatus,
    isSupported: Boolean,
    onDownload: () -> Unit,
    onOpenDownloadPage: () -> Unit,
    onConfirmLive: () -> Unit,
    onCancel: () -> Unit,
    onGrantInstall: () -> Unit,
) {
    when (status) {
        is UpdateStatus.Idle -> Unit
        is UpdateStatus.Checking ->
            Text("Checking…", style = MaterialTheme.typography.bodyMedium)
        is UpdateStatus.UpToDate ->
            Text("You're on the latest version.", style = MaterialTheme.typography.bodyMedium)
        is UpdateStatus.Available -> {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A blank versionName falls back to the code, e.g. versionName "" and versionCode
                // 42 give "Update available: build 42 (42)."
                val label = status.manifest.versionName.ifBlank {
                    "build ${status.manifest.versionCode}"
                }
                Text(
                    text = "Update available: $label (${status.manifest.versionCode}).",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Supported builds download in-app through the view model; others are sent to the
                // download page in the browser.
                if (isSupported) {
                    Button(onClick = onDownload) { Text("Download update") }
                } else {
                    Button(onClick = onOpenDownloadPage) { Text("Open download page") }
                }
            }
        }
        is UpdateStatus.Downloading -> {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Downloading…", style = MaterialTheme.typography.bodyMedium)
                // Copied to a local so the null check smart-casts it. With no fraction the bar is
                // drawn as indeterminate.
                val frac = status.fraction
                if (frac != null) {
                    LinearProgressIndicator(
                        progress = { frac },
                        modifier = Modifier.fillMaxWidth(),
                    )
                } else {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
            }
        }
        is UpdateStatus.Installing ->
            Text("Starting the installer…", style = MaterialTheme.typography.bodyMedium)
        is UpdateStatus.NeedsInstallPermission -> {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "To install updates, allow this app to install unknown apps.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The outcome of the settings screen comes back through the launcher in
                // UpdateSettingsScreen, not through this button.
                Button(onClick = onGrantInstall) { Text("Allow installs from this source") }
            }
        }
        is UpdateStatus.ConfirmWhileLive -> {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "You're live. Installing the update will end your stream. Update anyway?",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.error,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Install anyway calls the view model's confirm method; Cancel calls reset.
                    Button(onClick = onConfirmLive) { Text("Install anyway") }
                    OutlinedButton(onClick = onCancel) { Text("Cancel") }
                }
            }
        }
        is UpdateStatus.Error ->
            Text(
                text = status.message,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
            )
    }
}

/**
 * A small modal announcing an available update.
 */
@Composable
fun UpdateAvailableDialog(
    versionName: String,
    isSupported: Boolean,
    onUpdate: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The same label is used for the confirm button and repeated in the body. For example, an
    // unsupported build with version 2.0 reads "A newer version (2.0) is available. Open download
    // page?".
    val actionLabel = if (isSupported) "Update now" else "Open download page"
    // Tapping outside, pressing back and OK all call onDismiss. Only the confirm button calls
    // onUpdate, and the caller decides when the dialog is shown or removed.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onUpdate) {
                Text(actionLabel)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("OK") }
        },
        title = { Text("Update available") },
        text = {
            Text("A newer version ($versionName) is available. $actionLabel?")
        },
    )
}

/**
 * Asks the system to view the URL. Any exception from parsing or startActivity, such as no app
 * handling the link, is discarded, so the tap simply does nothing.
 */
fun openUrl(context: Context, url: String) {
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}

/**
 * Used only by the changelog button, while the public download page constant below serves both the
 * readout callback and the download button.
 */
private const val CHANGELOG_URL = "https://app.example/stream/changelog.html"

/** URL of the app's download page. */
const val STREAM_DOWNLOAD_URL = "https://app.example/stream/"
