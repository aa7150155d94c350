package com.meldenor.stream.core.streaming

import android.net.Network

/**
 * App-wide watcher for the **device default network**: reports when the default uplink changes and
 * when it becomes usable.
 */
interface DefaultNetworkWatcher {
    /** Registers a default-network callback; [onChange] fires whenever the default network changes to
     * a different network. Idempotent: a repeated call while already running is a no-op. */
    fun start(onChange: (Network) -> Unit)

    /**
     * Registers a callback on the default network that invokes [onUsable] on each
     * not-validated → validated edge.
     *
     * Returns `true` when a callback is already registered or registration succeeded, `false` when
     * registration failed.
     */
    fun awaitUsableNetwork(onUsable: () -> Unit): Boolean

    /** Whether the default network is currently usable (internet + validated). */
    fun hasUsableNetwork(): Boolean

    /** Unregisters the callback. Safe to call when not started. */
    fun stop()
}
