package com.meldenor.stream.core.update

import android.content.Intent
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Process-scoped holder for the in-app updater. Owns the state machine
 * ([UpdateStatus]), exposed via [status].
 *
 * The live-stream interlock is applied in [download] and again in
 * [maybeInstall], just before the install handoff, because a user can start a
 * stream at any point during download.
 */
class UpdaterController(
    private val scope: CoroutineScope,
    private val updater: AppUpdater,
    /** Reactive "auto-check" preference. */
    val autoCheckEnabled: StateFlow<Boolean>,
    /** Persists the auto-check preference. */
    private val persistAutoCheck: (Boolean) -> Unit,
    /** versionName of the build we're running. */
    val currentVersionName: String,
    /**
     * True while a stream is live; downloads and installs then wait for the
     * user's confirmation.
     */
    private val isLive: () -> Boolean = { false },
) {

    private val _status = MutableStateFlow<UpdateStatus>(UpdateStatus.Idle)
    val status: StateFlow<UpdateStatus> = _status.asStateFlow()

    /** versionCode of the build installed now. */
    val currentVersionCode: Int get() = updater.currentVersionCode

    val isSupported: Boolean get() = updater.isSupported

    private var pending: UpdateManifest? = null
    private var readyApk: File? = null
    private var job: Job? = null

    init {
        // Surface install outcomes reported after the handoff.
        scope.launch {
            // A Failure reported after the handoff replaces the current status, including
            // Installing.
            UpdateInstallReporter.events.collect { event ->
                when (event) {
                    // Nothing to write on success.
                    InstallEvent.Success -> Unit
                    is InstallEvent.Failure -> _status.value = UpdateStatus.Error(event.message)
                }
            }
        }
    }

    fun setAutoCheckEnabled(enabled: Boolean) = persistAutoCheck(enabled)

    /**
     * Re-check the manifest. No-op while a cycle is already running (checking,
     * downloading, installing, or waiting on the live confirmation).
     */
    fun check() {
        if (checkBlockedBy(_status.value)) return
        _status.value = UpdateStatus.Checking
        // Keeps at most one job writing to _status.
        job?.cancel()
        job = scope.launch {
            val manifest = updater.fetchManifest()
            if (manifest == null) {
                // Clearing pending makes download() a no-op until a check succeeds.
                pending = null
                _status.value = UpdateStatus.Error("Couldn't reach the update server.")
            } else if (isUpdateAvailable(updater.currentVersionCode, updater.currentBuildEpoch, manifest)) {
                pending = manifest
                _status.value = UpdateStatus.Available(manifest)
            } else {
                pending = null
                // Records when the check finished, in epoch milliseconds.
                _status.value = UpdateStatus.UpToDate(System.currentTimeMillis())
            }
        }
    }

    /**
     * Download + verify the pending update, then install. Applies the
     * "don't restart a live stream" interlock on the way to installing;
     * [force] is the user's confirmation to proceed anyway.
     */
    fun download(force: Boolean = false) {
        if (!updater.isSupported) return
        val manifest = pending ?: return
        // Don't start a second download over an in-flight one, a pending install,
        // or while a check is running. Tapping the Confirm-while-live button
        // mid-download lands here.
        val current = _status.value
        if (current is UpdateStatus.Downloading ||
            current is UpdateStatus.Installing ||
            current is UpdateStatus.Checking
        ) return

        // The live confirmation comes before the install-permission check.
        if (!force && isLive()) {
            // No job starts here and pending is kept, so a confirmed retry can reuse it.
            _status.value = UpdateStatus.ConfirmWhileLive(manifest)
            return
        }

        if (!updater.canInstall()) {
            // Must grant the install-from-this-source special access.
            _status.value = UpdateStatus.NeedsInstallPermission
            return
        }

        // Clear any APK kept from an earlier confirmation so a stale file can't be installed after
        // this new download.
        readyApk = null
        // Progress stays null until the first callback arrives.
        _status.value = UpdateStatus.Downloading(null)
        job?.cancel()
        job = scope.launch {
            when (val r = updater.downloadAndVerify(manifest) { p ->
                _status.value = UpdateStatus.Downloading(p)
            }) {
                is DownloadResult.Ok -> maybeInstall(r.apk, manifest, force)
                is DownloadResult.Error -> _status.value = UpdateStatus.Error(r.message)
                DownloadResult.Cancelled -> _status.value = UpdateStatus.Idle
            }
        }
    }

    /**
     * Install now unless a stream is live and [force] is false; in that case
     * keep the downloaded APK and ask for confirmation.
     */
    private suspend fun maybeInstall(apk: File, manifest: UpdateManifest, force: Boolean) {
        // A stream can start while the download runs, so the live check is repeated here even if
        // download() passed it.
        if (!force && isLive()) {
            // Keeping the verified APK lets confirmInstallWhileLive() install at once without
            // downloading again.
            readyApk = apk
            _status.value = UpdateStatus.ConfirmWhileLive(manifest)
            return
        }
        startInstall(apk)
    }

    private suspend fun startInstall(apk: File) {
        _status.value = UpdateStatus.Installing
        try {
            updater.install(apk)
        } catch (_: Throwable) {
            // Reports a failed handoff as Error rather than leaving the status stuck at
            // Installing.
            _status.value = UpdateStatus.Error("Couldn't start the install.")
        }
    }

    /** User chose "Update anyway" on the live-stream confirmation. */
    fun confirmInstallWhileLive() {
        // Ignore taps that arrive after reset() or any other status change, so a stale button
        // can't start an install.
        if (_status.value !is UpdateStatus.ConfirmWhileLive) return
        val ready = readyApk
        // Only maybeInstall() sets readyApk, so null means the confirmation came from download()
        // before any download began. The status is still ConfirmWhileLive, so download()'s
        // in-flight guard lets the forced run through.
        if (ready != null) {
            readyApk = null
            job?.cancel()
            job = scope.launch { startInstall(ready) }
        } else {
            // Download hadn't finished; re-run it forced (no second confirm).
            download(force = true)
        }
    }

    /**
     * Called when the install-permission screen returns. If the user granted it,
     * continue the download they asked for; otherwise stay on the prompt.
     */
    fun onInstallPermissionMaybeGranted() {
        // Returning from settings doesn't mean access was granted, so canInstall() is checked
        // again. The status check keeps this from restarting a download the user has since left.
        if (_status.value is UpdateStatus.NeedsInstallPermission && updater.canInstall()) {
            // force isn't passed on here, so if a stream is live the user is asked to confirm
            // again.
            download()
        }
    }

    fun settingsIntentForInstallPermission(): Intent = updater.unknownSourcesSettingsIntent()

    /** Drop back to Idle. */
    fun reset() {
        job?.cancel()
        readyApk = null
        _status.value = UpdateStatus.Idle
    }
}

/** True while a check/download/install cycle is running or awaiting the live confirmation. */
fun checkBlockedBy(status: UpdateStatus): Boolean =
    status is UpdateStatus.Checking ||
        status is UpdateStatus.Downloading ||
        status is UpdateStatus.Installing ||
        status is UpdateStatus.ConfirmWhileLive
