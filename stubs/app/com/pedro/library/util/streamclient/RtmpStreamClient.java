// Stand-in for RootEncoder (com.pedro.*, served by no registry here): an RTMP / RTMPS publisher over
// TCP (TLS for rtmps). It does the RTMP handshake (C0/C1, S0/S1/S2, C2), then writes filler; no
// RTMP messages are sent (nothing is encoded).
package com.pedro.library.util.streamclient;

import com.pedro.common.ConnectChecker;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.ThreadLocalRandom;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

class RtmpStreamClient extends StreamClient {
  private static final int HANDSHAKE = 1536;

  RtmpStreamClient(ConnectChecker connectChecker) {
    super(connectChecker);
  }

  @Override
  protected Connection open(URI uri) throws IOException {
    boolean tls = "rtmps".equals(uri.getScheme());
    int port = uri.getPort() > 0 ? uri.getPort() : tls ? 443 : 1935;
    Socket socket = new Socket();
    try {
      socket.connect(new InetSocketAddress(uri.getHost(), port), 5000);
      if (tls) {
        SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, uri.getHost(), port, true);
        SSLParameters params = ssl.getSSLParameters();
        params.setEndpointIdentificationAlgorithm("HTTPS");
        ssl.setSSLParameters(params);
        ssl.startHandshake();
        socket = ssl;
      }
      socket.setSoTimeout(5000);
      OutputStream out = socket.getOutputStream();
      byte[] c0c1 = new byte[1 + HANDSHAKE];
      ThreadLocalRandom.current().nextBytes(c0c1);
      c0c1[0] = 3;
      for (int i = 1; i < 9; i++) c0c1[i] = 0;
      out.write(c0c1);
      out.flush();
      byte[] s0s1s2 = new byte[1 + 2 * HANDSHAKE];
      new DataInputStream(socket.getInputStream()).readFully(s0s1s2);
      if (s0s1s2[0] != 3) throw new IOException("Not an RTMP server");
      out.write(s0s1s2, 1, HANDSHAKE);
      out.flush();
      // The link counts as up right after the handshake, and StreamClient then reports
      // onConnectionSuccess. RootEncoder's RtmpClient instead first sends connect and publish, and
      // reports success only on the server's NetStream.Publish.Start.
      return new RtmpConnection(socket, out);
    } catch (IOException | RuntimeException e) {
      socket.close();
      throw e;
    }
  }

  private static final class RtmpConnection implements Connection {
    private final Socket socket;
    private final OutputStream out;
    private final byte[] chunk = new byte[4096];

    RtmpConnection(Socket socket, OutputStream out) {
      this.socket = socket;
      this.out = out;
    }

    @Override
    public int send(long bytes) throws IOException {
      int sent = 0;
      for (; bytes - sent >= chunk.length; sent += chunk.length) out.write(chunk);
      return sent;
    }

    @Override
    public long unackedBytes() { return 0; }

    @Override
    public void close() {
      try {
        socket.close();
      } catch (IOException ignored) {
        // already closed
      }
    }
  }
}
