// Stand-in for RootEncoder (com.pedro.*, served by no registry here): GenericStream's client; it
// hands each URL to the SRT or the RTMP client by its scheme.
package com.pedro.library.util.streamclient;

import com.pedro.common.ConnectChecker;

public class GenericStreamClient {
  private final SrtStreamClient srtClient;
  private final RtmpStreamClient rtmpClient;
  private volatile StreamClient client;

  public GenericStreamClient(ConnectChecker connectChecker) {
    srtClient = new SrtStreamClient(connectChecker);
    rtmpClient = new RtmpStreamClient(connectChecker);
  }

  public void connect(String url) {
    client = url.startsWith("srt://") ? srtClient : rtmpClient;
    client.connect(url);
  }

  public void disconnect() {
    StreamClient c = client;
    if (c != null) c.disconnect();
  }

  public void setBitrate(long bitrate) {
    srtClient.setBitrate(bitrate);
    rtmpClient.setBitrate(bitrate);
  }

  public void setReTries(int reTries) {
    srtClient.setReTries(reTries);
    rtmpClient.setReTries(reTries);
  }

  public boolean reTry(long delay, String reason, String backupUrl) {
    StreamClient c = client;
    return c != null && c.reTry(delay, reason, backupUrl);
  }

  public long getBytesSend() {
    StreamClient c = client;
    return c == null ? 0 : c.getBytesSend();
  }

  public boolean hasCongestion() {
    StreamClient c = client;
    return c != null && c.hasCongestion();
  }
}
