package com.meldenor.stream.core.chat

import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

private val SPACE_UTC_FORMAT: DateTimeFormatter =
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US)

/**
 * Parses a channel start time:
 * - Numeric ≥ 10¹¹ → epoch milliseconds.
 * - Smaller digit-only values are treated as epoch seconds.
 * - Otherwise try ISO-8601 offset datetimes / instants / local datetimes (as UTC), including a
 *   `yyyy-MM-dd HH:mm:ss` UTC fallback.
 */
fun parseChannelStartMs(raw: String?): Long? {
    val trimmed = raw?.trim().takeIf { !it.isNullOrEmpty() } ?: return null
    val digits = trimmed.toLongOrNull()
    if (digits != null) {
        return if (digits < 100_000_000_000L) {
            digits * 1000L
        } else {
            digits
        }
    }
    return runCatching { OffsetDateTime.parse(trimmed).toInstant().toEpochMilli() }.getOrElse {
        runCatching { Instant.parse(trimmed).toEpochMilli() }.getOrElse {
            runCatching { LocalDateTime.parse(trimmed).toInstant(ZoneOffset.UTC).toEpochMilli() }.getOrElse {
                runCatching { LocalDateTime.parse(trimmed, SPACE_UTC_FORMAT).toInstant(ZoneOffset.UTC).toEpochMilli() }.getOrElse {
                    null
                }
            }
        }
    }
}
