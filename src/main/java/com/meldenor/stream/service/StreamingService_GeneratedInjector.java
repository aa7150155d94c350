/*
 * Declares the method through which a component fills the injected fields of an existing
 * StreamingService.
 */
package com.meldenor.stream.service;

public interface StreamingService_GeneratedInjector {
  void injectStreamingService(StreamingService streamingService);
}
