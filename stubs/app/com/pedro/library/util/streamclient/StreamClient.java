// Stand-in for RootEncoder (com.pedro.*, served by no registry here): what the SRT and RTMP clients
// share. Each connection runs on a thread of its own and sends filler (nothing is encoded) at the
// configured bitrate; ConnectChecker hears what really happened, and reTry reconnects while the
// retry budget lasts.
package com.pedro.library.util.streamclient;

import com.pedro.common.ConnectChecker;
import java.io.IOException;
import java.net.URI;
import java.util.concurrent.atomic.AtomicLong;

abstract class StreamClient {
  /** One opened connection. */
  interface Connection {
    /** Sends what fits of [bytes]; returns the bytes sent, or throws once the connection dropped. */
    int send(long bytes) throws IOException;

    long unackedBytes();

    void close();
  }

  private final ConnectChecker connectChecker;
  private final AtomicLong bytesSend = new AtomicLong();
  private volatile long bitrate;
  private volatile long owedBytes;
  private volatile int reTries;
  private volatile String url;
  private volatile boolean running;
  private volatile int generation;
  private volatile Connection connection;
  private volatile Thread worker;

  StreamClient(ConnectChecker connectChecker) {
    this.connectChecker = connectChecker;
  }

  /** Opens a connection to [uri], or throws when it is refused or times out. */
  protected abstract Connection open(URI uri) throws IOException;

  void setBitrate(long bitrate) { this.bitrate = bitrate; }

  synchronized void connect(String url) {
    this.url = url;
    running = true;
    start(++generation, 0);
  }

  void disconnect() {
    Thread thread;
    synchronized (this) {
      running = false;
      generation++;
      closeConnection();
      thread = worker;
    }
    if (thread == null) return;
    thread.interrupt();
    try {
      thread.join(1000);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  public void setReTries(int reTries) { this.reTries = reTries; }

  public synchronized boolean reTry(long delay, String reason, String backupUrl) {
    if (!running || reTries <= 0) return false;
    reTries--;
    if (backupUrl != null) url = backupUrl;
    closeConnection();
    start(++generation, delay);
    return true;
  }

  public long getBytesSend() { return bytesSend.get(); }

  public boolean hasCongestion() {
    Connection c = connection;
    return c != null && (owedBytes + c.unackedBytes()) * 8 > bitrate / 2;
  }

  private void closeConnection() {
    Connection c = connection;
    connection = null;
    if (c != null) c.close();
  }

  private void start(int gen, long delay) {
    Thread thread = new Thread(() -> run(gen, delay), "stream-client");
    thread.setDaemon(true);
    worker = thread;
    thread.start();
  }

  private void run(int gen, long delay) {
    Connection c = null;
    try {
      Thread.sleep(delay);
      c = open(URI.create(url));
      synchronized (this) {
        if (gen != generation) return;
        connection = c;
      }
      bytesSend.set(0);
      connectChecker.onConnectionSuccess();
      long last = System.nanoTime();
      long reportAt = last + 1_000_000_000L;
      long reported = 0;
      double budget = 0;
      while (gen == generation) {
        long now = System.nanoTime();
        budget = Math.min(budget + bitrate * (now - last) / 8e9, bitrate / 8.0);
        last = now;
        owedBytes = (long) budget;
        int sent = c.send((long) budget);
        budget -= sent;
        bytesSend.addAndGet(sent);
        if (now >= reportAt) {
          connectChecker.onNewBitrate((bytesSend.get() - reported) * 8);
          reported = bytesSend.get();
          reportAt += 1_000_000_000L;
        }
        Thread.sleep(10);
      }
    } catch (InterruptedException e) {
      // disconnected
    } catch (IOException | RuntimeException e) {
      if (gen == generation) connectChecker.onConnectionFailed(e.getMessage() != null ? e.getMessage() : e.toString());
    } finally {
      if (c != null) c.close();
    }
  }
}
