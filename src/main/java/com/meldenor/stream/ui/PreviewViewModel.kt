/*
 * Runs the preview screen by joining camera capture, the compositor engine and the stream
 * controller, and exposing their state as StateFlows for the UI. Most settings flows from the two
 * stores are turned into eagerly started StateFlows, so `.value` always holds something, and init
 * starts collectors that push changes into the engine and controller. User actions first emit a
 * TransitionSpec built from the old `_uiState`, then update `_uiState`, then call `reopen()`.
 * `reopen()` opens cameras only once `active` is true and both preview surfaces have been set, so
 * `onSurfacesReady` and `setActive(true)` can arrive in either order. Leaving the screen keeps
 * cameras and engine only while a stream is live, and `onCleared` tears everything down.
 */
package com.meldenor.stream.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.meldenor.stream.core.camera.CameraRepository
import com.meldenor.stream.core.camera.DualCameraController
import com.meldenor.stream.core.common.LensFacing
import com.meldenor.stream.core.gl.BorderRenderStyle
import com.meldenor.stream.core.gl.CompositorEngine
import com.meldenor.stream.core.gl.InsetCorner
import com.meldenor.stream.core.gl.InsetShape
import com.meldenor.stream.core.gl.PackedLut
import com.meldenor.stream.core.gl.PreviewSurface
import com.meldenor.stream.core.gl.TransitionSpec
import com.meldenor.stream.core.streaming.EncoderSurface
import com.meldenor.stream.core.streaming.MicLevel
import com.meldenor.stream.core.streaming.SrtlaLinkStat
import com.meldenor.stream.core.streaming.StreamController
import com.meldenor.stream.core.streaming.StreamInfo
import com.meldenor.stream.core.streaming.StreamProfile
import com.meldenor.stream.core.streaming.StreamSettings
import com.meldenor.stream.core.streaming.StreamState
import com.meldenor.stream.core.streaming.UplinkStats
import com.meldenor.stream.core.streaming.isActive
import com.meldenor.stream.overlay.DeviceStats
import com.meldenor.stream.overlay.DeviceStatsMonitor
import com.meldenor.stream.overlay.MicLevelMonitor
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.settings.StreamSettingsStore
import com.meldenor.stream.settings.TransitionSetting
import com.meldenor.stream.settings.resolveTransition
import com.meldenor.stream.settings.toRenderStyle
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

@HiltViewModel
public class PreviewViewModel @Inject constructor(
    internal val cameraRepository: CameraRepository,
    internal val dualCameraController: DualCameraController,
    internal val streamController: StreamController,
    private val streamSettingsStore: StreamSettingsStore,
    internal val appSettingsStore: AppSettingsStore,
    private val deviceStatsMonitor: DeviceStatsMonitor,
    internal val micLevelMonitor: MicLevelMonitor,
    internal val engineHolder: CompositorEngineHolder,
) : ViewModel() {

    @Volatile
    internal var active = false

    /**
     * Acquired in setActive(true) and released on leave only when no stream is live, so it can be
     * null while the screen is hidden.
     */
    public val engine: StateFlow<CompositorEngine?> = engineHolder.engine

    internal val _uiState = MutableStateFlow(PreviewUiState())
    public val uiState: StateFlow<PreviewUiState> = _uiState.asStateFlow()

    /**
     * Emits a default BorderRenderStyle() until the store yields its first value.
     */
    public val borderStyle: StateFlow<BorderRenderStyle> =
        appSettingsStore.borderStyle
            .map { style -> style.toRenderStyle() }
            .stateIn(viewModelScope, SharingStarted.Eagerly, BorderRenderStyle())

    /**
     * distinctUntilChanged sits before packing, so a repeated preset never repacks, and packing
     * runs on Dispatchers.Default rather than the main thread. The value is null until the first
     * pack completes.
     */
    public val lut: StateFlow<PackedLut?> =
        appSettingsStore.lutSelection
            .presets()
            .distinctUntilChanged()
            .packedLuts()
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Holds 1f until the store emits, and is filtered separately from presets so intensity-only
     * changes never reach the packing step above.
     */
    public val lutIntensity: StateFlow<Float> =
        appSettingsStore.lutSelection
            .intensities()
            .distinctUntilChanged()
            .stateIn(viewModelScope, SharingStarted.Eagerly, 1f)

    /**
     * The UI writes here directly through setOverlayOpacity, so the slider responds at once, and
     * init seeds it from the store.
     */
    private val _overlayOpacity = MutableStateFlow(1f)
    public val overlayOpacity: StateFlow<Float> = _overlayOpacity.asStateFlow()

    init {
        viewModelScope.launch {
            // Seeding happens before collection starts, so the value read from the store is the
            // first one the flow holds.
            _overlayOpacity.value = appSettingsStore.operatorOverlayOpacity.first()
            // drop(1) skips that seeded value, so only later user changes reach the collector.
            // debounce(200) means a fast slider drag passes along only the value that stays put
            // for 200 ms.
            _overlayOpacity.drop(1).debounce(200).distinctUntilChanged().collect(PreviewOverlayOpacityCollector(this@PreviewViewModel))
        }
    }

    public fun setOverlayOpacity(opacity: Float) {
        _overlayOpacity.value = opacity
    }

    /**
     * Mirrors the last value sent to the camera controller, and setTorch uses it to skip repeated
     * calls.
     */
    private val _torchOn = MutableStateFlow(false)
    public val torchOn: StateFlow<Boolean> = _torchOn.asStateFlow()

    /**
     * Started eagerly with CROSSFADE so triggerTransition can read `.value` synchronously.
     */
    private val transitionSetting: StateFlow<TransitionSetting> =
        appSettingsStore.sourceTransition.stateIn(viewModelScope, SharingStarted.Eagerly, TransitionSetting.CROSSFADE)

    /**
     * tryEmit never suspends. With subscribers present, up to 4 specs can wait in the buffer; past
     * that tryEmit returns false and the spec is dropped, and with no subscriber the spec is not
     * kept.
     */
    private val _transitionCommands = MutableSharedFlow<TransitionSpec>(extraBufferCapacity = 4)
    public val transitionCommands: SharedFlow<TransitionSpec> = _transitionCommands.asSharedFlow()

    /**
     * Callers must invoke this before changing `_uiState`, because the spec takes the old mode
     * (DUAL or not) and the old mainSlot from the current state. A null from resolveTransition
     * means no transition, and nothing is emitted.
     */
    private fun triggerTransition(newDual: Boolean, waitReconfigA: Boolean, waitReconfigB: Boolean) {
        val type = resolveTransition(transitionSetting.value, Random.nextInt()) ?: return
        val s = _uiState.value
        _transitionCommands.tryEmit(
            TransitionSpec(type, newDual, s.mode == PreviewMode.DUAL, s.mainSlot, waitReconfigA, waitReconfigB)
        )
    }

    /**
     * Camera ids currently feeding slots A and B. For example SINGLE with camera "0" gives ("0",
     * null), DUAL with pair ("0","2") gives ("0","2"), and DUAL with no pair gives (null, null).
     */
    private fun feedCameraIds(state: PreviewUiState): Pair<String?, String?> = when (state.mode) {
        PreviewMode.SINGLE ->
            state.selectedCameraId to null
        PreviewMode.DUAL ->
            state.selectedPair?.let { it.cameraIdA to it.cameraIdB } ?: (null to null)
    }

    public val streamState: StateFlow<StreamState> = streamController.state
    public val encoderSurface: StateFlow<EncoderSurface?> = streamController.encoderSurface
    public val isWaitingForNetwork: StateFlow<Boolean> = streamController.isWaitingForNetwork
    public val muted: StateFlow<Boolean> = streamController.muted
    /**
     * Starts as MicLevel.SILENT and recombines whenever the stream state, either level source or
     * the mute flag changes.
     */
    public val micLevel: StateFlow<MicLevel> = combine(
        streamController.state, streamController.micLevel, micLevelMonitor.level, streamController.muted,
        PreviewMicLevelCombiner(),
    ).stateIn(viewModelScope, SharingStarted.Eagerly, MicLevel.SILENT)

    public fun toggleMute() {
        // Privacy mode forces mute and restores the saved state when it ends, so toggling here
        // would fight that restore.
        if (_privacyActive.value) return
        streamController.setMuted(!muted.value)
    }

    internal val _privacyActive = MutableStateFlow(false)
    public val privacyActive: StateFlow<Boolean> = _privacyActive.asStateFlow()
    private val privacyText: StateFlow<String> =
        appSettingsStore.privacyText.stateIn(viewModelScope, SharingStarted.Eagerly, "Be right back \ud83d\ude4f")
    /**
     * The mute state captured when privacy turns on, and reused when it turns off.
     */
    private var muteBeforePrivacy = false

    /**
     * Repeated calls with the current state do nothing. Enabling turns the torch off, saves the
     * mute state before forcing mute, and updates the engine only if one exists at that moment.
     * Disabling with restoreMute = false leaves the stream muted.
     */
    public fun setPrivacy(enabled: Boolean, restoreMute: Boolean = true) {
        if (_privacyActive.value == enabled) return
        if (enabled) {
            clearTorch()
            muteBeforePrivacy = muted.value
            _privacyActive.value = true
            engineHolder.peek()?.apply { setPrivacyText(privacyText.value); setPrivacyActive(true) }
            streamController.setMuted(true)
        } else {
            _privacyActive.value = false
            engineHolder.peek()?.setPrivacyActive(false)
            if (restoreMute) streamController.setMuted(muteBeforePrivacy)
        }
    }

    public val streamProfiles: StateFlow<List<StreamProfile>> =
        streamSettingsStore.profiles.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Changed in memory by selectProfile before the store write finishes, so streamSettings
     * switches at once.
     */
    internal val _activeProfileId = MutableStateFlow<String?>(null)
    public val activeProfileId: StateFlow<String?> = _activeProfileId.asStateFlow()

    /**
     * False until a profile selection is known. It gates startStream and whether setActive pushes
     * an output size to the engine.
     */
    internal val _selectionLoaded = MutableStateFlow(false)

    /**
     * Yields a default StreamSettings() until the combiner produces one.
     */
    public val streamSettings: StateFlow<StreamSettings> =
        combine(streamProfiles, _activeProfileId, _selectionLoaded, PreviewStreamSettingsCombiner())
            .stateIn(viewModelScope, SharingStarted.Eagerly, StreamSettings())
    /**
     * Id of a selection whose store write is still in flight. If "a" and then "b" are selected
     * quickly, the write for "a" finishes while this holds "b", so it is not cleared.
     */
    internal var pendingSelection: String? = null

    public val restartToApplyPending: StateFlow<Boolean> =
        combine(streamController.state, streamSettings, streamController.streamedSettings, PreviewRestartToApplyPendingCombiner())
            .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /**
     * A snapshot of streamSettings taken at dismissal, so later settings compare unequal to it.
     */
    private val _restartPromptDismissedFor = MutableStateFlow<StreamSettings?>(null)

    public val restartPromptDismissedFor: StateFlow<StreamSettings?> =
        _restartPromptDismissedFor.asStateFlow()

    public fun dismissRestartPrompt() {
        _restartPromptDismissedFor.value = streamSettings.value
    }

    /**
     * Memory is updated first so the UI and streamSettings react without waiting for persistence.
     */
    public fun selectProfile(id: String) {
        pendingSelection = id
        _activeProfileId.value = id
        _selectionLoaded.value = true
        viewModelScope.launch {
            streamSettingsStore.selectProfile(id)
            if (pendingSelection == id) pendingSelection = null
        }
    }

    public val streamInfo: StateFlow<StreamInfo?> = streamController.streamInfo

    /**
     * Unlike the other eager flows, the monitors stay subscribed only until 5 s after the last UI
     * subscriber leaves.
     */
    public val deviceStats: StateFlow<DeviceStats> = combine(
        deviceStatsMonitor.stats,
        deviceStatsMonitor.currentRaw,
        ::previewDeviceStats,
    ).stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), DeviceStats())

    internal val _thermalProtectionActive = MutableStateFlow(false)
    public val thermalProtectionActive: StateFlow<Boolean> = _thermalProtectionActive.asStateFlow()

    public val networkLimiting: StateFlow<Boolean> = streamController.networkLimited

    public val bondingStats: StateFlow<List<SrtlaLinkStat>> = streamController.bondingStats
    public val uplinkStats: StateFlow<UplinkStats?> = streamController.uplinkStats

    /**
     * Set by onSurfacesReady and cleared in onCleared. The reopen paths read them and return early
     * while either one they need is null or invalid.
     */
    @Volatile
    private var surfaceA: PreviewSurface? = null

    @Volatile
    private var surfaceB: PreviewSurface? = null
    /**
     * Blocks a second start while one is still launching, and is reset in a finally block.
     */
    private var startPending = false
    /**
     * Captured when a stream starts, and read lazily by the governor lambda so the governor always
     * sees the current stream's bitrate.
     */
    private var streamingBitrateKbps = 0

    /**
     * Set when the user changes the PiP layout, so the one-shot load from the store in init does
     * not overwrite a choice made before that load returns.
     */
    private var pipCornerEdited = false
    private var pipShapeEdited = false
    private var pipSlotEdited = false

    init {
        // With no engine the lambda returns true, so the controller's quiesce step never waits on
        // a missing engine.
        streamController.setEncoderQuiesce { engineHolder.peek()?.clearEncoderTargetAndWait() ?: true }

        viewModelScope.launch {
            combine(engine, encoderSurface, ::previewEnginePair).collect(PreviewEnginePairCollector)
        }

        viewModelScope.launch {
            combine(engine, streamSettings, _selectionLoaded, ::previewSettingsTriple).collect(PreviewSettingsTripleCollector)
        }

        viewModelScope.launch {
            // Reads the stored layout once. Fields the user has already edited keep their
            // in-memory values.
            appSettingsStore.pipLayout.first().let { layout ->
                _uiState.update {
                    it.copy(
                        mainSlot = if (pipSlotEdited) it.mainSlot else layout.mainSlot,
                        insetCorner = if (pipCornerEdited) it.insetCorner else layout.corner,
                        insetShape = if (pipShapeEdited) it.insetShape else layout.shape,
                    )
                }
            }
        }

        viewModelScope.launch {
            PreviewPipMargin(appSettingsStore.pipLayout).distinctUntilChanged().collect(PreviewPipMarginCollector(this@PreviewViewModel))
        }

        viewModelScope.launch {
            privacyText.collect(PreviewPrivacyTextCollector(this@PreviewViewModel))
        }

        viewModelScope.launch {
            lut.collect(PreviewLutCollector(this@PreviewViewModel))
        }

        viewModelScope.launch {
            lutIntensity.collect(PreviewLutIntensityCollector(this@PreviewViewModel))
        }

        viewModelScope.launch {
            appSettingsStore.videoStabilization.distinctUntilChanged().collect(PreviewStabilizationCollector(this@PreviewViewModel))
        }

        viewModelScope.launch {
            streamSettingsStore.selectedProfileId.filterNotNull().collect(PreviewSelectedProfileCollector(this@PreviewViewModel))
        }

        viewModelScope.launch {
            streamController.state.collect(PreviewStreamStateCollector(this@PreviewViewModel))
        }

        viewModelScope.launch {
            streamController.isWaitingForNetwork.collect(PreviewWaitingForNetworkCollector(this@PreviewViewModel))
        }

        viewModelScope.launch {
            // The lambda reads streamingBitrateKbps on each evaluation rather than capturing it
            // now.
            governorDecisions(streamController.state, ThermalSeverityFlow(deviceStatsMonitor.stats)) {
                streamingBitrateKbps
            }.collect(PreviewGovernorDecisionCollector(this@PreviewViewModel))
        }

        // A blocking read at construction, so the adaptive flag is set on the controller before
        // any stream can start. The combined flow below applies later changes.
        streamController.setAdaptiveBitrate(
            appSettingsStore.adaptiveBitrateEnabledBlocking(),
            800000,
            0,
        )

        viewModelScope.launch {
            combine(
                appSettingsStore.adaptiveBitrateEnabled,
                appSettingsStore.adaptiveMinKbps,
                appSettingsStore.adaptiveMaxKbps,
                PreviewAdaptiveBitrateCombiner(),
            )
                .distinctUntilChanged()
                .collect(PreviewAdaptiveBitrateCollector(this@PreviewViewModel))
        }

        viewModelScope.launch {
            appSettingsStore.adaptiveBitrateEnabled.distinctUntilChanged().collect(PreviewAbrEnabledMirrorCollector(this@PreviewViewModel))
        }

        viewModelScope.launch {
            appSettingsStore.themeMode.distinctUntilChanged().collect(PreviewThemeModeMirrorCollector(this@PreviewViewModel))
        }

        viewModelScope.launch {
            EgressMapFlow(streamSettings).distinctUntilChanged().collect(PreviewEgressCollector(this@PreviewViewModel))
        }
    }

    /**
     * Both surfaces are stored before reopen, which does nothing while inactive; setActive(true)
     * then opens the cameras.
     */
    public fun onSurfacesReady(feedA: PreviewSurface, feedB: PreviewSurface) {
        surfaceA = feedA
        surfaceB = feedB
        reopen()
    }

    public fun startStream() {
        // Ignored until a selection is loaded or while a previous start is still running.
        if (!_selectionLoaded.value || startPending) return
        // Uses the active profile, otherwise the first profile. If "x" is active but not in the
        // list, the first profile is used, and with no profiles at all streamSettings.value is
        // used.
        val profile =
            streamProfiles.value.firstOrNull { it.id == _activeProfileId.value }
                ?: streamProfiles.value.firstOrNull()
        val settings = profile?.settings ?: streamSettings.value
        streamingBitrateKbps = settings.videoBitrateKbps
        startPending = true
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO, MicMonitorStopTask(this@PreviewViewModel))
                // The user may have left during the IO step, so the screen state is checked again
                // before starting.
                if (!active) return@launch
                // A blank or missing profile name is passed as null.
                val name = profile?.name?.takeIf { it.isNotBlank() }
                streamController.start(settings, name)
            } finally {
                // Runs on success, early return, exception or cancellation, so a failed start
                // never blocks later starts.
                startPending = false
            }
        }
    }

    public fun stopStream() {
        streamController.stop()
    }

    /**
     * Gives up without restarting if the stream is not idle within 5 s. If it was muted before,
     * mute is applied again once the stream becomes active within 10 s, and is skipped otherwise.
     */
    public fun restartStream() {
        viewModelScope.launch {
            val wasMuted = muted.value
            stopStream()
            withTimeoutOrNull(5_000, StreamIdleWaitTask(this@PreviewViewModel)) ?: return@launch
            startStream()
            if (wasMuted) {
                withTimeoutOrNull(10_000, StreamActiveWaitTask(this@PreviewViewModel))
                    ?.let { streamController.setMuted(true) }
            }
        }
    }

    /**
     * The level monitor runs only while the preview is active and the stream is Idle or Failed.
     * For example, active with state Failed starts it, and any other state stops it.
     */
    internal fun updateMicMonitor() {
        val stream = streamController.state.value
        val encoding = stream !is StreamState.Idle && stream !is StreamState.Failed
        when {
            active && !encoding -> micLevelMonitor.start()
            else -> micLevelMonitor.stop()
        }
    }

    /**
     * On deactivation there are three cases. A live stream with network only turns the torch off.
     * A live stream waiting for network also releases the cameras. Otherwise cameras, stream and
     * engine are all released. Activation acquires the engine, sets its output size once a
     * selection is loaded, and reopens the cameras.
     */
    public fun setActive(active: Boolean) {
        this.active = active
        updateMicMonitor()
        when {
            !active -> {
                when {
                    streamController.state.value.isActive() && !streamController.isWaitingForNetwork.value -> clearTorch()
                    streamController.state.value.isActive() -> {
                        dualCameraController.release()
                        clearTorch()
                    }
                    else -> {
                        dualCameraController.release()
                        clearTorch()
                        streamController.stop()
                        engineHolder.release()
                    }
                }
            }
            else -> {
                val eng = engineHolder.acquire()
                if (_selectionLoaded.value) {
                    eng.setConfiguredOutputSize(streamSettings.value.width, streamSettings.value.height)
                }
                reopen()
            }
        }
    }

    /**
     * Like setActive(false), except that with a live stream and network the torch is left as it
     * is.
     */
    public fun onLeavePreview() {
        active = false
        updateMicMonitor()
        when {
            streamController.state.value.isActive() && !streamController.isWaitingForNetwork.value -> Unit
            streamController.state.value.isActive() -> {
                dualCameraController.release()
                clearTorch()
            }
            else -> {
                dualCameraController.release()
                clearTorch()
                streamController.stop()
                engineHolder.release()
            }
        }
    }

    /**
     * Keeps the selected camera if it is still listed, otherwise picks the first BACK camera, then
     * the first camera, then null. DUAL mode survives only if its pair is still listed. A failure
     * sets an error but keeps the previous list.
     */
    public fun loadCameras() {
        viewModelScope.launch {
            withContext(Dispatchers.IO, CameraLoadTask(this@PreviewViewModel))
                .onSuccess { (cameras, pairs) ->
                    _uiState.update { s ->
                        val keepCamera = s.selectedCameraId?.takeIf { id -> cameras.any { it.id == id } }
                        val cameraId = keepCamera
                            ?: cameras.firstOrNull { it.lensFacing == LensFacing.BACK }?.id
                            ?: cameras.firstOrNull()?.id
                        val keepPair = s.mode == PreviewMode.DUAL && s.selectedPair in pairs
                        s.copy(
                            cameras = cameras,
                            concurrentPairs = pairs,
                            mode = if (keepPair) PreviewMode.DUAL else PreviewMode.SINGLE,
                            selectedCameraId = cameraId,
                            selectedPair = if (keepPair) s.selectedPair else null,
                            error = if (cameras.isEmpty()) "No cameras available" else null,
                        )
                    }
                    // Runs after the state update, so reopen sees the new mode and ids.
                    reopen()
                }
                .onFailure { e ->
                    _uiState.update {
                        it.copy(error = "Failed to list cameras: ${e.message}")
                    }
                }
        }
    }

    public fun selectCamera(cameraId: String) {
        val state = _uiState.value
        // Returns early only if this camera is already showing without an error, so choosing the
        // same camera after an error reopens it.
        if (state.mode == PreviewMode.SINGLE && cameraId == state.selectedCameraId && state.error == null) return
        clearTorch()
        val (oldA, _) = feedCameraIds(state)
        // Called before the state update so the spec records the old mode.
        triggerTransition(false, feedReopens(state.mode, oldA, PreviewMode.SINGLE, cameraId), false)
        _uiState.update {
            it.copy(
                mode = PreviewMode.SINGLE,
                selectedCameraId = cameraId,
                error = null,
                dualErrorA = null,
                dualErrorB = null,
            )
        }
        reopen()
    }

    public fun selectPair(pair: DualPair) {
        val state = _uiState.value
        // Returns early only if this pair is already open and neither feed has an error.
        if (
            state.mode == PreviewMode.DUAL &&
            pair == state.selectedPair &&
            state.dualErrorA == null &&
            state.dualErrorB == null
        ) {
            return
        }
        clearTorch()
        val (oldA, oldB) = feedCameraIds(state)
        triggerTransition(
            true,
            feedReopens(state.mode, oldA, PreviewMode.DUAL, pair.cameraIdA),
            feedReopens(state.mode, oldB, PreviewMode.DUAL, pair.cameraIdB),
        )
        _uiState.update {
            it.copy(
                mode = PreviewMode.DUAL,
                selectedPair = pair,
                error = null,
                dualErrorA = null,
                dualErrorB = null,
            )
        }
        reopen()
    }

    public fun swapDualFeeds() {
        triggerTransition(true, false, false)
        pipSlotEdited = true
        // mainSlot alternates between 0 and 1; for example 1 - 0 gives 1. The transition fires
        // first, so it sees the old slot.
        val newSlot = 1 - _uiState.value.mainSlot
        _uiState.update { it.copy(mainSlot = newSlot) }
        viewModelScope.launch { appSettingsStore.setPipMainSlot(newSlot) }
    }

    public fun cycleInsetCorner() {
        // Cycles bottom-right, bottom-left, top-left, top-right, then back to bottom-right.
        val next = when (_uiState.value.insetCorner) {
            InsetCorner.BOTTOM_RIGHT -> InsetCorner.BOTTOM_LEFT
            InsetCorner.BOTTOM_LEFT -> InsetCorner.TOP_LEFT
            InsetCorner.TOP_LEFT -> InsetCorner.TOP_RIGHT
            InsetCorner.TOP_RIGHT -> InsetCorner.BOTTOM_RIGHT
        }
        pipCornerEdited = true
        _uiState.update { it.copy(insetCorner = next) }
        viewModelScope.launch { appSettingsStore.setPipCorner(next) }
    }

    public fun cycleInsetShape() {
        // Cycles FILL, SQUARE, CIRCLE, then back to FILL.
        val next = when (_uiState.value.insetShape) {
            InsetShape.FILL -> InsetShape.SQUARE
            InsetShape.SQUARE -> InsetShape.CIRCLE
            InsetShape.CIRCLE -> InsetShape.FILL
        }
        pipShapeEdited = true
        _uiState.update { it.copy(insetShape = next) }
        viewModelScope.launch { appSettingsStore.setPipShape(next) }
    }

    public fun retry() {
        val s = _uiState.value
        // When there is nothing to open, the camera list is reloaded instead of reopening.
        if (
            s.cameras.isEmpty() ||
            (s.mode == PreviewMode.SINGLE && s.selectedCameraId == null) ||
            (s.mode == PreviewMode.DUAL && s.selectedPair == null)
        ) {
            loadCameras()
            return
        }
        _uiState.update { it.copy(error = null, dualErrorA = null, dualErrorB = null) }
        reopen()
    }

    /**
     * Entry point for every camera (re)open, and does nothing while the screen is inactive.
     */
    internal fun reopen() {
        if (!active) return
        reopenInternal()
    }

    /**
     * Chooses the open path from the current mode without checking `active`.
     */
    internal fun reopenInternal() {
        when (_uiState.value.mode) {
            PreviewMode.SINGLE -> reopenSingle()
            PreviewMode.DUAL -> reopenDual()
        }
    }

    /**
     * Returns without error if no camera is selected or the surface is missing or invalid. Sensor
     * orientation falls back to 0 when the camera is not listed, and mirror is always false here.
     */
    private fun reopenSingle() {
        val cameraId = _uiState.value.selectedCameraId ?: return
        val surface = surfaceA ?: return
        if (!surface.surface.isValid) return
        val cameraInfo = _uiState.value.cameras.find { it.id == cameraId }
        dualCameraController.openSingle(
            cameraId = cameraId,
            surfaceA = surface.surface,
            setBufferSizeA = { width, height -> surface.setBufferSize(width, height) },
            onConfigA = { size ->
                _uiState.update {
                    it.copy(
                        configA = PreviewConfig(
                            width = size.width,
                            height = size.height,
                            sensorOrientation = cameraInfo?.sensorOrientation ?: 0,
                            mirror = false,
                        ),
                        error = null,
                    )
                }
            },
            onError = { msg ->
                _uiState.update { it.copy(configA = null, error = msg) }
            },
        )
    }

    /**
     * Each feed's callbacks write only its own config and error fields, so a failure on one feed
     * leaves the other's state untouched.
     */
    private fun reopenDual() {
        val pair = _uiState.value.selectedPair ?: return
        val engineA = surfaceA ?: return
        val engineB = surfaceB ?: return
        if (!engineA.surface.isValid || !engineB.surface.isValid) return
        val cameras = _uiState.value.cameras
        val infoA = cameras.find { it.id == pair.cameraIdA }
        val infoB = cameras.find { it.id == pair.cameraIdB }
        dualCameraController.openDual(
            cameraIdA = pair.cameraIdA,
            surfaceA = engineA.surface,
            setBufferSizeA = { width, height -> engineA.setBufferSize(width, height) },
            onConfigA = { size ->
                _uiState.update {
                    it.copy(
                        configA = PreviewConfig(
                            width = size.width,
                            height = size.height,
                            sensorOrientation = infoA?.sensorOrientation ?: 0,
                            mirror = false,
                        ),
                        dualErrorA = null,
                    )
                }
            },
            onErrorA = { msg ->
                _uiState.update { it.copy(configA = null, dualErrorA = msg) }
            },
            cameraIdB = pair.cameraIdB,
            surfaceB = engineB.surface,
            setBufferSizeB = { width, height -> engineB.setBufferSize(width, height) },
            onConfigB = { size ->
                _uiState.update {
                    it.copy(
                        configB = PreviewConfig(
                            width = size.width,
                            height = size.height,
                            sensorOrientation = infoB?.sensorOrientation ?: 0,
                            mirror = false,
                        ),
                        dualErrorB = null,
                    )
                }
            },
            onErrorB = { msg ->
                _uiState.update { it.copy(configB = null, dualErrorB = msg) }
            },
        )
    }

    public fun setTorch(on: Boolean) {
        // Turning the torch on is refused during privacy, but turning it off is always allowed; an
        // unchanged value skips the controller call.
        if (on && _privacyActive.value) return
        if (_torchOn.value == on) return
        _torchOn.value = on
        dualCameraController.setTorch(on)
    }

    internal fun clearTorch() = setTorch(false)

    /**
     * Clears `active` and both surfaces first, so any later reopen call returns early before the
     * monitor, stream, cameras and engine are released.
     */
    override fun onCleared() {
        super.onCleared()
        active = false
        surfaceA = null
        surfaceB = null
        micLevelMonitor.stop()
        streamController.release()
        dualCameraController.shutdown()
        engineHolder.release()
    }
}
