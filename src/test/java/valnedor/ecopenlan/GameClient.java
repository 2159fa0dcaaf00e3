/*
 * A test player that speaks a line protocol. After connecting it sends "name uuid" and reads one
 * line as the voice host. Each say() then sends one line and next() reads one. refused() polls an
 * address until it stops accepting.
 */
package valnedor.ecopenlan;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;

import static java.nio.charset.StandardCharsets.UTF_8;

/** A player joining the stand-in game server (IntegratedServer) at HOST:PORT, as the stand-in client does. */
public final class GameClient implements AutoCloseable {
    public final String voiceHost;
    private final Socket socket;
    private final BufferedReader in;
    private final PrintWriter out;

    public GameClient(String hostPort, String name) throws IOException {
        socket = connect(hostPort);
        // A 20 s read timeout makes a missing line fail the test instead of hanging it.
        socket.setSoTimeout(20_000);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
        out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), UTF_8), true);
        out.println(name + " " + UUID.randomUUID());
        voiceHost = in.readLine();
    }

    public void say(String line) { out.println(line); }

    public String next() throws IOException { return in.readLine(); }

    /** Whether HOST:PORT stops taking connections within 10 s. */
    public static boolean refused(String hostPort) throws InterruptedException {
        // 50 tries, 200 ms apart, give about 10 s. Each successful connection is closed at once.
        for (int i = 0; i < 50; i++) {
            try (Socket s = connect(hostPort)) {
                Thread.sleep(200);
            } catch (IOException e) {
                return true;
            }
        }
        return false;
    }

    private static Socket connect(String hostPort) throws IOException {
        int colon = hostPort.lastIndexOf(':');
        Socket s = new Socket();
        // The port is after the last colon, and the connect gives up after 5 s.
        s.connect(new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1))), 5000);
        return s;
    }

    @Override
    public void close() throws IOException { socket.close(); }
}
