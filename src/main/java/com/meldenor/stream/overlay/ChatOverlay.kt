package com.meldenor.stream.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.isUnspecified
import androidx.compose.ui.unit.sp

import coil3.compose.SubcomposeAsyncImage

import com.meldenor.stream.core.chat.ChatMessage
import com.meldenor.stream.core.chat.ChatPlatform
import com.meldenor.stream.core.chat.ChatSegment
import com.meldenor.stream.core.chat.ChatStatus
import com.meldenor.stream.core.chat.emoteUrl
import com.meldenor.stream.core.platformlogos.platformLabel
import com.meldenor.stream.core.platformlogos.platformLogoRes

/**
 * Chat panel: a translucent rounded column listing the merged [messages] (platform badge, colored
 * sender and text, with emote segments optionally drawn inline as images) and a status line while
 * connecting, reconnecting or when the channel is not found. Renders nothing when chat is
 * [ChatStatus.Disabled].
 *
 * [textScale] scales the body and label text styles. [emoteImages] draws emotes as inline images
 * unless [hideEmotes] is on, which drops emote text and images entirely. The list is capped at
 * [maxListHeight] and follows the newest message.
 */
@Composable
fun ChatOverlay(
    messages: List<ChatMessage>,
    status: ChatStatus,
    modifier: Modifier = Modifier,
    textScale: Float = 1f,
    emoteImages: Boolean = false,
    hideEmotes: Boolean = false,
    maxListHeight: Dp = 208.dp,
) {
    // -- Render modes:
    //    (a) chat disabled          -> render nothing (no panel, no background),
    //    (b) no messages yet        -> status text or a waiting prompt,
    //    (c) messages present       -> optional status line above an auto-scrolling message list.
    if (status is ChatStatus.Disabled) return

    // Reconnecting carries an attempt number. Every other status, including a connected one, shows
    // no status line.
    val statusText = when (status) {
        ChatStatus.Connecting -> "Connecting to chat…"
        is ChatStatus.Reconnecting -> "Reconnecting to chat… #${status.attempt}"
        ChatStatus.NotFound -> "Chat channel not found"
        else -> null
    }

    // At scale 1 the theme styles are returned unchanged.
    val bodyStyle = MaterialTheme.typography.bodySmall.scaled(textScale) // message text + inline-emote fallback
    val metaStyle = MaterialTheme.typography.labelSmall.scaled(textScale) // divider rows

    Column(
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.4f), RoundedCornerShape(12.dp))
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // The status line sits above the list only when messages exist. Otherwise it replaces the
        // waiting prompt.
        if (messages.isNotEmpty()) {
            statusText?.let {
                Text(
                    text = it,
                    color = Color(0xFFFFC107),
                    style = bodyStyle,
                )
            }
            // This state lives only inside the non-empty branch. If messages becomes empty, the
            // scroll position is forgotten and starts again at the top.
            val listState = rememberLazyListState()
            // Scroll to the newest message whenever the latest non-divider id, the head id or the
            // message count changes. Dividers are skipped so they alone don't change the key.
            val latestKey = messages.lastOrNull { !it.isDivider }?.id
            val headKey = messages.firstOrNull()?.id
            // The effect restarts when any key changes, which cancels a scroll still in progress.
            // headKey catches a list trimmed at the head while its size stays the same.
            LaunchedEffect(latestKey, headKey, messages.size) {
                // With an empty list, lastIndex would be -1, so the scroll is skipped.
                if (messages.isNotEmpty()) listState.scrollToItem(messages.lastIndex)
            }
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = maxListHeight),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // LazyColumn rejects duplicate keys. Including isDivider keeps a divider distinct
                // from a message with the same platform and id.
                items(
                    count = messages.size,
                    // platform-qualified id so Twitch "123" never collides with YouTube "123".
                    key = { index -> "${messages[index].isDivider}:${messages[index].platform}:${messages[index].id}" },
                ) { index ->
                    ChatLine(
                        messages[index],
                        bodyStyle,
                        metaStyle,
                        emoteImages,
                        hideEmotes,
                    )
                }
            }
        } else {
            // Nothing has arrived yet: show the status or a waiting prompt.
            Text(
                text = statusText ?: "Waiting for chat…",
                color = Color.White,
                style = bodyStyle,
            )
        }
    }
}

/**
 * Height (em) of an inline emote slot. The slot width varies with the image's aspect ratio.
 */
private const val EMOTE_HEIGHT_EM = 1.5f

/** Upper bound (em) so a very wide artwork (long banner-style emote) can't dominate the message line. */
private const val EMOTE_MAX_WIDTH_EM = 4.5f

/**
 * Lower bound (em), equal to [EMOTE_HEIGHT_EM], so an emote slot is never narrower than it is tall.
 */
private const val EMOTE_MIN_WIDTH_EM = EMOTE_HEIGHT_EM

/** Size (em) of the platform badge drawn at the start of each chat row. */
private const val PLATFORM_BADGE_EM = 1.1f

/**
 * One list row. Chat rows show the platform badge, an optional timestamp and the colored sender,
 * followed by the message; with emote images on, each `ChatSegment.Emote` is a `Placeholder`
 * resolved through the Text's inlineContent map. Event rows are a single styled Text; divider rows
 * are a dim caption.
 */
@Composable
internal fun ChatLine(
    message: ChatMessage,
    bodyStyle: TextStyle,
    metaStyle: TextStyle,
    emoteImages: Boolean,
    hideEmotes: Boolean,
) {
    // Dividers return before any remember call, so no per-message state is created for them.
    if (message.isDivider) {
        // Channel divider: a dim caption separating runs of messages.
        Text(
            text = "─── ${message.content} ───",
            color = Color.White.copy(alpha = 0.6f),
            style = metaStyle,
        )
        return
    }

    // Event rows ignore segments and emotes entirely. They wrap to at most two lines, where chat
    // rows allow four.
    val event = message.event
    if (event != null) {
        // Event line: optional dim timestamp, then the emoji and the event text in the
        // event's color.
        val eventStr = androidx.compose.ui.text.buildAnnotatedString {
            message.time?.let { time ->
                withStyle(androidx.compose.ui.text.SpanStyle(color = Color.White.copy(alpha = 0.45f))) {
                    append("$time ")
                }
            }
            withStyle(androidx.compose.ui.text.SpanStyle(color = Color.White)) {
                append("${event.emoji} ")
            }
            withStyle(
                androidx.compose.ui.text.SpanStyle(
                    color = Color(event.argb),
                    fontWeight = FontWeight.SemiBold,
                ),
            ) {
                append(message.content)
            }
        }
        Text(
            text = eventStr,
            style = bodyStyle,
            maxLines = 2,
        )
        return
    }

    // Keyed on colorHex, so parsing reruns only when the sender's color string changes.
    val nameColor = remember(message.colorHex) {
        parseColor(message.colorHex)
            ?: Color(0xFF8AB4F8) // fallback when the platform sent no usable color
    }

    // Inline image content only when emotes are enabled and not hidden.
    val inlineEmotes = if (emoteImages && !hideEmotes) {
        // Only emote segments need inline content. Text segments are appended directly.
        message.segments.filterIsInstance<ChatSegment.Emote>()
    } else {
        emptyList()
    }

    // Measured emote aspect ratios, keyed by emote id, kept per message.
    val emoteRatios = remember(message.id) { mutableStateMapOf<String, Float>() }
    // The map is rebuilt on every recomposition. Repeated emotes with the same id share one key,
    // and later puts replace earlier ones with equivalent content.
    val inlineContent = buildMap {
        // Platform badge shown at the start of every row.
        put(platformBadgeInlineKey(message.platform), platformBadgeInlineContent(message.platform))
        for (emote in inlineEmotes) {
            put(
                inlineKey(emote),
                emoteInlineContent(
                    emote,
                    message.platform,
                    bodyStyle,
                    emoteRatios[emote.id],
                    { ratio -> emoteRatios[emote.id] = ratio },
                ),
            )
        }
    }

    val text = androidx.compose.ui.text.buildAnnotatedString {
        appendChatPrefix(this, message, nameColor)
        when {
            // This branch is checked first, so hideEmotes overrides emoteImages. inlineEmotes is
            // already empty in that case.
            hideEmotes -> {
                // Text segments only (emote-derived text dropped), whitespace collapsed, in white.
                withStyle(androidx.compose.ui.text.SpanStyle(color = Color.White)) {
                    append(
                        message.segments.filterIsInstance<ChatSegment.Text>()
                            .filter { !it.fromEmote }
                            .joinToString("") { it.text }
                            .replace(HIDE_EMOTES_WS, " ").trim(),
                    )
                }
            }
            // With no inline images, the whole content string is drawn as plain white text.
            inlineEmotes.isEmpty() -> {
                withStyle(androidx.compose.ui.text.SpanStyle(color = Color.White)) {
                    append(message.content)
                }
            }
            else -> {
                // In-row: text segments render inline, emote segments become Placeholders.
                for (segment in message.segments) {
                    // The emote name becomes the placeholder's alternate text. It arrives as
                    // fallbackText in emoteInlineContent.
                    when (segment) {
                        is ChatSegment.Text -> withStyle(
                            androidx.compose.ui.text.SpanStyle(color = Color.White),
                        ) { append(segment.text) }
                        is ChatSegment.Emote -> appendInlineContent(inlineKey(segment), segment.name)
                    }
                }
            }
        }
    }
    Text(
        text = text,
        style = bodyStyle,
        maxLines = 4,
        inlineContent = inlineContent,
    )
}

/**
 * Appends the chat row's prefix: platform badge, optional dim timestamp and the sender in
 * [nameColor].
 */
private fun appendChatPrefix(builder: androidx.compose.ui.text.AnnotatedString.Builder, msg: ChatMessage, nameColor: Color) {
    // This key must match the one put into inlineContent. The badge string is the alternate text
    // carried by the placeholder.
    builder.appendInlineContent(platformBadgeInlineKey(msg.platform), msg.platform.badge)
    builder.append(" ")
    msg.time?.let { time ->
        builder.withStyle(androidx.compose.ui.text.SpanStyle(color = Color.White.copy(alpha = 0.45f))) {
            append("$time ")
        }
    }
    builder.withStyle(
        androidx.compose.ui.text.SpanStyle(color = nameColor, fontWeight = FontWeight.SemiBold),
    ) { append(msg.sender) }
    // Two spaces separate the sender from the message body.
    builder.append("  ")
}

/** Platform badge inline-content helpers. Inline key prefix differs from emotes so they
 * cannot collide with any emote-id-derived key. */
private fun platformBadgeInlineKey(platform: ChatPlatform): String = "platform:$platform"

/**
 * The badge is a 1.1em square, vertically centred on the text line.
 */
private fun platformBadgeInlineContent(platform: ChatPlatform): InlineTextContent = InlineTextContent(
    Placeholder(
        width = PLATFORM_BADGE_EM.em,
        height = PLATFORM_BADGE_EM.em,
        placeholderVerticalAlign = PlaceholderVerticalAlign.Center,
    ),
) { _ ->
    Image(
        painter = painterResource(platformLogoRes(platform)),
        contentDescription = platformLabel(platform),
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Fit,
    )
}

/** Parses a color string such as `#RRGGBB`, returning `null` for missing/blank/malformed input. */
private fun parseColor(hex: String?): Color? {
    if (hex.isNullOrBlank()) return null
    // android.graphics.Color.parseColor throws IllegalArgumentException on unrecognised input.
    // runCatching turns that into null, so the fallback color applies.
    return runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrNull()
}

/** Stable, unique inline-content key per emote id so two emotes never collide in the map. */
private fun inlineKey(emote: ChatSegment.Emote): String = "emote:${emote.id}"

/** Height is fixed ([EMOTE_HEIGHT_EM]); width is derived from the image aspect ratio, or minimal when unknown. */
private fun emoteWidthEm(aspect: Float?): Float = if (aspect != null) {
    (aspect * EMOTE_HEIGHT_EM).coerceIn(EMOTE_MIN_WIDTH_EM, EMOTE_MAX_WIDTH_EM)
} else {
    // Until the image loads, the slot is a 1.5em square. It widens once onSuccess reports a ratio.
    EMOTE_MIN_WIDTH_EM
}

/**
 * Builds the [InlineTextContent] slot for one emote. [aspect] is the measured image aspect ratio
 * (w/h), or `null` until the image has loaded, in which case the slot uses the minimum width.
 * The image is painted with [ContentScale.Fit] inside the slot.
 */
private fun emoteInlineContent(
    emote: ChatSegment.Emote,
    platform: ChatPlatform,
    bodyStyle: TextStyle,
    aspect: Float?,
    onAspect: (Float) -> Unit,
): InlineTextContent = InlineTextContent(
    Placeholder(
        width = emoteWidthEm(aspect).em,
        height = EMOTE_HEIGHT_EM.em,
        placeholderVerticalAlign = PlaceholderVerticalAlign.Center,
    ),
) { fallbackText ->
    // The emote name serves as the image's content description and as the loading/error text.
    val url = emoteUrl(emote.id, platform)
    // The loading and error slots both show the emote name. A failed load keeps the minimum-width
    // slot because onAspect is never called.
    SubcomposeAsyncImage(
        model = url,
        contentDescription = fallbackText,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Fit,
        loading = { EmoteTextFallback(fallbackText, bodyStyle) },
        error = { EmoteTextFallback(fallbackText, bodyStyle) },
        // Report the loaded image's intrinsic aspect ratio so the slot can resize to it.
        onSuccess = { state ->
            val size = state.painter.intrinsicSize
            if (size.isSpecified && size.width > 0f && size.height > 0f) {
                // Only a specified, positive size is reported, so a zero height can never divide
                // to an infinite or NaN ratio. Writing the ratio into the remembered state map
                // recomposes the row, and the slot is rebuilt at the new width.
                onAspect(size.width / size.height)
            }
        },
    )
}

/** Caption fallback for while-loading / failed emotes (the emote name as text). */
@Composable
private fun EmoteTextFallback(text: String, bodyStyle: TextStyle) {
    // The text is kept to one unwrapped, ellipsised line so a long name stays inside the fixed
    // emote slot.
    Text(text = text, color = Color.White, style = bodyStyle, softWrap = false, maxLines = 1, overflow = TextOverflow.Ellipsis)
}

/** Scales a text style's size/line-height by [factor], keeping everything else. */
private fun TextStyle.scaled(factor: Float): TextStyle =
    if (factor == 1f) this else copy(
        fontSize = fontSize.scaleSp(factor),
        lineHeight = lineHeight.scaleSp(factor),
    )

/**
 * An unspecified unit stays unspecified so the theme's default still applies. For example, 12.sp
 * scaled by 1.5 gives 18.sp.
 */
private fun TextUnit.scaleSp(factor: Float): TextUnit =
    if (this.isUnspecified) this else (this.value * factor).sp

/** Whitespace runs collapsed to a single space when emotes are hidden. */
private val HIDE_EMOTES_WS = Regex("\\s+")
