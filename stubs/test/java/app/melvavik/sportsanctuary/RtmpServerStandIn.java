// Stand-in for an RTMP ingest server, which this network can't reach: on 127.0.0.1, it answers the
// handshake, then reads what comes until the client closes.
package app.melvavik.sportsanctuary;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Random;

public class RtmpServerStandIn implements AutoCloseable {
  private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

  public RtmpServerStandIn() throws IOException {
    Thread accepter = new Thread(() -> {
      try {
        while (true) {
          Socket s = server.accept();
          new Thread(() -> serve(s)).start();
        }
      } catch (IOException closed) {
        // close() ends the loop.
      }
    });
    accepter.setDaemon(true);
    accepter.start();
  }

  public String baseUrl() {
    return "rtmp://127.0.0.1:" + server.getLocalPort() + "/live";
  }

  private static void serve(Socket s) {
    try (s) {
      DataInputStream in = new DataInputStream(s.getInputStream());
      byte[] c0c1 = new byte[1 + 1536];
      in.readFully(c0c1);
      // S0 is the version, S1 a 4-byte time, 4 zero bytes and 1528 random ones, S2 echoes C1.
      byte[] s1 = new byte[1536];
      new Random().nextBytes(s1);
      Arrays.fill(s1, 0, 8, (byte) 0);
      OutputStream out = s.getOutputStream();
      out.write(3);
      out.write(s1);
      out.write(c0c1, 1, 1536);
      out.flush();
      byte[] buf = new byte[4096];
      in.readFully(buf, 0, 1536);
      // A real RTMP server answers the client's connect and publish commands, but this one never
      // writes after the handshake.
      while (in.read(buf) >= 0) {
        // Chunks after the handshake are read and let go.
      }
    } catch (IOException ignored) {
      // The client went away.
    }
  }

  @Override
  public void close() throws IOException {
    server.close();
  }
}
