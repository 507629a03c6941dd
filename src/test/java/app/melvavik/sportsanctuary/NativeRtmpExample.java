/*
 * Drives one Host through a scripted session against local RTMP and upload servers and prints what
 * happens, so it is a run to read rather than a test with assertions. Each line is trimmed and has
 * its placeholders replaced. It is then either a host command handled here or a plugin call whose
 * reply is printed. Both servers stay open for the whole script and close when it ends, even when
 * a line throws.
 */
package app.melvavik.sportsanctuary;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.getcapacitor.JSObject;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the web app's calls from a file (-Dcalls, examples/session.txt when none): one a line,
 * "methodName {json options}", with $RTMP and $UPLOAD for the stand-in servers' base URLs and "#"
 * comments; and the host's lines: "wait S" lets S seconds pass, "fill P" fills the stream
 * client's cache to P percent, "wifi on|off" switches the network, "destroy" closes the activity.
 * Prints each call's result or rejection, each event, and after each wait the video bitrate.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeRtmpExample {
  @Test
  public void run() throws Exception {
    try (RtmpServerStandIn rtmp = new RtmpServerStandIn(); UploadServerStandIn upload = new UploadServerStandIn()) {
      Host host = new Host(event -> System.out.println("  event " + event));
      for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/session.txt")))) {
        // Replacement comes after trimming, so a placeholder is swapped anywhere in the line,
        // including inside the JSON options.
        line = line.trim().replace("$RTMP", rtmp.baseUrl()).replace("$UPLOAD", upload.baseUrl());
        if (line.isEmpty() || line.startsWith("#")) continue;
        System.out.println("> " + line);
        // Splits at the first run of whitespace only, so the JSON options keep their own spaces;
        // "wait 2.5" gives "wait" and "2.5".
        String[] words = line.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
          // The wait runs in 100 ms slices, so a fraction rounds up: "wait 0.25" runs three
          // slices, 300 ms in all, and "wait 0" runs none.
          case "wait":
            // On the main looper's clock, and in real time for the plugin's own threads.
            for (long ms = 0; ms < Double.parseDouble(arg) * 1000; ms += 100) {
              Thread.sleep(100);
              shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            // No bitrate is printed while there is no camera yet.
            if (host.camera() != null) System.out.println("  video bitrate " + host.camera().getBitrate());
            break;
          case "fill":
            host.fill(Integer.parseInt(arg));
            break;
          case "wifi":
            // Anything other than exactly "on", including "ON", switches the network off.
            host.wifi("on".equals(arg));
            break;
          case "destroy":
            host.destroy();
            break;
          default:
            // A line with no options is sent with empty ones; options that are not valid JSON
            // throw and end the run.
            System.out.println("  " + host.call(words[0], new JSObject(arg.isEmpty() ? "{}" : arg)));
        }
      }
    }
  }
}
