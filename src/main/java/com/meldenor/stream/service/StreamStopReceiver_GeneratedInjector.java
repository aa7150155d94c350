/*
 * Declares the method through which a component fills the injected fields of an existing
 * StreamStopReceiver.
 */
package com.meldenor.stream.service;

public interface StreamStopReceiver_GeneratedInjector {
  void injectStreamStopReceiver(StreamStopReceiver streamStopReceiver);
}
