package com.meldenor.stream.core.platform

/**
 * The outcome of one device-code token poll. AuthorizationPending and SlowDown both mean poll
 * again and differ only in the wait. Failure carries its own retry decision.
 */
public sealed interface TokenGrantResult {
    /** A fresh grant carrying the issued [tokens]. */
    public data class Success(val tokens: TwitchTokens) : TokenGrantResult

    /** The user hasn't approved on twitch.tv yet — wait [DeviceCodeResponse.intervalSec] and poll again. */
    public data object AuthorizationPending : TokenGrantResult

    /** Polling too fast — back off by an extra interval before the next poll. The caller is expected to
     *  apply that backoff itself; this just reports the condition. */
    public data object SlowDown : TokenGrantResult

    /** Anything else: [message] is a diagnostic, and [retryable] tells the caller whether retrying
     *  is worthwhile or the failure should be surfaced to the user. */
    public data class Failure(
        val message: String,
        val retryable: Boolean = false,
    ) : TokenGrantResult
}
