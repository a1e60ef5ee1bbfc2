/*
 * Stand-in for the MTB's (module tester board's) TCP server, which the PDMDB tester program
 * reaches at 127.0.0.1:7999. Each line "seq|CMD|args" gets "seq|ACK|CMD" at once and, a moment
 * later in a separate write, "seq|CMD|fields...|TEST_STATUS=OK". The fields come from the replies
 * file named by args[0], lines "CMD|field|field..."; several lines for one CMD are used in turn, and
 * a CMD with no line gets only the status. One client is served at a time.
 */
package mtb;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MtbServer {

  public static void main(String[] args) throws Exception {
    // CMD -> the rest of each of its lines ("|field|field..."), and how many of them were used
    Map<String, List<String>> replies = new HashMap<>();
    Map<String, Integer> used = new HashMap<>();
    for (String line : Files.readAllLines(Path.of(args[0]))) {
      if (line.isBlank()) continue;
      int i = line.indexOf('|');
      if (i < 0) i = line.length();
      replies.computeIfAbsent(line.substring(0, i), k -> new ArrayList<>()).add(line.substring(i));
    }
    try (ServerSocket server = new ServerSocket(7999, 1, InetAddress.getByName("127.0.0.1"))) {
      for (;;) {
        try (Socket socket = server.accept()) {
          BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
          OutputStream out = socket.getOutputStream();
          String line;
          while ((line = in.readLine()) != null) {
            String[] f = line.split("\\|");
            String cmd = f.length > 1 ? f[1] : "";
            out.write((f[0] + "|ACK|" + cmd + "\n").getBytes());
            out.flush();
            Thread.sleep(200);
            List<String> l = replies.get(cmd);
            String fields = "";
            if (l != null) fields = l.get((used.merge(cmd, 1, Integer::sum) - 1) % l.size());
            out.write((f[0] + "|" + cmd + fields + "|TEST_STATUS=OK\n").getBytes());
            out.flush();
          }
        } catch (IOException e) {
          System.err.println("MtbServer: " + e.getMessage());
        }
      }
    }
  }
}
