package com.meldenor.stream.ui

import android.util.Size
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
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

public class PreviewViewModel @Inject constructor(
    private val cameraRepository: CameraRepository,
    private val dualCameraController: DualCameraController,
    private val streamController: StreamController,
    private val streamSettingsStore: StreamSettingsStore,
    private val appSettingsStore: AppSettingsStore,
    private val deviceStatsMonitor: DeviceStatsMonitor,
    private val micLevelMonitor: MicLevelMonitor,
    private val engineHolder: CompositorEngineHolder,
) : ViewModel() {

    @Volatile
    private var active = false

    public val engine: StateFlow<CompositorEngine?> = engineHolder.engine

    private val _uiState = MutableStateFlow(PreviewUiState())
    public val uiState: StateFlow<PreviewUiState> = _uiState.asStateFlow()

    public val borderStyle: StateFlow<BorderRenderStyle> =
        appSettingsStore.borderStyle
            .map { style -> style.toRenderStyle() }
            .stateIn(viewModelScope, SharingStarted.Eagerly, BorderRenderStyle())

    public val lut: StateFlow<PackedLut?> =
        appSettingsStore.lutSelection
            .map { selection -> selection.key }
            .distinctUntilChanged()
            .map { key -> if (key == NO_LUT) null else LutCatalog.load(key) }
            .flowOn(Dispatchers.Default)
            .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    public val lutIntensity: StateFlow<Float> =
        appSettingsStore.lutSelection
            .map { selection -> selection.intensity }
            .distinctUntilChanged()
            .stateIn(viewModelScope, SharingStarted.Eagerly, 1f)

    private val _overlayOpacity = MutableStateFlow(1f)
    public val overlayOpacity: StateFlow<Float> = _overlayOpacity.asStateFlow()

    init {
        viewModelScope.launch {
            _overlayOpacity.value = appSettingsStore.operatorOverlayOpacity.first()
            _overlayOpacity.drop(1).debounce(200).distinctUntilChanged().collect { opacity ->
                appSettingsStore.setOperatorOverlayOpacity(opacity)
            }
        }
    }

    public fun setOverlayOpacity(opacity: Float) {
        _overlayOpacity.value = opacity
    }

    private val _torchOn = MutableStateFlow(false)
    public val torchOn: StateFlow<Boolean> = _torchOn.asStateFlow()

    private val transitionSetting: StateFlow<TransitionSetting> =
        appSettingsStore.sourceTransition.stateIn(viewModelScope, SharingStarted.Eagerly, TransitionSetting.CROSSFADE)

    private val _transitionCommands = MutableSharedFlow<TransitionSpec>(extraBufferCapacity = 4)
    public val transitionCommands: SharedFlow<TransitionSpec> = _transitionCommands.asSharedFlow()

    private fun triggerTransition(newDual: Boolean, waitReconfigA: Boolean, waitReconfigB: Boolean) {
        val type = resolveTransition(transitionSetting.value, Random.nextInt()) ?: return
        val s = _uiState.value
        _transitionCommands.tryEmit(
            TransitionSpec(type, newDual, s.mode == PreviewMode.DUAL, s.mainSlot, waitReconfigA, waitReconfigB)
        )
    }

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
    public val micLevel: StateFlow<MicLevel> = combine(
        streamController.state, streamController.micLevel, micLevelMonitor.level, streamController.muted,
    ) { stream, encoder, local, isMuted ->
        when {
            isMuted || stream !is StreamState.Live -> MicLevel.SILENT
            local.aboveFloor -> local.normalized
            else -> encoder
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, MicLevel.SILENT)

    public fun toggleMute() {
        if (_privacyActive.value) return
        streamController.setMuted(!muted.value)
    }

    private val _privacyActive = MutableStateFlow(false)
    public val privacyActive: StateFlow<Boolean> = _privacyActive.asStateFlow()
    private val privacyText: StateFlow<String> =
        appSettingsStore.privacyText.stateIn(viewModelScope, SharingStarted.Eagerly, "Be right back \ud83d\ude4f")
    private var muteBeforePrivacy = false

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

    private val _activeProfileId = MutableStateFlow<String?>(null)
    public val activeProfileId: StateFlow<String?> = _activeProfileId.asStateFlow()

    private val _selectionLoaded = MutableStateFlow(false)

    public val streamSettings: StateFlow<StreamSettings> =
        combine(streamProfiles, _activeProfileId, _selectionLoaded) { profiles, activeId, loaded ->
            when {
                !loaded -> StreamSettings()
                else ->
                    profiles.firstOrNull { it.id == activeId }?.settings
                        ?: profiles.firstOrNull()?.settings
                        ?: StreamSettings()
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, StreamSettings())
    private var pendingSelection: String? = null

    public val restartToApplyPending: StateFlow<Boolean> =
        combine(streamController.state, streamSettings, streamController.streamedSettings) { state, settings, live ->
            isLive(state) && live != null && live != settings
        }
            .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private val _restartPromptDismissedFor = MutableStateFlow<StreamSettings?>(null)

    public val restartPromptDismissedFor: StateFlow<StreamSettings?> =
        _restartPromptDismissedFor.asStateFlow()

    public fun dismissRestartPrompt() {
        _restartPromptDismissedFor.value = streamSettings.value
    }

    public fun selectProfile(id: String) {
        pendingSelection = id
        _activeProfileId.value = id
        _selectionLoaded.value = true
        viewModelScope.launch {
            streamSettingsStore.selectProfile(id)
            if (pendingSelection == id) pendingSelection = null
        }
    }

    public val streamInfo: StateFlow<StreamInfo> = streamController.streamInfo

    public val deviceStats: StateFlow<DeviceStats> = combine(
        deviceStatsMonitor.stats,
        deviceStatsMonitor.currentRaw,
    ) { mainStats, rawStats ->
        mainStats.copy(
            cpuTemperatureC = mainStats.cpuTemperatureC,
            gpuTemperatureC = mainStats.gpuTemperatureC,
            batteryMilliamps = rawStats.batteryMilliamps,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), DeviceStats())

    private val _thermalProtectionActive = MutableStateFlow(false)
    public val thermalProtectionActive: StateFlow<Boolean> = _thermalProtectionActive.asStateFlow()

    public val networkLimiting: StateFlow<Boolean> = streamController.networkLimited

    public val bondingStats: StateFlow<List<SrtlaLinkStat>> = streamController.bondingStats
    public val uplinkStats: StateFlow<UplinkStats> = streamController.uplinkStats

    @Volatile
    private var surfaceA: PreviewSurface? = null

    @Volatile
    private var surfaceB: PreviewSurface? = null
    private var startPending = false
    private var streamingBitrateKbps = 0

    private var pipCornerEdited = false
    private var pipShapeEdited = false
    private var pipSlotEdited = false

    init {
        streamController.setEncoderQuiesce { engineHolder.peek()?.clearEncoderTargetAndWait() ?: true }

        viewModelScope.launch {
            combine(engine, encoderSurface) { eng, surf ->
                eng to surf
            }.collect { (eng, surf) ->
                when {
                    eng == null -> return@collect
                    surf != null && surf.surface.isValid -> eng.setEncoderTarget(wrapEncoderSurface(surf))
                    else -> eng.clearEncoderTarget()
                }
            }
        }

        viewModelScope.launch {
            combine(engine, streamSettings, _selectionLoaded) { eng, settings, loaded ->
                eng to ((settings.width to settings.height) to loaded)
            }.collect { (eng, pair) ->
                val (dims, loaded) = pair
                if (eng != null && loaded) eng.setConfiguredOutputSize(dims.first, dims.second)
            }
        }

        viewModelScope.launch {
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
            appSettingsStore.pipLayout
                .map { PipLayout(it.corner, it.mainSlot, it.shape) }
                .distinctUntilChanged()
                .collect { layout ->
                    engineHolder.peek()?.applyLayout(layout)
                }
        }

        viewModelScope.launch {
            privacyText.collect { text ->
                engineHolder.peek()?.setPrivacyText(text)
            }
        }

        viewModelScope.launch {
            lut.collect { packed -> engineHolder.peek()?.setLut(packed) }
        }

        viewModelScope.launch {
            lutIntensity.collect { intensity -> engineHolder.peek()?.setLutIntensity(intensity) }
        }

        viewModelScope.launch {
            appSettingsStore.videoStabilization.distinctUntilChanged().collect { enabled ->
                engineHolder.peek()?.setStabilizationMode(enabled)
            }
        }

        viewModelScope.launch {
            streamSettingsStore.selectedProfileId.collect { selectedId ->
                if (pendingSelection != null && selectedId != pendingSelection) return@collect
                pendingSelection = null
                _activeProfileId.value = selectedId
                _selectionLoaded.value = true
            }
        }

        viewModelScope.launch {
            streamController.state.collect { state ->
                updateMicMonitor()
                when (state) {
                    is StreamState.Live -> cameraRepository.signalReconfiguringB2()
                    is StreamState.Idle -> {
                        _privacyActive.value = false
                        engineHolder.peek()?.setPrivacyActive(false)
                        val feedsLive = _uiState.value.let { s ->
                            when (s.mode) {
                                PreviewMode.DUAL -> s.dualErrorA == null && s.dualErrorB == null
                                PreviewMode.SINGLE -> s.error == null
                            }
                        }
                        if (feedsLive) cameraRepository.signalReconfiguringB2()
                    }
                    else -> {
                    }
                }
            }
        }

        viewModelScope.launch {
            streamController.isWaitingForNetwork.collect { _ ->
                updateMicMonitor()
            }
        }

        viewModelScope.launch {
            governorDecisions(streamController.state, deviceStatsMonitor.stats.map { it.thermalStatus }) {
                streamingBitrateKbps
            }.collect { decision ->
                _thermalProtectionActive.value = decision.protectionActive
                decision.streamAction?.let { action ->
                    dualCameraController.setStreamingResolutionAction(action)
                }
                decision.bitratePinKbps?.let { bitrateKbps ->
                    streamController.overrideVideoBitrateKbps(bitrateKbps)
                }
            }
        }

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
            ) { enabled, minKbps, maxKbps -> Triple(enabled, minKbps, maxKbps) }
                .distinctUntilChanged()
                .collect { (enabled, min, max) ->
                    streamController.configureAdaptiveBitrate(min, max)
                    if (!enabled) streamController.restoreEncoderBitrate()
                }
        }

        viewModelScope.launch {
            appSettingsStore.adaptiveBitrateEnabled.distinctUntilChanged().collect { enabled ->
                streamController.setAdaptiveEnabled(enabled)
            }
        }

        viewModelScope.launch {
            appSettingsStore.themeMode.distinctUntilChanged().collect { mode ->
                viewModelScope.launch(Dispatchers.Main) {
                    runCatching { dualCameraController.setUiDarkTheme(UiThemeMode.resolvesToDark(mode)) }
                }
            }
        }

        viewModelScope.launch {
            streamSettingsStore.activeSettings.map { ThermalResolution(it.width, it.height) }.distinctUntilChanged().collect { resolution ->
                dualCameraController.setActiveStreamResolution(size = Size(resolution.width, resolution.height))
            }
        }
    }

    public fun onSurfacesReady(feedA: PreviewSurface, feedB: PreviewSurface) {
        surfaceA = feedA
        surfaceB = feedB
        reopen()
    }

    public fun startStream() {
        if (!_selectionLoaded.value || startPending) return
        val profile =
            streamProfiles.value.firstOrNull { it.id == _activeProfileId.value }
                ?: streamProfiles.value.firstOrNull()
        val settings = profile?.settings ?: streamSettings.value
        streamingBitrateKbps = settings.videoBitrateKbps
        startPending = true
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    streamController.prepareStreamStart()
                }
                if (!active) return@launch
                val name = profile?.name?.takeIf { it.isNotBlank() }
                streamController.start(settings, name)
            } finally {
                startPending = false
            }
        }
    }

    public fun stopStream() {
        streamController.stop()
    }

    public fun restartStream() {
        viewModelScope.launch {
            val wasMuted = muted.value
            stopStream()
            withTimeoutOrNull(5_000) { awaitIdle(streamController) } ?: return@launch
            startStream()
            if (wasMuted) {
                withTimeoutOrNull(10_000) { awaitActive(streamController) }
                    ?.let { streamController.setMuted(true) }
            }
        }
    }

    private fun updateMicMonitor() {
        val stream = streamController.state.value
        val encoding = stream !is StreamState.Idle && stream !is StreamState.Failed
        when {
            active && !encoding -> micLevelMonitor.start()
            else -> micLevelMonitor.stop()
        }
    }

    public fun setActive(active: Boolean) {
        this.active = active
        updateMicMonitor()
        when {
            !active -> {
                when (offScreenPreviewAction(isActive(streamController.state.value), streamController.isWaitingForNetwork.value)) {
                    OffScreenPreviewAction.KEEP_ALL -> clearTorch()
                    OffScreenPreviewAction.RELEASE_CAMERAS_ONLY -> {
                        dualCameraController.release()
                        clearTorch()
                    }
                    OffScreenPreviewAction.RELEASE_ALL -> {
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

    public fun onLeavePreview() {
        active = false
        updateMicMonitor()
        when (offScreenPreviewAction(isActive(streamController.state.value), streamController.isWaitingForNetwork.value)) {
            OffScreenPreviewAction.KEEP_ALL -> Unit
            OffScreenPreviewAction.RELEASE_CAMERAS_ONLY -> {
                dualCameraController.release()
                clearTorch()
            }
            OffScreenPreviewAction.RELEASE_ALL -> {
                dualCameraController.release()
                clearTorch()
                streamController.stop()
                engineHolder.release()
            }
        }
    }

    public fun loadCameras() {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                cameraRepository.getCameras()
                    .mapCatching { cameras ->
                        cameras to cameraRepository.getSupportedDualPairs()
                    }
            }
            result
                .onSuccess { (cameras, pairs) ->
                    _uiState.update { s ->
                        val keepCamera = s.selectedCameraId?.takeIf { id -> cameras.any { it.id == id } }
                        val cameraId = keepCamera
                            ?: cameras.firstOrNull { it.lensFacing == LensFacing.BACK }?.id
                            ?: cameras.firstOrNull()?.id
                        val keepPair = s.mode == PreviewMode.DUAL && s.selectedPair in pairs
                        s.copy(
                            cameras = cameras,
                            supportedPairs = pairs,
                            mode = if (keepPair) PreviewMode.DUAL else PreviewMode.SINGLE,
                            selectedCameraId = cameraId,
                            selectedPair = if (keepPair) s.selectedPair else null,
                            error = if (cameras.isEmpty()) "No cameras available" else null,
                        )
                    }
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
        if (state.mode == PreviewMode.SINGLE && cameraId == state.selectedCameraId && state.error == null) return
        clearTorch()
        val (oldA, _) = feedCameraIds(state)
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
        val newSlot = 1 - _uiState.value.mainSlot
        _uiState.update { it.copy(mainSlot = newSlot) }
        viewModelScope.launch { appSettingsStore.setPipMainSlot(newSlot) }
    }

    public fun cycleInsetCorner() {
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

    private fun reopen() {
        if (!active) return
        reopenInternal()
    }

    private fun reopenInternal() {
        when (_uiState.value.mode) {
            PreviewMode.SINGLE -> reopenSingle()
            PreviewMode.DUAL -> reopenDual()
        }
    }

    private fun reopenSingle() {
        val cameraId = _uiState.value.selectedCameraId ?: return
        val surface = surfaceA ?: return
        if (!surface.surface.isValid) return
        val cameraInfo = _uiState.value.cameras.find { it.id == cameraId }
        dualCameraController.openSingle(
            cameraId = cameraId,
            surface = surface.surface,
            onBufferResize = { width, height -> surface.setBufferSize(width, height) },
            onConfigured = { size ->
                _uiState.update {
                    it.copy(
                        previewConfigA = PreviewConfig(
                            width = size.width,
                            height = size.height,
                            sensorOrientation = cameraInfo?.sensorOrientation ?: 0,
                            isFrontFacing = false,
                        ),
                        error = null,
                    )
                }
            },
            onError = { msg ->
                _uiState.update { it.copy(previewConfigA = null, error = msg) }
            },
        )
    }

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
            onBufferResizeA = { width, height -> engineA.setBufferSize(width, height) },
            onConfiguredA = { size ->
                _uiState.update {
                    it.copy(
                        previewConfigA = PreviewConfig(
                            width = size.width,
                            height = size.height,
                            sensorOrientation = infoA?.sensorOrientation ?: 0,
                            isFrontFacing = false,
                        ),
                        dualErrorA = null,
                    )
                }
            },
            onErrorA = { msg ->
                _uiState.update { it.copy(previewConfigA = null, dualErrorA = msg) }
            },
            cameraIdB = pair.cameraIdB,
            surfaceB = engineB.surface,
            onBufferResizeB = { width, height -> engineB.setBufferSize(width, height) },
            onConfiguredB = { size ->
                _uiState.update {
                    it.copy(
                        previewConfigB = PreviewConfig(
                            width = size.width,
                            height = size.height,
                            sensorOrientation = infoB?.sensorOrientation ?: 0,
                            isFrontFacing = false,
                        ),
                        dualErrorB = null,
                    )
                }
            },
            onErrorB = { msg ->
                _uiState.update { it.copy(previewConfigB = null, dualErrorB = msg) }
            },
        )
    }

    public fun setTorch(on: Boolean) {
        if (on && _privacyActive.value) return
        if (_torchOn.value == on) return
        _torchOn.value = on
        dualCameraController.setTorch(on)
    }

    private fun clearTorch() = setTorch(false)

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
