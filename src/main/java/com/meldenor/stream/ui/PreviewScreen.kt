/*
 * Builds the streaming screen in Compose. It collects the preview view model's flows and the four
 * chat view models' flows into state, merges the chat and its status, and stacks the compositor, a
 * tap-capture layer, the overlay, the controls and the modal layers in one Box, where later
 * children sit on top and get touches first. Lifecycle observers set the order of work: START/STOP
 * switch the camera preview, while RESUME/PAUSE switch the status polling, the compositor watchdog
 * and read-aloud. Window changes (keep-screen-on, brightness, the display listener) are undone by
 * the result object each DisposableEffect returns. The read/write helpers at the end let handler
 * classes outside the composable touch the screen's MutableState objects.
 */
package com.meldenor.stream.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.hardware.display.DisplayManager
import android.view.Surface
import android.view.WindowManager
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.meldenor.stream.core.chat.ChatTtsPlan
import com.meldenor.stream.core.chat.aggregateChatStatus
import com.meldenor.stream.core.chat.isBotSender
import com.meldenor.stream.core.chat.isCommandMessage
import com.meldenor.stream.core.chat.mergeChatMessages
import com.meldenor.stream.core.chat.planChatTts
import com.meldenor.stream.core.chat.ttsUtterance
import com.meldenor.stream.core.common.CameraInfo
import com.meldenor.stream.core.gl.CompositorEngine
import com.meldenor.stream.core.gl.CompositorPreviewView
import com.meldenor.stream.core.streaming.StreamState
import com.meldenor.stream.core.streaming.isActive
import com.meldenor.stream.overlay.AudioControls
import com.meldenor.stream.overlay.ChatOverlay
import com.meldenor.stream.overlay.StatusHud
import com.meldenor.stream.settings.AppSettingsStore
import com.meldenor.stream.ui.PreviewScreenTexts as Texts
import kotlin.math.roundToInt

/**
 * The first screen, where streaming is run: the composed camera feed(s) with the status HUD, the
 * merged chat and the mic meter over them, and the controls — Go Live / End stream, profile,
 * camera or dual pair with the inset's swap / corner / shape, torch or fill light, privacy,
 * overlay opacity and lock screen. A tap on the feed saves a frame, a long press a 3-2-1 shot
 * with the overlay. Chat is read aloud when text-to-speech is on.
 */
@Composable
fun PreviewScreen(
    viewModel: PreviewViewModel,
    kickViewModel: KickChatViewModel,
    twitchViewModel: TwitchChatViewModel,
    rumbleViewModel: RumbleStatusViewModel,
    youtubeViewModel: YouTubeChatViewModel,
    youtubeStatusViewModel: YouTubeStatusViewModel,
    onOpenSettings: () -> Unit,
) {
    val context = LocalContext.current
    val view = LocalView.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The scope is cancelled when this composable leaves composition, and it is handed to the
    // capture tap handler, so capture work started from a tap cannot outlive the screen.
    val captureScope = rememberCoroutineScope()

    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val engine by viewModel.engine.collectAsStateWithLifecycle()
    val streamState by viewModel.streamState.collectAsStateWithLifecycle()
    val muted by viewModel.muted.collectAsStateWithLifecycle()
    // Kept as a State object as well as delegated, so the capture handler can read the privacy
    // flag through readPrivacyActive when a tap happens, rather than a value fixed when the
    // handler was built.
    val privacyState = viewModel.privacyActive.collectAsStateWithLifecycle()
    val privacyActive by privacyState
    val torchOn by viewModel.torchOn.collectAsStateWithLifecycle()
    val profiles by viewModel.streamProfiles.collectAsStateWithLifecycle()
    val activeProfileId by viewModel.activeProfileId.collectAsStateWithLifecycle()
    val streamSettings by viewModel.streamSettings.collectAsStateWithLifecycle()
    val restartPending by viewModel.restartToApplyPending.collectAsStateWithLifecycle()
    val restartDismissedFor by viewModel.restartPromptDismissedFor.collectAsStateWithLifecycle()
    val streamInfo by viewModel.streamInfo.collectAsStateWithLifecycle()
    val deviceStats by viewModel.deviceStats.collectAsStateWithLifecycle()
    val protectionActive by viewModel.thermalProtectionActive.collectAsStateWithLifecycle()
    val networkLimiting by viewModel.networkLimiting.collectAsStateWithLifecycle()
    val bondingStats by viewModel.bondingStats.collectAsStateWithLifecycle()
    val uplinkStats by viewModel.uplinkStats.collectAsStateWithLifecycle()
    val overlayOpacity by viewModel.overlayOpacity.collectAsStateWithLifecycle()
    // The initial value is read synchronously once and remembered, so the first frame already uses
    // the stored setting instead of waiting for the flow to emit.
    val keepScreenOnSetting by viewModel.appSettingsStore.keepScreenOn
        .collectAsStateWithLifecycle(remember { viewModel.appSettingsStore.keepScreenOnBlocking() })

    // Chat from every platform, merged, with the hide and read-aloud settings.
    val kickMessages by kickViewModel.messages.collectAsStateWithLifecycle()
    val twitchMessages by twitchViewModel.messages.collectAsStateWithLifecycle()
    val rumbleMessages by rumbleViewModel.messages.collectAsStateWithLifecycle()
    val youtubeMessages by youtubeViewModel.messages.collectAsStateWithLifecycle()
    val kickStatus by kickViewModel.status.collectAsStateWithLifecycle()
    val twitchStatus by twitchViewModel.status.collectAsStateWithLifecycle()
    val rumbleStatus by rumbleViewModel.chatStatus.collectAsStateWithLifecycle()
    val youtubeStatus by youtubeViewModel.chatStatus.collectAsStateWithLifecycle()
    // A platform counts as configured when its slug, channel or URL is non-blank; Rumble and
    // YouTube also need their chat switch on. These flags feed the aggregate status and the
    // chatConfigured flag that AudioControls receives.
    val kickConfigured = kickViewModel.slug.collectAsStateWithLifecycle().value.isNotBlank()
    val twitchConfigured = twitchViewModel.channel.collectAsStateWithLifecycle().value.isNotBlank()
    val rumbleConfigured = rumbleViewModel.rumbleChatEnabled.collectAsStateWithLifecycle().value &&
        rumbleViewModel.apiUrl.collectAsStateWithLifecycle().value.isNotBlank()
    val youtubeConfigured = youtubeViewModel.youtubeChatEnabled.collectAsStateWithLifecycle().value &&
        youtubeViewModel.configured.collectAsStateWithLifecycle().value
    // Text size, emote images and every hide and read-aloud switch are read from the Kick view
    // model, yet they apply to the merged chat of all four platforms.
    val textSize by kickViewModel.textSize.collectAsStateWithLifecycle()
    val emoteImages by kickViewModel.emoteImages.collectAsStateWithLifecycle()
    val hideEmotes by kickViewModel.chatHideEmotes.collectAsStateWithLifecycle()
    val hideBots by kickViewModel.chatHideBots.collectAsStateWithLifecycle()
    val hideCommands by kickViewModel.chatHideCommands.collectAsStateWithLifecycle()
    val ttsEnabled by kickViewModel.chatTtsEnabled.collectAsStateWithLifecycle()
    val ttsSkipEmotes by kickViewModel.chatTtsSkipEmotes.collectAsStateWithLifecycle()
    val ttsSkipBots by kickViewModel.chatTtsSkipBots.collectAsStateWithLifecycle()
    val ttsSkipCommands by kickViewModel.chatTtsSkipCommands.collectAsStateWithLifecycle()
    val ttsAnnounceSender by kickViewModel.chatTtsAnnounceSender.collectAsStateWithLifecycle()
    // The list always has four entries in a fixed order, so the collect calls inside map run in
    // the same order on every composition. Null badges are dropped when drawn, so a platform
    // without a badge takes no line.
    val badges = listOf(
        kickViewModel.channelBadge, twitchViewModel.twitchBadge, rumbleViewModel.channelBadge, youtubeStatusViewModel.youtubeBadge,
    ).map { it.collectAsStateWithLifecycle().value }
    // Re-merged only when a message list or a hide setting changes; otherwise the remembered list
    // is reused, and the read-aloud effect keyed on messages is not relaunched by unrelated
    // recompositions.
    val messages = remember(kickMessages, twitchMessages, rumbleMessages, youtubeMessages, hideBots, hideEmotes, hideCommands) {
        mergeChatMessages(kickMessages, twitchMessages, rumbleMessages, youtubeMessages, hideBots, hideEmotes, hideCommands)
    }
    // Each platform's status is passed with its configured flag, and the result is recomputed on
    // every recomposition.
    val chatStatus = aggregateChatStatus(
        kickStatus, kickConfigured, twitchStatus, twitchConfigured, rumbleStatus, rumbleConfigured, youtubeStatus, youtubeConfigured,
    )

    // The AndroidView factory sets this once the compositor view exists. Until then it is null, so
    // every user (capture, transitions, fill light, watchdog) goes through a null check.
    val previewView = remember { mutableStateOf<CompositorPreviewView?>(null) }
    // The capture state below is held in plain MutableState objects, not delegated properties, so
    // the objects themselves can be passed to the tap handler and read or written through the
    // helpers further down.
    val capturing = remember { mutableStateOf(false) }
    val lastToast = remember { mutableStateOf<Toast?>(null) }
    // Seconds left in the 3-2-1 shot; while it is zero no countdown digit is drawn.
    val captureCountdown = remember { mutableIntStateOf(0) }
    // While this is true, the overlay draws through overlayLayer, so the layer holds a copy of the
    // overlay's pixels for the 3-2-1 shot.
    val recordOverlayLayer = remember { mutableStateOf(false) }
    val overlayLayer = rememberGraphicsLayer()
    val showOpacitySlider = remember { mutableStateOf(false) }
    val showChatQuickMenu = remember { mutableStateOf(false) }
    // Display.rotation is one of the Surface.ROTATION_* constants; a view with no display yet
    // falls back to ROTATION_0. DisplayRotationListener is given this state to keep it current.
    val displayRotation = remember { mutableStateOf(view.display?.rotation ?: Surface.ROTATION_0) }
    // Written only by setResumed; it gates read-aloud, so speech is on only while the screen is
    // resumed and the setting is on.
    val screenResumed = remember { mutableStateOf(false) }
    var chatVisible by remember { mutableStateOf(true) }
    var uiVisible by remember { mutableStateOf(true) }
    var locked by remember { mutableStateOf(false) }
    var showProfiles by remember { mutableStateOf(false) }
    var showCameras by remember { mutableStateOf(false) }
    var confirmGoLive by remember { mutableStateOf(false) }
    var confirmEnd by remember { mutableStateOf(false) }
    var confirmPrivacyEnd by remember { mutableStateOf(false) }
    val streaming = streamState.isActive()
    // The active profile's name, falling back to the first profile's name, and to an empty string
    // when there are no profiles.
    val profileName = profiles.firstOrNull { it.id == activeProfileId }?.name ?: profiles.firstOrNull()?.name.orEmpty()
    // A front camera has no torch: the screen lights the face instead.
    val fillLight = torchOn && uiState.frontCameraActive

    // A live stream always keeps the screen on; otherwise the setting decides.
    val keepOn = keepScreenOnSetting || streaming
    // Sets both the view flag and the window flag. When keepOn flips, the previous
    // KeepScreenOnCleanup runs before this block runs again with the new value, and it runs once
    // more when the screen leaves composition.
    DisposableEffect(keepOn) {
        view.keepScreenOn = keepOn
        // findActivity may find no Activity; then only the view's own flag is changed.
        findActivity(context)?.window?.run {
            if (keepOn) addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) else clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        KeepScreenOnCleanup(view)
    }
    DisposableEffect(fillLight) {
        // This only raises the window brightness to full. Nothing here lowers it again; that is
        // left to the BrightnessCleanup returned for the current fillLight.
        if (fillLight) findActivity(context)?.window?.let { window ->
            window.attributes = window.attributes.apply { screenBrightness = 1f }
        }
        BrightnessCleanup(fillLight, context)
    }
    DisposableEffect(context) {
        // getSystemService may return null; then no listener is registered and displayRotation
        // keeps its initial value.
        val displayManager = context.getSystemService(DisplayManager::class.java)
        val listener = DisplayRotationListener(context, displayRotation)
        // With a null Handler, the display callbacks arrive on the looper of the registering
        // thread, which is the main thread here.
        displayManager?.registerDisplayListener(listener, null)
        DisplayListenerCleanup(displayManager, listener)
    }
    // Runs once for each view model instance, on first composition.
    LaunchedEffect(viewModel) { viewModel.loadCameras() }
    // The preview holds its camera(s) and compositor while started.
    DisposableEffect(lifecycleOwner) {
        // Camera and compositor follow START/STOP rather than RESUME/PAUSE, so they keep running
        // while the screen is visible but not resumed.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> viewModel.setActive(true)
                Lifecycle.Event.ON_STOP -> viewModel.setActive(false)
                else -> Unit
            }
        }
        // addObserver replays lifecycle events up to the current state, so a screen composed while
        // already started receives ON_START at once.
        lifecycleOwner.lifecycle.addObserver(observer)
        PreviewObserverCleanup(lifecycleOwner, observer)
    }
    // Nothing happens on entry; LeavePreviewCleanup does its work when the view model changes or
    // the preview leaves composition.
    DisposableEffect(viewModel) { LeavePreviewCleanup(context, viewModel) }
    // Chat runs while the preview is shown; status badges poll while it is resumed.
    DisposableEffect(lifecycleOwner) {
        // Chat is switched on as soon as the effect runs, not on a lifecycle event; only the
        // resumed flag follows RESUME/PAUSE through the observer.
        kickViewModel.setActive(true)
        twitchViewModel.setActive(true)
        rumbleViewModel.setChatActive(true)
        youtubeViewModel.setChatActive(true)
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // setResumed writes screenResumed first, then passes the same flag to all five
                // chat and status view models.
                Lifecycle.Event.ON_RESUME -> setResumed(
                    kickViewModel, twitchViewModel, rumbleViewModel, youtubeViewModel, youtubeStatusViewModel, screenResumed, true,
                )
                Lifecycle.Event.ON_PAUSE -> setResumed(
                    kickViewModel, twitchViewModel, rumbleViewModel, youtubeViewModel, youtubeStatusViewModel, screenResumed, false,
                )
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The cleanup receives the observer, every view model and screenResumed, so the teardown
        // has all that the entry steps touched.
        ChatLifecycleCleanup(
            lifecycleOwner, observer, kickViewModel, twitchViewModel, rumbleViewModel, youtubeViewModel,
            youtubeStatusViewModel, screenResumed,
        )
    }

    // Read new chat lines aloud; what was there when reading started is only marked seen.
    val tts = rememberChatTts(ttsEnabled && screenResumed.value)
    // Carries the seen set and the primed flag from one run of the effect to the next; it is
    // remembered, so recomposition does not reset it.
    val ttsPlan = remember { mutableStateOf(ChatTtsPlan(emptyList(), emptySet(), false)) }
    // Relaunched whenever the merged list or the setting changes; a run still in progress is
    // cancelled first.
    LaunchedEffect(messages, ttsEnabled) {
        // Turning read-aloud off resets the plan to unprimed with an empty seen set, so turning it
        // back on starts over from the lines present at that moment.
        if (!ttsEnabled) {
            ttsPlan.value = ChatTtsPlan(emptyList(), emptySet(), false)
            return@LaunchedEffect
        }
        // The plan is stored before anything is spoken, so the next run starts from this run's
        // seen set even if this one is cancelled while speaking.
        val plan = planChatTts(messages, ttsPlan.value.nextSeen, ttsPlan.value.primed)
        ttsPlan.value = plan
        // The bot and command filters apply only when their skip settings are on, and ttsUtterance
        // may return null for a message, which drops it from speech.
        plan.toSpeak
            .filterNot { (ttsSkipBots && isBotSender(it.sender, it.platform)) || (ttsSkipCommands && isCommandMessage(it)) }
            .mapNotNull { ttsUtterance(it, ttsSkipEmotes, ttsAnnounceSender) }
            .forEach(tts::speak)
    }

    // Children stack in order: compositor, tap layer, overlay, top controls, bottom controls,
    // countdown, privacy bar, then the slider, chat menu and lock layers. Because of that order,
    // the later layers take touches before the feed's tap handler.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        engine?.let { eng ->
            key(eng) {
                // key(eng) throws away the old AndroidView when the engine instance changes. The
                // factory then runs again, and previewView is set to a view bound to the new
                // engine.
                CompositorPreview(viewModel, eng, uiState, fillLight, displayRotation.value, previewView, Modifier.fillMaxSize())
            }
        }
        // Tap the feed for a snapshot, long-press it for the 3-2-1 shot.
        Box(
            Modifier.fillMaxSize().pointerInput(
                Unit,
                CaptureTapHandler(
                    captureScope, previewView, capturing, context, lastToast, privacyState, captureCountdown,
                    recordOverlayLayer, overlayLayer,
                ),
            ),
        )
        // The error card shows only while the UI state carries an error, and its button calls the
        // view model's retry.
        uiState.displayError?.let { error ->
            Column(
                Modifier.align(Alignment.Center).background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(12.dp)).padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(error, color = Color.White)
                OutlinedButton(onClick = viewModel::retry, content = Texts.retry)
            }
        }

        // The overlay: recorded into [overlayLayer] for the 3-2-1 shot.
        Box(
            Modifier.fillMaxSize()
                .drawWithContent {
                    // Here the overlay is recorded into the layer and the layer is drawn, so the
                    // screen and the recorded copy match. This modifier sits before alpha, so the
                    // recorded content already has the overlay opacity applied.
                    if (recordOverlayLayer.value) {
                        overlayLayer.record { this@drawWithContent.drawContent() }
                        drawLayer(overlayLayer)
                    } else {
                        drawContent()
                    }
                }
                .alpha(overlayOpacity)
                .safeDrawingPadding()
                .padding(8.dp),
        ) {
            // Hiding the UI removes the HUD, the badges, the LIVE timer and the chat together; the
            // bottom controls, the countdown and the dialogs sit outside this block.
            if (uiVisible) {
                Column(Modifier.align(Alignment.TopEnd), horizontalAlignment = Alignment.End) {
                    StatusHud(
                        deviceStats, streamState, protectionActive = protectionActive, adaptiveLimiting = networkLimiting,
                        streamInfo = streamInfo, bondingStats = bondingStats, uplinkStats = uplinkStats,
                    )
                    badges.filterNotNull().forEach { Text(it, color = Color.White) }
                }
                (streamState as? StreamState.Live)?.let { live ->
                    Text("● LIVE ${formatElapsed(live.stats.elapsedMs)}", Modifier.align(Alignment.TopCenter), color = Color.Red)
                }
                if (chatVisible) {
                    // Chat is placed at the lower left and takes 45% of the width.
                    ChatOverlay(
                        messages, chatStatus, Modifier.align(Alignment.BottomStart).fillMaxWidth(0.45f),
                        textScale = textSize.scale, emoteImages = emoteImages, hideEmotes = hideEmotes,
                    )
                }
            }
        }

        if (uiVisible) {
            // The top controls wrap into rows within the left half of the screen.
            FlowRow(
                Modifier.align(Alignment.TopStart).fillMaxWidth(0.5f).safeDrawingPadding().padding(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedButton(onClick = onOpenSettings, content = Texts.settingsIcon)
                Box {
                    OutlinedButton(onClick = { showProfiles = true }) { Text(profileName, color = Color.White) }
                    DropdownMenu(expanded = showProfiles, onDismissRequest = { showProfiles = false }) {
                        // The selection action is created inside the menu content, so it exists
                        // only while the menu is composed; picking a profile closes the menu
                        // before selecting.
                        val select = SelectProfileAction(viewModel)
                        profiles.forEach { profile ->
                            DropdownMenuItem(text = { Text(profile.name) }, onClick = { showProfiles = false; select(profile.id) })
                        }
                    }
                }
                Box {
                    OutlinedButton(onClick = { showCameras = true }) { Text(cameraLabel(uiState), color = Color.White) }
                    DropdownMenu(expanded = showCameras, onDismissRequest = { showCameras = false }) {
                        val selectCamera = SelectCameraAction(viewModel)
                        val selectPair = SelectPairAction(viewModel)
                        uiState.cameras.forEach { camera ->
                            DropdownMenuItem(text = { Text(cameraName(camera)) }, onClick = { showCameras = false; selectCamera(camera.id) })
                        }
                        // Concurrent pairs are listed after the single cameras, and picking one
                        // passes the whole pair to the view model.
                        uiState.concurrentPairs.forEach { pair ->
                            DropdownMenuItem(
                                text = { Text("Dual ${pair.cameraIdA} + ${pair.cameraIdB}") },
                                onClick = { showCameras = false; selectPair(pair) },
                            )
                        }
                    }
                }
                // Swap, corner and shape only mean something with two feeds, so they appear only
                // in dual mode. A mainSlot of 0 is labelled A, and any other value B.
                if (uiState.mode == PreviewMode.DUAL) {
                    OutlinedButton(onClick = SwapDualFeedsAction(viewModel)) {
                        Text("Main: ${if (uiState.mainSlot == 0) "A" else "B"}", color = Color.White)
                    }
                    OutlinedButton(onClick = CycleInsetCornerAction(viewModel)) {
                        // The enum name is lower-cased with underscores turned into spaces; a
                        // constant named TOP_LEFT would read "top left".
                        Text("Inset: ${uiState.insetCorner.name.lowercase().replace('_', ' ')}", color = Color.White)
                    }
                    OutlinedButton(onClick = CycleInsetShapeAction(viewModel)) {
                        Text("Shape: ${uiState.insetShape.name.lowercase()}", color = Color.White)
                    }
                }
                // The light button shows when the rear camera offers a torch or the front camera
                // is active; with the front camera it drives the screen fill light instead.
                if (uiState.rearTorchActive || uiState.frontCameraActive) {
                    OutlinedButton(onClick = { viewModel.setTorch(!torchOn) }) {
                        Text(if (torchOn) "Light off" else "Light", color = Color.White)
                    }
                }
            }
        }

        Column(
            Modifier.align(Alignment.BottomEnd).safeDrawingPadding().padding(8.dp),
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Mute is disabled during privacy. A long press on the UI toggle opens the opacity
            // slider, and a long press on the chat toggle opens the read-aloud menu.
            AudioControls(
                muted = muted,
                levelFlow = viewModel.micLevel,
                onToggleMute = ToggleMuteAction(viewModel),
                chatConfigured = kickConfigured || twitchConfigured || rumbleConfigured || youtubeConfigured,
                chatVisible = chatVisible,
                onToggleChat = { chatVisible = !chatVisible },
                muteEnabled = !privacyActive,
                uiVisible = uiVisible,
                onToggleUi = { uiVisible = !uiVisible },
                onLongPressUi = { writeShowOpacitySlider(showOpacitySlider, true) },
                onLongPressChat = { showChatQuickMenu.value = true },
            )
            // The stream buttons hide with the UI and during privacy, where the privacy bar has
            // its own end button. Both buttons only open a confirmation dialog.
            if (uiVisible && !privacyActive) {
                if (streaming) {
                    OutlinedButton(onClick = { confirmEnd = true }, content = Texts.endStream)
                } else {
                    Button(onClick = { confirmGoLive = true }, colors = ButtonDefaults.buttonColors(containerColor = Color.Red)) {
                        Text("Go Live · $profileName", color = Color.White)
                    }
                }
            }
        }

        if (captureCountdown.intValue > 0) {
            // The countdown digit is drawn above the overlay and controls, but under the privacy
            // bar and the modal layers.
            Text("${captureCountdown.intValue}", Modifier.align(Alignment.Center), color = Color.White, fontSize = 96.sp)
        }
        if (privacyActive) {
            // Resume clears privacy at once; ending the stream from privacy asks for confirmation
            // first.
            Row(Modifier.align(Alignment.BottomCenter).padding(24.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onClick = { viewModel.setPrivacy(false) }, content = Texts.resume)
                OutlinedButton(onClick = { confirmPrivacyEnd = true }, content = Texts.privacyEndStream)
            }
        }
        if (showOpacitySlider.value) {
            // The full-screen Box behind the card takes pointer input through
            // OpacitySliderDismissHandler, which holds the same state that the buttons below
            // clear.
            Box(Modifier.fillMaxSize().pointerInput(Unit, OpacitySliderDismissHandler(showOpacitySlider))) {
                Column(
                    Modifier.align(Alignment.Center).width(300.dp)
                        .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(12.dp)).padding(16.dp),
                ) {
                    // The percentage is rounded to the nearest whole number; 0.456 shows as 46%.
                    Text("Overlay opacity ${(overlayOpacity * 100).roundToInt()}%", color = Color.White)
                    // The lower bound comes from AppSettingsStore, and each drag writes straight
                    // to the view model, so the overlay changes live.
                    Slider(value = overlayOpacity, onValueChange = viewModel::setOverlayOpacity, valueRange = AppSettingsStore.OVERLAY_OPACITY_MIN..1f)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Lock screen closes the slider and sets locked, which adds the
                        // full-screen touch blocker drawn last in the Box.
                        OutlinedButton(
                            onClick = { writeShowOpacitySlider(showOpacitySlider, false); locked = true },
                            content = Texts.lockScreen,
                        )
                        OutlinedButton(onClick = { writeShowOpacitySlider(showOpacitySlider, false) }, content = Texts.opacityDone)
                    }
                }
            }
        }
        if (showChatQuickMenu.value) {
            Box(Modifier.fillMaxSize().pointerInput(Unit, ChatQuickMenuDismissHandler(showChatQuickMenu))) {
                // The card has its own pointer handler, TapSwallowHandler, which sees touches on
                // the card before the full-screen handler behind it.
                Row(
                    Modifier.align(Alignment.BottomEnd).padding(bottom = 120.dp, end = 16.dp)
                        .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(12.dp))
                        .pointerInput(Unit, TapSwallowHandler).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("Read chat aloud", color = Color.White)
                    // The switch writes the setting through the Kick view model, and the
                    // read-aloud effect picks up the change through ttsEnabled.
                    Switch(checked = ttsEnabled, onCheckedChange = kickViewModel::setChatTtsEnabled)
                }
            }
        }
        // Locked: every touch stops here but the one that unlocks.
        if (locked) {
            // This is the last child of the Box, so it sits above every other layer; only its Done
            // button clears locked.
            Box(Modifier.fillMaxSize().pointerInput(Unit, LockedTouchHandler)) {
                OutlinedButton(
                    onClick = { locked = false },
                    modifier = Modifier.align(Alignment.BottomCenter).padding(24.dp),
                    content = Texts.unlockDone,
                )
            }
        }
    }

    if (confirmGoLive) {
        // Confirming closes the dialog and then starts the stream. The text names the profile and
        // shows only the redacted form of the endpoint.
        AlertDialog(
            onDismissRequest = { confirmGoLive = false },
            confirmButton = {
                TextButton(
                    onClick = { confirmGoLive = false; StartStreamAction(viewModel)() },
                    content = Texts.goLiveConfirm,
                )
            },
            dismissButton = { TextButton(onClick = { confirmGoLive = false }, content = Texts.goLiveCancel) },
            title = Texts.goLiveTitle,
            text = { Text("\"$profileName\" goes out to ${streamSettings.redactedEndpoint}.") },
        )
    }
    if (confirmEnd) {
        // Besides ending and cancelling, the dismiss slot offers privacy, which hides the feed
        // instead of stopping the stream.
        AlertDialog(
            onDismissRequest = { confirmEnd = false },
            confirmButton = {
                TextButton(
                    onClick = { confirmEnd = false; StopStreamAction(viewModel)() },
                    content = Texts.endDialogConfirm,
                )
            },
            dismissButton = {
                Row {
                    TextButton(onClick = { confirmEnd = false }, content = Texts.endDialogCancel)
                    TextButton(onClick = { confirmEnd = false; viewModel.setPrivacy(true) }, content = Texts.endDialogPrivacy)
                }
            },
            title = Texts.endDialogTitle,
            text = Texts.endDialogText,
        )
    }
    if (confirmPrivacyEnd) {
        // From privacy, the stream is ended by calling stopStream directly rather than through
        // StopStreamAction.
        AlertDialog(
            onDismissRequest = { confirmPrivacyEnd = false },
            confirmButton = {
                TextButton(onClick = { confirmPrivacyEnd = false; viewModel.stopStream() }, content = Texts.privacyEndConfirm)
            },
            dismissButton = { TextButton(onClick = { confirmPrivacyEnd = false }, content = Texts.privacyEndCancel) },
            title = Texts.privacyEndTitle,
            text = Texts.privacyEndText,
        )
    }
    // A profile edited while live applies on a restart; the prompt stays away once declined for those settings.
    if (restartPending && restartDismissedFor != streamSettings && !privacyActive) {
        // Shown only while a restart is pending, the current settings differ from the ones last
        // dismissed, and privacy is off. Later and a tap outside both dismiss the prompt.
        AlertDialog(
            onDismissRequest = viewModel::dismissRestartPrompt,
            confirmButton = { TextButton(onClick = viewModel::restartStream, content = Texts.restartConfirm) },
            dismissButton = { TextButton(onClick = viewModel::dismissRestartPrompt, content = Texts.restartLater) },
            title = Texts.restartTitle,
            text = Texts.restartText,
        )
    }
}

/**
 * The compositor's view bound to [engine]: it hands the camera feeds' surfaces to [viewModel],
 * shows the layout, grade and orientation of the feeds, plays the view model's transitions,
 * lights the fill light and runs the engine's watchdog while resumed.
 */
@Composable
private fun CompositorPreview(
    viewModel: PreviewViewModel,
    engine: CompositorEngine,
    uiState: PreviewUiState,
    fillLight: Boolean,
    displayRotation: Int,
    previewView: MutableState<CompositorPreviewView?>,
    modifier: Modifier,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val borderStyle by viewModel.borderStyle.collectAsStateWithLifecycle()
    val lut by viewModel.lut.collectAsStateWithLifecycle()
    val lutIntensity by viewModel.lutIntensity.collectAsStateWithLifecycle()
    // The factory runs once for each view: it publishes the view to previewView and hands surface
    // readiness to the view model. update runs again whenever any state it reads changes, and
    // pushes the whole layout, grade and orientation each time.
    AndroidView(
        factory = { context ->
            CompositorPreviewView(context, engine).also { view ->
                previewView.value = view
                view.setOnSurfacesReady(viewModel::onSurfacesReady)
            }
        },
        modifier = modifier,
        update = { view ->
            view.setDualMode(uiState.mode == PreviewMode.DUAL)
            view.setMainFeed(uiState.mainSlot)
            view.setInsetCorner(uiState.insetCorner)
            view.setInsetShape(uiState.insetShape)
            view.setInsetMargins(uiState.insetMarginHpx, uiState.insetMarginVpx)
            view.setBorderStyle(borderStyle)
            view.setLut(lut)
            view.setLutIntensity(lutIntensity)
            uiState.configA?.let { view.setOrientation(0, feedRotation(it, displayRotation), it.mirror) }
            uiState.configB?.let { view.setOrientation(1, feedRotation(it, displayRotation), it.mirror) }
        },
    )
    LaunchedEffect(engine) {
        // previewView is read once when this effect starts. If it is still null then, no
        // transition commands are collected for this engine.
        previewView.value?.let { view -> viewModel.transitionCommands.collect(TransitionCommandCollector(view)) }
    }
    // Applied again whenever fillLight changes; FillLightCleanup runs before each change and when
    // the preview leaves composition.
    DisposableEffect(fillLight) {
        previewView.value?.setFillLight(fillLight)
        FillLightCleanup(previewView)
    }
    DisposableEffect(lifecycleOwner) {
        // The watchdog follows RESUME/PAUSE, a narrower window than the START/STOP that switches
        // the camera preview.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> previewView.value?.setWatchdogEnabled(true)
                Lifecycle.Event.ON_PAUSE -> previewView.value?.setWatchdogEnabled(false)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        CompositorObserverCleanup(lifecycleOwner, observer)
    }
}

/** Rotation that turns a feed upright on the display: its sensor orientation less the display's. */
private fun feedRotation(config: PreviewConfig, displayRotation: Int): Int =
    (config.sensorOrientation - displayRotation * 90 + 360) % 360

/**
 * The lens facing's name is capitalised and followed by the id; a BACK camera with id 0 reads
 * "Back 0".
 */
private fun cameraName(camera: CameraInfo): String =
    "${camera.lensFacing.name.lowercase().replaceFirstChar { it.uppercase() }} ${camera.id}"

/**
 * Falls back to "Camera" when the selected camera or pair is not found in the state.
 */
private fun cameraLabel(state: PreviewUiState): String = when (state.mode) {
    PreviewMode.SINGLE -> state.cameras.firstOrNull { it.id == state.selectedCameraId }?.let(::cameraName) ?: "Camera"
    PreviewMode.DUAL -> state.selectedPair?.let { "Dual ${it.cameraIdA} + ${it.cameraIdB}" } ?: "Camera"
}

/**
 * These helpers let handler classes outside the composable read and write the screen's state
 * objects, and every read takes the current value.
 */
internal fun readPreviewView(previewView: MutableState<CompositorPreviewView?>): CompositorPreviewView? = previewView.value

internal fun readCapturing(capturing: MutableState<Boolean>): Boolean = capturing.value

internal fun writeCapturing(capturing: MutableState<Boolean>, value: Boolean) {
    capturing.value = value
}

/**
 * The State is read at call time, so a handler built once sees the privacy flag as it is now.
 */
internal fun readPrivacyActive(privacyActive: State<Boolean>): Boolean = privacyActive.value

internal fun writeShowOpacitySlider(showOpacitySlider: MutableState<Boolean>, value: Boolean) {
    showOpacitySlider.value = value
}

internal fun writeDisplayRotation(displayRotation: MutableState<Int>, value: Int) {
    displayRotation.value = value
}

/** Shows [text], replacing the toast still on screen. */
internal fun showToast(context: Context, lastToast: MutableState<Toast?>, text: String) {
    // Cancelling the previous toast first means repeated captures replace the message instead of
    // queuing toasts one after another.
    lastToast.value?.cancel()
    lastToast.value = Toast.makeText(context, text, Toast.LENGTH_SHORT).also { it.show() }
}

/**
 * Walks baseContext through the ContextWrapper layers until it reaches an Activity; a context that
 * is not a wrapper ends the walk with null.
 */
internal fun findActivity(context: Context): Activity? {
    var current: Context? = context
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/** Tells the chat and status view models whether the screen is resumed, and remembers it. */
internal fun setResumed(
    kickViewModel: KickChatViewModel,
    twitchViewModel: TwitchChatViewModel,
    rumbleViewModel: RumbleStatusViewModel,
    youtubeViewModel: YouTubeChatViewModel,
    youtubeStatusViewModel: YouTubeStatusViewModel,
    screenResumed: MutableState<Boolean>,
    resumed: Boolean,
) {
    // Written before the view models are told, because this flag also gates rememberChatTts in the
    // screen.
    screenResumed.value = resumed
    kickViewModel.setResumed(resumed)
    twitchViewModel.setResumed(resumed)
    rumbleViewModel.setResumed(resumed)
    youtubeViewModel.setResumed(resumed)
    youtubeStatusViewModel.setResumed(resumed)
}
