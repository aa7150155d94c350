/*
 * Wraps one UpdaterController that runs in viewModelScope, and forwards its state and actions to
 * the UI. A separate LaunchPromptGate handles arming the launch-time prompt. The auto-check
 * setting is read from AppSettingsStore into a StateFlow, and changes are written back through a
 * callback. Whether a stream is live is read from StreamController each time the controller asks.
 */
package com.meldenor.stream.update

import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.stream.BuildConfig
import com.meldenor.stream.core.streaming.StreamController
import com.meldenor.stream.core.streaming.isActive
import com.meldenor.stream.core.update.AppUpdater
import com.meldenor.stream.core.update.LaunchPromptGate
import com.meldenor.stream.core.update.UpdateStatus
import com.meldenor.stream.core.update.UpdaterController
import com.meldenor.stream.settings.AppSettingsStore
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Thin wrapper over the shared [UpdaterController] for the Android app.
 *
 * The stream controller's active state is passed to the controller as a plain
 * `isStreaming()` lambda.
 */
@HiltViewModel
class UpdateViewModel @Inject constructor(
    updater: AppUpdater,
    store: AppSettingsStore,
    streamController: StreamController,
) : ViewModel() {

    /**
     * With SharingStarted.Eagerly, collection starts at once, but the flow holds false until the
     * store emits. Until then the controller treats auto-check as disabled. persistAutoCheck only
     * launches the write, so it returns before the store is updated. isLive reads state.value on
     * every call, so it sees the current stream state rather than a value captured at
     * construction.
     */
    private val controller: UpdaterController = UpdaterController(
        scope = viewModelScope,
        updater = updater,
        autoCheckEnabled = store.autoUpdateCheckEnabled.stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            false,
        ),
        persistAutoCheck = { enabled ->
            viewModelScope.launch { store.setAutoUpdateCheckEnabled(enabled) }
        },
        currentVersionName = BuildConfig.VERSION_NAME,
        isLive = { streamController.state.value.isActive() },
    )

    /**
     * Property initializers run in declaration order. These must stay below controller, or they
     * would read it before it is assigned and fail at construction.
     */
    val status: StateFlow<UpdateStatus> = controller.status
    val autoCheckEnabled = controller.autoCheckEnabled
    val currentVersionName = controller.currentVersionName
    /**
     * These getters call the controller on every read instead of caching a value.
     */
    val isSupported: Boolean get() = controller.isSupported
    val currentVersionCode: Int get() = controller.currentVersionCode

    /**
     * One-shot launch-check arm gate.
     */
    private val launchGate = LaunchPromptGate()
    /**
     * This flow is owned by launchGate and changes only through tryArmLaunchCheck and
     * setAutoPromptArmed below.
     */
    val autoPromptArmed = launchGate.autoPromptArmed

    /**
     * Both flags come from the caller. The Boolean result is whatever the gate's tryArm returns.
     */
    fun tryArmLaunchCheck(autoCheckEnabled: Boolean, onUpdatesScreen: Boolean): Boolean =
        launchGate.tryArm(autoCheckEnabled, onUpdatesScreen)

    fun setAutoPromptArmed(armed: Boolean) = launchGate.setAutoPromptArmed(armed)

    val hasVisitedUpdatesScreen: Boolean get() = launchGate.hasVisitedUpdatesScreen

    fun markUpdatesScreenVisited() = launchGate.markUpdatesScreenVisited()

    fun setAutoCheckEnabled(enabled: Boolean) = controller.setAutoCheckEnabled(enabled)

    fun check() = controller.check()

    /**
     * A plain download() passes force = false.
     */
    fun download(force: Boolean = false) = controller.download(force = force)

    fun confirmInstallWhileLive() = controller.confirmInstallWhileLive()

    fun onInstallPermissionMaybeGranted() = controller.onInstallPermissionMaybeGranted()

    fun settingsIntentForInstallPermission(): Intent =
        controller.settingsIntentForInstallPermission()

    fun reset() = controller.reset()
}
