package com.meldenor.stream.core.streaming

import android.net.Network
import java.net.DatagramSocket

/**
 * Per-transport network capability that captures a [Network] so a UDP socket can be bound to a specific
 * radio. [isAvailable] means "a usable radio", also true while the platform is still validating
 * internet on it.
 */
interface NetworkBinderHandle {
  val isAvailable: Boolean
  val currentNetwork: Network?
  /** True once the platform has verified this radio actually routes to the internet. */
  val isValidatedInternet: Boolean
  /** Invoked whenever this radio becomes internet-validated (including later promotions while up). */
  var onValidatedInternet: (() -> Unit)?
  fun request()
  /**
   * Returns the network the socket was bound to. Null means the socket was left unbound, so
   * callers must check it before relying on radio-specific routing.
   */
  fun bind(socket: DatagramSocket): Network?
  fun release()
}
