// Stand-in for RootEncoder (com.pedro.*, served by no registry here): adapts the video bitrate to
// what the connection carries. On congestion it steps down to 80% of what was really sent; without
// it, it climbs back by a twentieth of the maximum per report, never above the maximum.
package com.pedro.library.util;

public class BitrateAdapter {
  public interface Listener {
    void onBitrateAdapted(int bitrate);
  }

  private final Listener listener;
  private int maxBitrate;
  private int bitrate;

  public BitrateAdapter(Listener listener) {
    this.listener = listener;
  }

  public void setMaxBitrate(int maxBitrate) {
    this.maxBitrate = maxBitrate;
    if (bitrate <= 0 || bitrate > maxBitrate) bitrate = maxBitrate;
  }

  public void adaptBitrate(long actualBitrate, boolean hasCongestion) {
    if (hasCongestion) {
      bitrate = (int) Math.max(1, Math.min(bitrate, actualBitrate) * 8 / 10);
    } else {
      bitrate = Math.min(maxBitrate, bitrate + Math.max(1, maxBitrate / 20));
    }
    listener.onBitrateAdapted(bitrate);
  }

  public void reset() {
    bitrate = maxBitrate;
  }
}
