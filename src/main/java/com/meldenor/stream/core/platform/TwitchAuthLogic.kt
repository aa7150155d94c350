package com.meldenor.stream.core.platform

import com.meldenor.stream.core.chat.ChannelStatus
import com.meldenor.stream.core.chat.parseChannelStartMs
import org.json.JSONObject

/** Default Twitch device-flow poll cadence / code lifetime (seconds). */
private const val DEFAULT_POLL_INTERVAL_SEC = 5
private const val DEFAULT_DEVICE_EXPIRES_SEC = 1800

/** Refresh a token when it's within this fraction of its total lifetime of expiry. */
private const val REFRESH_LEAD_FRACTION = 0.10

/** Floor on the refresh lead so very short-lived tokens still refresh well before expiry. */
private const val MIN_REFRESH_LEAD_MS = 60_000L

/** Fallback lead when the token's total lifetime is unknown (leaves a safe margin). */
private const val DEFAULT_REFRESH_LEAD_MS = 300_000L

/** Twitch client id used for the device flow and Helix requests. */
const val TWITCH_CLIENT_ID = "YOUR_TWITCH_CLIENT_ID"

/**
 * Is an access token due to refresh? [expiryMs] is the absolute expiry epoch-ms.
 *
 * When [issuedAtMs] is known, the token refreshes **10% of its lifetime** before expiry (at least
 * one minute ahead) — a 24h token renews ~2.4h ahead, a 2h token ~12min ahead. When the lifetime is
 * unknown ([issuedAtMs] == 0) it falls back to a 5-minute lead. Either way an already-expired token
 * is always due immediately.
 */
fun shouldRefresh(expiryMs: Long, nowMs: Long, issuedAtMs: Long = 0L): Boolean {
    // An expired token is due before any lead math runs, so a bad issue time cannot delay the
    // refresh.
    if (nowMs >= expiryMs) return true
    // For example, a 3,600s lifetime gives a 360,000ms lead. A 300s lifetime gives 30,000ms, which
    // is raised to the 60,000ms floor.
    val lead = if (issuedAtMs > 0L)
        (REFRESH_LEAD_FRACTION * (expiryMs - issuedAtMs)).toLong().coerceAtLeast(MIN_REFRESH_LEAD_MS)
    else
        DEFAULT_REFRESH_LEAD_MS
    // Refresh is due from expiryMs - lead onward. A token issued at 0 and expiring at 3,600,000 is
    // due from 3,240,000.
    return nowMs >= expiryMs - lead
}

/**
 * Parse the device authorization response. Returns null on a malformed body.
 * `verification_uri_complete` is preferred over `verification_uri` since it pre-fills the code.
 */
fun parseDeviceCodeResponse(body: String): DeviceCodeResponse? = try {
    val o = JSONObject(body)
    val deviceCode = o.optString("device_code")
    val userCode = o.optString("user_code")
    // A missing key gives "" from optString, so a blank complete URI falls back to the plain one.
    val verificationUri = o.optString("verification_uri_complete").ifBlank {
        o.optString("verification_uri")
    }
    // All three fields are required to show the user a code and to poll. If any one is missing,
    // the body counts as malformed.
    if (deviceCode.isBlank() || userCode.isBlank() || verificationUri.isBlank()) null
    else DeviceCodeResponse(
        deviceCode = deviceCode,
        userCode = userCode,
        verificationUri = verificationUri,
        intervalSec = o.optInt("interval", DEFAULT_POLL_INTERVAL_SEC).coerceAtLeast(1),
        expiresInSec = o.optInt("expires_in", DEFAULT_DEVICE_EXPIRES_SEC).coerceAtLeast(1),
    )
} catch (_: Throwable) { null }

/**
 * Parse a token exchange / refresh response and map it to a [TokenGrantResult].
 *
 * While polling, Twitch reports "not done yet" as an HTTP error whose JSON carries an
 * `authorization_pending` / `slow_down` message — mapped to the non-terminal
 * [TokenGrantResult.AuthorizationPending] / [TokenGrantResult.SlowDown] so the caller keeps
 * polling (an HTTP 429 also counts as slow-down). Any other failure, or a successful-but-incomplete
 * body, is a [TokenGrantResult.Failure] (retryable for 5xx).
 */
fun parseTokenResponse(
    httpSuccessful: Boolean,
    httpCode: Int,
    body: String,
    nowMs: Long,
): TokenGrantResult {
    // A non-JSON body, such as an HTML error page, becomes null. The error path then still
    // classifies by httpCode.
    val o = try { JSONObject(body) } catch (_: Throwable) { null }
    if (httpSuccessful && o != null) {
        val access = o.optString("access_token").ifBlank { null }
        val refresh = o.optString("refresh_token").ifBlank { null }
        val expiresIn = o.optLong("expires_in", 0L)
        // A success needs both tokens and a positive lifetime. Otherwise the expiry would equal
        // nowMs and the token would be due at once.
        return if (access != null && refresh != null && expiresIn > 0L) {
            // For example, expires_in 14,400 gives an expiry of nowMs + 14,400,000.
            TokenGrantResult.Success(TwitchTokens(access, refresh, nowMs + expiresIn * 1000L))
        } else {
            TokenGrantResult.Failure("Malformed token response", retryable = true)
        }
    }

    // The reason is read from `message`, falling back to `error`, on a non-2xx response.
    val reason = (o?.optString("message").orEmpty().ifBlank { o?.optString("error").orEmpty() })
        .lowercase()
    // Order matters. Pending and slow-down are checked first so polling continues, and a 429 means
    // slow-down whatever the body says. A reason containing both "expired" and "denied" maps to
    // expiry.
    return when {
        "authorization_pending" in reason || "authorization pending" in reason ->
            TokenGrantResult.AuthorizationPending
        "slow_down" in reason || "slow down" in reason || httpCode == 429 ->
            TokenGrantResult.SlowDown
        "expired" in reason ->
            TokenGrantResult.Failure("Code expired — reconnect to try again")
        "denied" in reason || "access_denied" in reason ->
            TokenGrantResult.Failure("Authorization denied")
        else -> {
            // Reason is lowercased here, so the shown message is the lowercase server text. Blank
            // falls back to the HTTP code.
            val msg = reason.ifBlank { "Sign-in failed (HTTP $httpCode)" }
            // Only 5xx is treated as transient → safe to retry; other errors are not, so the
            // caller won't retry a bad code in a loop.
            val retryable = httpCode in 500..599
            TokenGrantResult.Failure(msg, retryable)
        }
    }
}

/**
 * Pure helper: parse Helix `/streams` JSON into a [ChannelStatus] using `viewer_count`.
 *
 * * `data` empty → [ChannelStatus.Offline]
 * * `data.length > 0` → [ChannelStatus.Live] with mapped `started_at` and optional `viewer_count`
 * * Otherwise → null (the body is malformed or has no `data` array)
 */
fun parseHelixStreamStatus(body: String): ChannelStatus? {
    return try {
        val root = JSONObject(body)
        val data = root.optJSONArray("data") ?: return null
        if (data.length() == 0) return ChannelStatus.Offline
        val first = data.optJSONObject(0) ?: return ChannelStatus.Offline
        val startedAtIso = first.optString("started_at").takeIf { it.isNotBlank() }
        val startMs = parseChannelStartMs(startedAtIso)
        val viewerCount = if (first.has("viewer_count") && !first.isNull("viewer_count")) {
            first.optInt("viewer_count", 0)
        } else {
            null
        }
        ChannelStatus.Live(viewers = viewerCount, startedAtMs = startMs)
    } catch (_: Throwable) {
        null
    }
}
