package com.meldenor.stream.overlay

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.FloatState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.meldenor.stream.R
import com.meldenor.stream.core.streaming.MicLevel
import com.meldenor.stream.core.streaming.dbfsToBar
import com.meldenor.stream.core.streaming.linearToBar
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlin.math.roundToInt

private val METER_GREEN = Color(0xFF4CAF50)
private val METER_YELLOW = Color(0xFFFFC107)
private val METER_RED = Color(0xFFF44336)

private const val METER_YELLOW_DBFS = -12f
private const val METER_RED_DBFS = -4f

/** Meter bar position (0..1) where each colour zone begins. */
private val METER_YELLOW_AT = dbfsToBar(METER_YELLOW_DBFS)
/**
 * Zone boundaries come from the same dBFS-to-bar mapping as the fill, so the colour changes stay
 * at -12 and -4 dBFS whatever that mapping is.
 */
private val METER_RED_AT = dbfsToBar(METER_RED_DBFS)

/** Attack rate of the held peak, in bar-fractions per second. ~0.55 s mic→full. */
private const val METER_ATTACK_PER_SEC = 1.8f

/** Decay rate of the held peak, in bar-fractions per second (~0.75 s over the full range). */
private const val METER_RELEASE_PER_SEC = 1.3f

/** How long the held peak stays frozen after a new max before it starts to fall. */
private const val METER_HOLD_NANOS = 120_000_000L

/** Default hold for [rememberBarPeakHold]. */
private const val METER_MARKER_HOLD_NANOS = 1_500_000_000L

/** How long the peak readout and its marker hold a new max before falling. */
private const val METER_READOUT_HOLD_NANOS = 2_500_000_000L

/** Peak marker release rate (bar-fraction/sec) — ~2 s over the full range, slow so readable. */
private const val METER_MARKER_RELEASE_PER_SEC = 0.5f

/** Meter dBFS label for a 0..1 meter bar position (0 dBFS at the top, -40 at the bottom). */
fun barToDbfsLabel(bar: Float): String {
    if (bar <= 0f) return "—"
    // Linear over 40 dB: a bar of 0.7 gives (0.3 * -40) = -12, so "-12". A bar of 1 gives "0".
    val dbfs = ((1f - bar.coerceIn(0f, 1f)) * -40f).roundToInt()
    // The bottom of the scale reads the same as silence. A bar of 0.01 gives -39.6, which rounds
    // to -40 and shows "—".
    return if (dbfs <= -40) "—" else "$dbfs"
}

/**
 * The stream-control cluster: a dB level meter with the mute button to its
 * right, a chat show/hide button when chat is configured, and the "UI" toggle.
 */
@Composable
fun AudioControls(
    muted: Boolean,
    levelFlow: StateFlow<MicLevel>,
    onToggleMute: () -> Unit,
    /** Whether a chat URL is configured; when false no chat button is shown at all. */
    chatConfigured: Boolean,
    /** Whether the chat panel is currently shown; picks the chat button's label and colour. */
    chatVisible: Boolean,
    onToggleChat: () -> Unit,
    modifier: Modifier = Modifier,
    meterHeight: Dp = 140.dp,
    /** False = mute is inert and renders grey. */
    muteEnabled: Boolean = true,
    /** Whether the overlay chrome is visible; hides mute/chat/meter when off. */
    uiVisible: Boolean = true,
    onToggleUi: () -> Unit = {},
    /** Long-press on the UI button. */
    onLongPressUi: () -> Unit = {},
    /** Long-press on the chat button. Only wired when chatConfigured. */
    onLongPressChat: () -> Unit = {},
) {
    // Read here, so every level change recomposes this row. Collection stops while the lifecycle
    // is below STARTED.
    val levelState = levelFlow.collectAsStateWithLifecycle()
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Mute cluster hides when the UI is hidden. The UI button is OUTSIDE it and
        // stays visible, so hidden UI is always recoverable.
        if (uiVisible) {
            VerticalLevelMeter(
                level = levelState.value,
                muted = muted,
                modifier = Modifier
                    .width(20.dp)
                    .height(meterHeight),
            )
            OperatorIconPill(
                icon = ImageVector.vectorResource(if (muted) R.drawable.ic_mic_off else R.drawable.ic_mic),
                contentDescription = if (muted) "Unmute microphone" else "Mute microphone",
                label = "Mic",
                onClick = { if (muteEnabled) onToggleMute() },
                // Red = an active mute; grey = inert (distinct from red) when mute
                // is disabled; default white otherwise.
                color = when {
                    // Checked before muted, so a disabled mute shows grey even while the mic is
                    // muted.
                    !muteEnabled -> Color.Gray
                    muted -> METER_RED
                    else -> Color.White
                },
            )
            // Chat button only when a URL is configured: grey while hidden, and
            // not rendered at all when there is nothing to show a panel for.
            if (chatConfigured) {
                OperatorIconPill(
                    icon = ImageVector.vectorResource(R.drawable.ic_chat),
                    contentDescription = if (chatVisible) "Hide chat" else "Show chat",
                    label = "Chat",
                    onClick = onToggleChat,
                    color = if (chatVisible) Color.White else Color.Gray,
                    onLongClick = onLongPressChat,
                )
            }
        }
        // UI toggle: border and text are white while UI is shown and grey when hidden.
        val uiColor = if (uiVisible) Color.White else Color.Gray
        // Remembered so press and ripple state survive recomposition.
        val uiInteraction = remember { MutableInteractionSource() }
        val uiRipple = ripple()
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .border(BorderStroke(2.dp, uiColor), RoundedCornerShape(12.dp))
                .combinedClickable(
                    interactionSource = uiInteraction,
                    indication = uiRipple,
                    role = Role.Button,
                    onClick = onToggleUi,
                    onLongClick = onLongPressUi,
                )
                .padding(horizontal = 20.dp, vertical = 10.dp),
        ) {
            Text(text = "UI", color = uiColor)
        }
    }
}

/**
 * An outlined, rounded pill button: an icon with its [label] beside it, both
 * in the border stroke colour. Tap = [onClick]. When [onLongClick] is provided the pill is
 * combined-clickable: tap runs [onClick], long-press shows a feedback ripple
 * and runs [onLongClick].
 */
@Composable
private fun OperatorIconPill(
    icon: ImageVector,
    contentDescription: String,
    label: String,
    onClick: () -> Unit,
    color: Color = Color.White,
    onLongClick: (() -> Unit)? = null,
) {
    if (onLongClick == null) {
        OutlinedButton(
            onClick = onClick,
            shape = RoundedCornerShape(12.dp),
            border = BorderStroke(2.dp, color),
        ) {
            Icon(imageVector = icon, contentDescription = contentDescription, tint = color)
            Text(text = label, color = color, modifier = Modifier.padding(start = 4.dp))
        }
    } else {
        // Long-press variant: same outline as the button, built from a Box with
        // combinedClickable + ripple.
        val interaction = remember { MutableInteractionSource() }
        // Created here so the ripple follows the current theme's ripple settings.
        val indication = ripple()
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .border(BorderStroke(2.dp, color), RoundedCornerShape(12.dp))
                .combinedClickable(
                    interactionSource = interaction,
                    indication = indication,
                    role = Role.Button,
                    onClick = onClick,
                    onLongClick = onLongClick,
                )
                .defaultMinSize(minWidth = 58.dp, minHeight = 40.dp)
                .padding(horizontal = 24.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(imageVector = icon, contentDescription = contentDescription, tint = color)
                Text(text = label, color = color, modifier = Modifier.padding(start = 4.dp))
            }
        }
    }
}

/**
 * A thin vertical dB level meter: solid green/yellow/red segments, a peak
 * marker line, and the held peak dB value drawn as black text at the bottom
 * of the bar.
 *
 * Only ONE (peak) value is sampled from the engine. [rememberPeakHeldLevel]
 * smooths the fill (rate-limited attack, a ~120 ms hold after each new peak,
 * then a steady release); [rememberBarPeakHold] holds the marker and readout.
 */
@Composable
private fun VerticalLevelMeter(
    level: MicLevel,
    muted: Boolean,
    modifier: Modifier,
) {
    val barPeak = linearToBar(level.peak)
    val fillHeld = rememberPeakHeldLevel(barPeak)
    // The dB readout and the marker share one slow peak hold of the fill.
    val readoutBar = rememberBarPeakHold(fillHeld, holdNanos = METER_READOUT_HOLD_NANOS)
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(6.dp))
            .background(Color.Black.copy(alpha = 0.4f))
            .drawBehind {
                val frac = fillHeld.floatValue.coerceIn(0f, 1f)
                if (frac > 0f) {
                    // A muted mic renders the fill solid grey at reduced alpha.
                    val alpha = if (muted) 0.5f else 1f
                    // Segments stack bottom-up and each covers only from..min(frac, to), so they
                    // never overlap. With frac below METER_YELLOW_AT, only the green one draws.
                    drawMeterSegment(frac, this, muted, alpha, 0f, METER_YELLOW_AT, METER_GREEN)
                    drawMeterSegment(frac, this, muted, alpha, METER_YELLOW_AT, METER_RED_AT, METER_YELLOW)
                    drawMeterSegment(frac, this, muted, alpha, METER_RED_AT, 1f, METER_RED)
                }
                // Peak marker: a thin line at the held peak, coloured by the zone
                // it sits in (grey when muted).
                val marker = readoutBar.floatValue.coerceIn(0f, 1f)
                // At zero the marker is not drawn, matching the "—" readout.
                if (marker > 0f) {
                    val markerColor = if (muted) {
                        Color.Gray
                    } else if (marker >= METER_RED_AT) {
                        METER_RED
                    } else if (marker >= METER_YELLOW_AT) {
                        METER_YELLOW
                    } else {
                        METER_GREEN
                    }
                    val thickness = 2.dp.toPx()
                    // Clamped so a full-scale marker (y = 0) and a near-zero marker both keep the
                    // whole 2 dp line inside the bar.
                    val markerY = (size.height * (1f - marker))
                        .coerceIn(0f, size.height - thickness)
                    drawRect(
                        color = markerColor.copy(alpha = if (muted) 0.5f else 0.9f),
                        topLeft = Offset(0f, markerY),
                        size = Size(size.width, thickness),
                    )
                }
            },
    ) {
        // The peak reading: lingers ~2.5 s after each new max, showing "—" when
        // it decays to silence. derivedStateOf only recomposes when the label
        // text changes.
        val readoutLabel = remember { derivedStateOf { barToDbfsLabel(readoutBar.floatValue) } }
        // The readout is hidden while muted; the marker still draws, in grey.
        if (!muted) {
            Text(
                text = readoutLabel.value,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 1.dp),
                color = Color.Black,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
    }
}

/**
 * Draws the solid segment covering [from] until [fraction] (capped at [to]) in
 * [color]; muted tints it grey instead of colouring it.
 */
private fun drawMeterSegment(
    fraction: Float,
    drawScope: DrawScope,
    muted: Boolean,
    alpha: Float,
    from: Float,
    to: Float,
    color: Color,
) {
    // With fraction 0.9, from 0.6 and to 0.8, capped is 0.8 and the rect spans from 0.2h down to
    // 0.4h, a height of 0.2h.
    val capped = fraction.coerceAtMost(to)
    // A fill at or below this segment's start draws nothing for it.
    if (capped > from) {
        val c = if (muted) Color.Gray else color
        val top = drawScope.size.height * (1f - capped)
        val height = drawScope.size.height * (capped - from)
        drawScope.drawRect(
            color = c.copy(alpha = alpha),
            topLeft = Offset(0f, top),
            size = Size(drawScope.size.width, height),
        )
    }
}

/**
 * Provides a redraw-rate, rate-limited attack / steady-decay version of [target].
 *
 * The value rises at [METER_ATTACK_PER_SEC] when a higher peak arrives and decays at
 * [METER_RELEASE_PER_SEC] between peaks. After each new peak it holds for
 * [METER_HOLD_NANOS] before decaying.
 */
@Composable
private fun rememberPeakHeldLevel(target: Float): FloatState {
    // Lets the effect, started once and never restarted, read the latest target each frame without
    // being relaunched on every new level.
    val targetState = rememberUpdatedState(target)
    // Seeded from the first target only; later targets reach the loop through targetState, not
    // through remember.
    val heldValue = remember { mutableFloatStateOf(target) }
    LaunchedEffect(Unit) {
        var lastFrame = 0L
        var holdUntil = 0L
        while (true) {
            // Idle at silence: stop the frame loop until the target moves again.
            if (heldValue.floatValue == 0f && targetState.value == 0f) {
                // Cleared before suspending so the next frame sees lastFrame == 0L and takes a
                // zero-length step.
                lastFrame = 0L
                snapshotFlow { targetState.value }.first { it != 0f }
            }
            withFrameNanos { frameTime ->
                val dt = if (lastFrame == 0L) 0f else (frameTime - lastFrame) / 1e9f
                lastFrame = frameTime
                val t = targetState.value
                // The hold is re-armed on every rising frame, so the 120 ms freeze counts from the
                // frame the fill caught up with the target. At 60 fps, dt ≈ 0.0167 s gives a rise
                // of about 0.03 bar per frame, capped at the target.
                heldValue.floatValue = if (t > heldValue.floatValue) {
                    // New-peak moment: arm the hold window, rise at the attack rate.
                    holdUntil = frameTime + METER_HOLD_NANOS
                    (heldValue.floatValue + dt * METER_ATTACK_PER_SEC).coerceAtMost(t)
                } else if (frameTime < holdUntil) {
                    heldValue.floatValue // inside the window: freeze
                } else {
                    (heldValue.floatValue - dt * METER_RELEASE_PER_SEC).coerceAtLeast(t)
                }
            }
        }
    }
    return heldValue
}

/**
 * Peak ("thermometer") hold of a bar-fraction [source]: ratchets up to the
 * max seen, holds it for [holdNanos], then releases slowly down towards
 * [source]. Used by the peak readout and its marker.
 */
@Composable
private fun rememberBarPeakHold(source: FloatState, holdNanos: Long = METER_MARKER_HOLD_NANOS): FloatState {
    // Seeded once from the source's current value; after that only the frame loop writes it.
    val held = remember { mutableFloatStateOf(source.floatValue) }
    // Keyed on holdNanos so a changed hold restarts the effect and picks up the
    // new value; other recompositions don't restart it.
    LaunchedEffect(holdNanos) {
        var lastFrame = 0L
        var holdUntil = 0L
        while (true) {
            // Idle at silence: stop the frame loop until the source moves again.
            if (held.floatValue == 0f && source.floatValue == 0f) {
                lastFrame = 0L
                // Suspends with no frame callbacks until the source becomes non-zero. The check
                // above runs again after each frame.
                snapshotFlow { source.floatValue }.first { it != 0f }
            }
            withFrameNanos { frameTime ->
                val dt = if (lastFrame == 0L) 0f else (frameTime - lastFrame) / 1e9f
                lastFrame = frameTime
                val s = source.floatValue
                // Equality also re-arms the hold, so a source that sits steady at the held value
                // keeps the marker frozen indefinitely. Release starts only once the source falls
                // below it.
                held.floatValue = if (s >= held.floatValue) {
                    holdUntil = frameTime + holdNanos
                    s // ratchet up to the new max immediately
                } else if (frameTime < holdUntil) {
                    held.floatValue // inside the hold window: freeze
                } else {
                    (held.floatValue - dt * METER_MARKER_RELEASE_PER_SEC).coerceAtLeast(s)
                }
            }
        }
    }
    return held
}
