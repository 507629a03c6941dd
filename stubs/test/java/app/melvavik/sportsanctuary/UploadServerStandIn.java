// Stand-in for the video site's resumable-upload endpoint, which this network can't reach: a JDK
// HttpServer on 127.0.0.1, one upload per path.
package app.melvavik.sportsanctuary;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A PUT with "Content-Range: bytes A-B/T" stores its body at A; one whose range is "*" only
 * asks. Either answers 308 with "Range: bytes=0-N" for the bytes held (no Range when none),
 * or, once all T are held, {"id": ...} (201 to the PUT that completed it, 200 to a question).
 */
public class UploadServerStandIn implements AutoCloseable {
  private final HttpServer server;
  private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
  private final ExecutorService threads = Executors.newCachedThreadPool();
  private final CountDownLatch closed = new CountDownLatch(1);
  private volatile boolean stallNextQuestion;

  public UploadServerStandIn() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::handle);
    server.setExecutor(threads);
    server.start();
  }

  public String baseUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /** The next question gets no answer until close, as on a stalled network. */
  public void stallNextQuestion() {
    stallNextQuestion = true;
  }

  private void handle(HttpExchange ex) throws IOException {
    byte[] body = ex.getRequestBody().readAllBytes();
    String range = ex.getRequestHeaders().getFirst("Content-Range");
    // Only PUTs with a Content-Range are accepted. Unlike the real resumable-upload protocol, no
    // POST is needed to start a session and no authorization is checked, so any path starts its
    // own upload.
    if (!"PUT".equals(ex.getRequestMethod()) || range == null || !range.startsWith("bytes ")) {
      ex.sendResponseHeaders(400, -1);
      ex.close();
      return;
    }
    String path = ex.getRequestURI().getPath();
    long total = Long.parseLong(range.substring(range.indexOf('/') + 1));
    byte[] held = uploads.getOrDefault(path, new byte[0]);
    boolean stores = !range.startsWith("bytes */");
    if (!stores && stallNextQuestion) {
      stallNextQuestion = false;
      try {
        closed.await();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      ex.close();
      return;
    }
    if (stores) {
      int start = Integer.parseInt(range.substring(6, range.indexOf('-')));
      held = Arrays.copyOf(held, Math.max(held.length, start + body.length));
      System.arraycopy(body, 0, held, start, body.length);
      uploads.put(path, held);
    }
    if (held.length == total) {
      // The id comes from the bytes received, so another clip gets another id.
      byte[] out = ("{\"id\":\"v" + Integer.toHexString(Arrays.hashCode(held)) + "\"}")
          .getBytes(StandardCharsets.UTF_8);
      ex.sendResponseHeaders(stores ? 201 : 200, out.length);
      ex.getResponseBody().write(out);
    } else {
      if (held.length > 0) ex.getResponseHeaders().set("Range", "bytes=0-" + (held.length - 1));
      ex.sendResponseHeaders(308, -1);
    }
    ex.close();
  }

  @Override
  public void close() {
    closed.countDown();
    server.stop(0);
    threads.shutdown();
  }
}
