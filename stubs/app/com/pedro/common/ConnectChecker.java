// Stand-in for RootEncoder (com.pedro.*, served by no registry here): what a stream client reports.
package com.pedro.common;

public interface ConnectChecker {
  void onConnectionSuccess();

  void onConnectionFailed(String reason);

  /** Bits per second the client sent over the last second. */
  void onNewBitrate(long bitrate);
}
