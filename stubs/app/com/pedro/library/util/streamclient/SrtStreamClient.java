// Stand-in for RootEncoder (com.pedro.*, served by no registry here): an SRT caller over UDP. It sends
// a handshake (with its latency and the URL's streamid), then data packets with 31-bit sequence
// numbers; it answers the server's ACKs with ACKACKs, takes the RTT from them and counts the packets
// NAKs report lost. No encryption and no retransmission.
package com.pedro.library.util.streamclient;

import com.pedro.common.ConnectChecker;
import java.io.IOException;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadLocalRandom;

public class SrtStreamClient extends StreamClient {
  private static final int MASK = 0x7FFFFFFF;
  private static final int PAYLOAD = 1316;
  private static final int PACKET = 16 + PAYLOAD;
  private static final long SILENCE_NS = 5_000_000_000L;

  private volatile int latencyUs = 120_000;
  private volatile int rtt;
  private volatile int packetsLost;

  SrtStreamClient(ConnectChecker connectChecker) {
    super(connectChecker);
  }

  public void setLatency(int latencyUs) { this.latencyUs = latencyUs; }

  /** Round-trip time in microseconds, as the server's ACKs carry it. */
  public int getRtt() { return rtt; }

  public int getPacketsLost() { return packetsLost; }

  @Override
  protected Connection open(URI uri) throws IOException {
    return new SrtConnection(uri);
  }

  private final class SrtConnection implements Connection {
    private final DatagramSocket socket = new DatagramSocket();
    private final int socketId = ThreadLocalRandom.current().nextInt(1, MASK);
    private final long startNs = System.nanoTime();
    private final byte[] packet = new byte[PACKET];
    private int peerId;
    private int nextSeq = ThreadLocalRandom.current().nextInt(MASK);
    private volatile int ackedSeq = nextSeq;
    private volatile long lastRxNs;
    private volatile IOException failure;

    SrtConnection(URI uri) throws IOException {
      try {
        socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()));
        handshake(uri.getRawQuery());
      } catch (PortUnreachableException e) {
        socket.close();
        throw new ConnectException("Connection refused by the SRT server");
      } catch (IOException | RuntimeException e) {
        socket.close();
        throw e;
      }
      lastRxNs = System.nanoTime();
      packetsLost = 0;
      Thread receiver = new Thread(this::receive, "srt-client-rx");
      receiver.setDaemon(true);
      receiver.start();
    }

    /**
     * Sends a single handshake of type -1, a conclusion, with a zero cookie, and finishes on the
     * first handshake reply, reading the peer socket id at byte 40. An SRT caller first runs an
     * induction round that returns a cookie, which this stub skips.
     */
    private void handshake(String query) throws IOException {
      String streamId = "";
      for (String option : query == null ? new String[0] : query.split("&")) {
        if (option.startsWith("streamid=")) streamId = option.substring(9);
      }
      byte[] id = streamId.getBytes(StandardCharsets.UTF_8);
      ByteBuffer hs = control(0x8000, 0, 0, 56 + id.length);
      hs.putInt(5).putInt(0).putInt(nextSeq).putInt(1500).putInt(8192).putInt(-1).putInt(socketId).putInt(0);
      // Latency in milliseconds and the stream id follow the peer address as bare fields. SRT
      // carries them in HSREQ and stream-id extension blocks flagged in the handshake's extension
      // field, which is 0 here.
      hs.put(new byte[16]).putInt(latencyUs / 1000).putInt(id.length).put(id);
      byte[] reply = new byte[1500];
      DatagramPacket in = new DatagramPacket(reply, reply.length);
      socket.setSoTimeout(250);
      for (int attempt = 0; ; attempt++) {
        socket.send(new DatagramPacket(hs.array(), hs.capacity()));
        try {
          socket.receive(in);
          if (in.getLength() >= 48 && word(reply, 0) == 0x8000) {
            peerId = ByteBuffer.wrap(reply).getInt(40);
            return;
          }
        } catch (SocketTimeoutException e) {
          if (attempt == 11) throw new SocketTimeoutException("SRT handshake timed out");
        }
      }
    }

    private ByteBuffer control(int type, int info, int dest, int cifLength) {
      ByteBuffer b = ByteBuffer.allocate(16 + cifLength);
      return b.putShort((short) type).putShort((short) 0).putInt(info).putInt(timestamp()).putInt(dest);
    }

    private int timestamp() { return (int) ((System.nanoTime() - startNs) / 1000); }

    private void receive() {
      byte[] buf = new byte[1500];
      DatagramPacket in = new DatagramPacket(buf, buf.length);
      ByteBuffer b = ByteBuffer.wrap(buf);
      while (!socket.isClosed()) {
        try {
          in.setLength(buf.length);
          socket.receive(in);
        } catch (SocketTimeoutException e) {
          continue;
        } catch (PortUnreachableException e) {
          failure = new IOException("SRT server went away");
          return;
        } catch (IOException e) {
          return;
        }
        lastRxNs = System.nanoTime();
        int type = word(buf, 0);
        if (type == 0x8002 && in.getLength() >= 24) {
          ackedSeq = b.getInt(16) & MASK;
          rtt = b.getInt(20);
          send(control(0x8006, b.getInt(4), peerId, 0));
        } else if (type == 0x8003 && in.getLength() >= 20) {
          int first = b.getInt(16);
          int last = first < 0 && in.getLength() >= 24 ? b.getInt(20) : first;
          packetsLost += ((last - (first & MASK)) & MASK) + 1;
        } else if (type == 0x8005) {
          failure = new IOException("SRT server closed the connection");
        }
      }
    }

    private void send(ByteBuffer b) {
      try {
        socket.send(new DatagramPacket(b.array(), b.capacity()));
      } catch (IOException ignored) {
        // the receiver sees the drop
      }
    }

    @Override
    public int send(long bytes) throws IOException {
      int sent = 0;
      ByteBuffer b = ByteBuffer.wrap(packet);
      try {
        for (; bytes - sent >= PACKET && failure == null; sent += PACKET) {
          b.putInt(0, nextSeq).putInt(4, 0xC0000000).putInt(8, timestamp()).putInt(12, peerId);
          socket.send(new DatagramPacket(packet, PACKET));
          nextSeq = (nextSeq + 1) & MASK;
        }
      } catch (PortUnreachableException e) {
        failure = new IOException("SRT server went away");
      }
      if (failure != null) throw failure;
      if (System.nanoTime() - lastRxNs > SILENCE_NS) throw new SocketTimeoutException("No reply from the SRT server for 5 s");
      return sent;
    }

    @Override
    public long unackedBytes() { return (long) ((nextSeq - ackedSeq) & MASK) * PACKET; }

    @Override
    public void close() {
      if (socket.isClosed()) return;
      send(control(0x8005, 0, peerId, 0));
      socket.close();
    }
  }

  private static int word(byte[] b, int offset) {
    return ((b[offset] & 0xFF) << 8) | (b[offset + 1] & 0xFF);
  }
}
