/*
 * Builds a NetworkBinderHandle from a transport type and a label.
 */
package com.meldenor.stream.core.streaming

interface NetworkBinderFactory {
  fun create(transportType: Int, label: String): NetworkBinderHandle
}
