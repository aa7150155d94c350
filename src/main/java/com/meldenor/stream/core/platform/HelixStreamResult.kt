package com.meldenor.stream.core.platform

import com.meldenor.stream.core.chat.ChannelStatus

/**
 * The outcome of a single Helix live-stream probe: [Ok] carries the parsed channel state
 * (which itself may be `Offline`), [Unauthorized] a rejected token, and [TransportError]
 * any other failure.
 */
public sealed interface HelixStreamResult {
    /** A successful probe — [status] is the channel's live state, or `null` if none was parsed. */
    public data class Ok(val status: ChannelStatus?) : HelixStreamResult

    /** The user token was rejected — distinct from a network blip. */
    public data object Unauthorized : HelixStreamResult

    /** A network or server failure — neither evidence of an offline channel nor of an expired token. */
    public data object TransportError : HelixStreamResult
}
