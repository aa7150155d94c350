package com.meldenor.stream.core.streaming

/**
 * Whether a given [egress] mode considers the network usable.
 *
 * `AUTO` follows the default network ([defaultUsable]). `WIFI`/`CELLULAR` only consider the network
 * usable when that specific radio is the validated one ([forcedRadioValidated] is `true`). `BONDED`
 * uses the bond's own per-link view ([bondedAnyValidated]) rather than the default network.
 */
fun egressNetworkUsable(
    egress: StreamEgress,
    defaultUsable: Boolean,
    forcedRadioValidated: Boolean?,
    bondedAnyValidated: Boolean,
): Boolean = when (egress) {
    // AUTO ignores the forced-radio and bonded inputs entirely.
    StreamEgress.AUTO -> defaultUsable
    // Null, meaning no reading for that radio, counts as unusable, the same as false.
    StreamEgress.WIFI, StreamEgress.CELLULAR -> forcedRadioValidated == true
    // BONDED ignores defaultUsable. One validated bonded link makes the network usable even when
    // the default network isn't.
    StreamEgress.BONDED -> bondedAnyValidated
}

/**
 * Whether a reconnect should WAIT for a usable network rather than retry right away: only when there
 * is no usable network and the stream either reached live this session ([reachedLiveThisSession]) or
 * auto-resume is armed ([autoResumeArmed]).
 */
fun shouldWaitForNetwork(
    reachedLiveThisSession: Boolean,
    autoResumeArmed: Boolean,
    hasUsableNetwork: Boolean,
): Boolean = !hasUsableNetwork && (reachedLiveThisSession || autoResumeArmed)
