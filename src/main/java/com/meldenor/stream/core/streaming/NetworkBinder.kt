/*
 * Tracks one internet-capable network of the given transport via ConnectivityManager. request
 * registers a callback that updates the volatile network and validation fields other threads read;
 * bind attaches a UDP socket to the captured network, and release unregisters and resets all
 * state.
 */
package com.meldenor.stream.core.streaming

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.util.Log
import java.net.DatagramSocket

/**
 * [NetworkBinderHandle] backed by [ConnectivityManager]. Captures the current [Network] so
 * `Network.bindSocket` can target a specific radio, and tracks whether that network has
 * `NET_CAPABILITY_VALIDATED` internet.
 */
class NetworkBinder(
    context: Context,
    private val transportType: Int,
    private val label: String,
) : NetworkBinderHandle {
  private companion object { const val TAG = "NetworkBinder" }

  private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
  private var callback: ConnectivityManager.NetworkCallback? = null

  @Volatile override var currentNetwork: Network? = null
    private set

  @Volatile override var isValidatedInternet: Boolean = false
    private set

  @Volatile override var onValidatedInternet: (() -> Unit)? = null

  override val isAvailable: Boolean get() = currentNetwork != null

  override fun request() {
    if (callback != null) return
    val req = NetworkRequest.Builder()
        .addTransportType(transportType)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .build()
    val cb = object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) {
        Log.i(TAG, "$label network available")
        isValidatedInternet = false // re-verify on the newly available network
        currentNetwork = network
      }
      override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
        // Updates for any network other than the one captured in onAvailable are ignored.
        if (network != currentNetwork) return
        val nowValidated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Fires only on a false-to-true change: true after false invokes the listener once,
        // repeated true does not, and a drop to false re-arms it.
        val edge = nowValidated && !isValidatedInternet
        isValidatedInternet = nowValidated
        if (edge) {
          Log.i(TAG, "$label network validated internet")
          onValidatedInternet?.invoke()
        }
      }
      override fun onLost(network: Network) {
        // A loss of a network already replaced by a newer onAvailable leaves the state alone.
        if (currentNetwork == network) {
          Log.i(TAG, "$label network lost")
          isValidatedInternet = false
          currentNetwork = null
        }
      }
    }
    // Stored before requestNetwork so a repeat request returns early, and cleared on failure so a
    // later request can try again.
    callback = cb
    runCatching { cm.requestNetwork(req, cb) }
        .onFailure { Log.w(TAG, "$label requestNetwork failed: ${it.message}"); callback = null }
  }

  override fun bind(socket: DatagramSocket): Network? {
    // Returns null when no network is captured; a failing bindSocket is logged and also yields
    // null.
    val net = currentNetwork ?: return null
    return runCatching { net.bindSocket(socket); net }
        .onFailure { Log.w(TAG, "$label bindSocket failed: ${it.message}") }.getOrNull()
  }

  override fun release() {
    // Unregister errors are swallowed so the fields below are still reset.
    callback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
    callback = null
    currentNetwork = null
    isValidatedInternet = false
    onValidatedInternet = null
  }
}
