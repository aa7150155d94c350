package com.meldenor.stream.core.streaming

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject

/**
 * Real Android impl of [DefaultNetworkWatcher]: registers a `registerDefaultNetworkCallback` for the
 * device's default network and reports when Android switches it.
 */
class AndroidDefaultNetworkWatcher @Inject constructor(
    @ApplicationContext context: Context,
) : DefaultNetworkWatcher {

    /**
     * The cast fails at construction if the connectivity service is unavailable.
     */
    private val cm =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * start and awaitUsableNetwork share this one slot. Whichever registers first turns the other
     * into an early return until stop clears it.
     */
    private var callback: ConnectivityManager.NetworkCallback? = null

    override fun start(onChange: (Network) -> Unit) {
        if (callback != null) return // already running
        val cb = object : ConnectivityManager.NetworkCallback() {
            @Volatile
            private var last: Network? = null

            override fun onAvailable(network: Network) {
                // `onAvailable` also fires on the first registration and on a re-affirm of the same
                // network. The first one is only recorded; only a *distinct* later network is a change.
                val previous = last
                if (network == previous) return
                last = network
                if (previous != null) {
                    Log.i(TAG, "default network changed")
                    onChange(network)
                }
            }
        }
        // The slot is filled before registering and cleared again if registration throws.
        callback = cb
        runCatching {
            cm.registerDefaultNetworkCallback(cb)
        }.onFailure {
            // The watcher stays inactive rather than crashing the caller.
            Log.w(TAG, "registerDefaultNetworkCallback failed: ${it.message}")
            callback = null
        }
    }

    /**
     * Registers a default-network callback that invokes [onUsable] on every not-validated → validated
     * edge of the default network's internet capability.
     *
     * Returns `true` when a callback is already registered or the registration succeeded, `false`
     * when registering failed.
     */
    override fun awaitUsableNetwork(onUsable: () -> Unit): Boolean {
        // Already armed → nothing to do.
        if (callback != null) return true
        val settleWatcher = object : ConnectivityManager.NetworkCallback() {
            // This starts false, so a network that is already validated on the first update fires
            // onUsable at once.
            private var wasValidated = false
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                val validated = isValidatedInternet(caps)
                if (validated && !wasValidated) {
                    Log.i(TAG, "default network validated internet")
                    onUsable()
                }
                // This is updated after the check, so repeated validated updates don't fire again.
                // A drop to not-validated re-arms the edge.
                wasValidated = validated
            }
        }
        return runCatching {
            cm.registerDefaultNetworkCallback(settleWatcher)
            callback = settleWatcher
        }.fold(
            onSuccess = { true }, // registered; onCapabilitiesChanged decides when it's usable
            onFailure = {
                Log.w(TAG, "registerDefaultNetworkCallback (usable) failed: ${it.message}")
                callback = null
                false
            },
        )
    }

    /** Synchronous "is there a usable default network?" — no callback registration involved. */
    override fun hasUsableNetwork(): Boolean = runCatching {
        // No active network, no capabilities, or any exception from ConnectivityManager all count
        // as not usable.
        val network = cm.activeNetwork ?: return@runCatching false
        val caps = cm.getNetworkCapabilities(network) ?: return@runCatching false
        isValidatedInternet(caps)
    }.getOrDefault(false)

    /** A network is usable only once validated with real internet. */
    private fun isValidatedInternet(caps: NetworkCapabilities): Boolean =
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

    override fun stop() {
        // Unregister failures are swallowed and the slot is cleared regardless. Repeated calls are
        // harmless, and a later start or await can register again.
        callback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        callback = null
    }

    private companion object {
        const val TAG = "DefaultNetWatcher"
    }
}
