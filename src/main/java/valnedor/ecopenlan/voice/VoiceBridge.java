package valnedor.ecopenlan.voice;

import valnedor.ecopenlan.resume.ResumeHost;
import valnedor.ecopenlan.resume.ResumeSession;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared plumbing for ECOpenLan's Simple Voice Chat integration:
 * <ul>
 *   <li>the tunnel's voice {@code host:port} (read by {@link VoicePlugin}), and</li>
 *   <li>a protocol-sniffing proxy fronting the game and voice ports. A mod
 *       client ({@link VoiceTunnelSocket}) sends {@link #MAGIC}; {@link ResumeSession}
 *       connections send their own leading bytes. Anything else — vanilla game traffic — forwards to the game.</li>
 * </ul>
 */
public final class VoiceBridge {

    /** Leading bytes of a voice tunnel connection. */
    public static final byte[] MAGIC = {(byte) 0xEC, 0x0F, 0x56, 0x43};

    /**
     * Set to null by stop(), which also runs at the start of startProxy, so set it again after
     * each proxy start. VoicePlugin uses only the part before the first '|'.
     */
    private static volatile String tunnelHost;
    private static volatile UUID hostUuid;

    private VoiceBridge() {}

    public static String getTunnelHost() { return tunnelHost; }

    public static void setTunnelHost(String hostPort) { tunnelHost = hostPort; }

    public static UUID getHostUuid() { return hostUuid; }

    public static void setHostUuid(UUID uuid) { hostUuid = uuid; }

    /** A dedicated client ingress port with a counter of its plain game connections. */
    public static final class Ingress {
        public final int port;
        final AtomicInteger plain = new AtomicInteger();

        Ingress(int port) { this.port = port; }

        /** Plain game connections currently forwarded through this ingress. */
        public int plainCount() { return plain.get(); }
    }

    /**
     * Guarded by the class monitor: every method that reads or replaces it is static synchronized.
     */
    private static Proxy proxy;

    /** Starts the game-protocol demux toward the given local game and voice ports, replacing any running proxy. */
    public static synchronized void startProxy(int mcPort, int voicePort) throws IOException {
        // Closes the previous proxy's ingress listeners and clears tunnelHost. Connections already
        // being forwarded keep running.
        stop();
        proxy = new Proxy(mcPort, voicePort);
    }

    /**
     * Adds an ingress port (loopback, kernel-assigned) whose connections go through the demux.
     * Ingresses live until {@link #stop} closes the proxy.
     */
    public static synchronized Ingress newIngress() throws IOException {
        // Ingresses exist only inside a proxy, so startProxy must come first.
        if (proxy == null) throw new IOException("proxy not started");
        return proxy.addIngress();
    }

    public static synchronized void stop() {
        tunnelHost = null;
        if (proxy != null) {
            proxy.close();
            proxy = null;
        }
    }

    public static void closeQuietly(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {}
    }

    private static final class Proxy {
        final List<ServerSocket> servers = new ArrayList<>();
        final int mcPort;
        final int voicePort;
        volatile boolean closed;

        Proxy(int mcPort, int voicePort) {
            this.mcPort = mcPort;
            this.voicePort = voicePort;
        }

        synchronized Ingress addIngress() throws IOException {
            // Port 0 lets the kernel pick a free port, and loopback binding keeps it off other
            // interfaces. 50 is the accept backlog.
            ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            Ingress ing = new Ingress(server.getLocalPort());
            servers.add(server);
            Thread t = new Thread(() -> acceptLoop(server, ing), "ECOpenLan-Proxy");
            t.setDaemon(true);
            t.start();
            return ing;
        }

        synchronized void close() {
            // Set before the listeners close, so the accept failure this causes is read as
            // shutdown and the loop exits.
            closed = true;
            for (ServerSocket s : servers) closeQuietly(s);
            servers.clear();
        }

        void acceptLoop(ServerSocket server, Ingress ing) {
            while (!closed) {
                try {
                    Socket s = server.accept();
                    Thread t = new Thread(() -> handle(s, ing), "ECOpenLan-Proxy-Conn");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // Accept failures on a live proxy are ignored and the loop keeps accepting.
                    if (closed) return;
                }
            }
        }

        void handle(Socket c, Ingress ing) {
            try {
                c.setTcpNoDelay(true);
                InputStream in = c.getInputStream();
                // Blocks until the peer sends its first byte. A connection closed before any byte
                // is dropped without contacting the game.
                int first = in.read();
                if (first < 0) {
                    closeQuietly(c);
                    return;
                }
                byte[] head = {(byte) first};
                // The voice and resume magics share this first byte, so three more bytes are
                // needed to tell them apart. Other first bytes go straight to the game.
                if (first == (MAGIC[0] & 0xFF)) {
                    byte[] rest = new byte[3];
                    int n = 0;
                    while (n < 3) {
                        int r = in.read(rest, n, 3 - n);
                        if (r < 0) break;
                        n += r;
                    }
                    if (n == 3 && rest[0] == MAGIC[1] && rest[1] == MAGIC[2] && rest[2] == MAGIC[3]) {
                        voice(c, in);
                        return;
                    }
                    // Not the voice MAGIC — but it may be a resume connection sharing the first byte.
                    if (n == 3 && rest[0] == ResumeSession.MAGIC[1]
                            && rest[1] == ResumeSession.MAGIC[2]
                            && rest[2] == ResumeSession.MAGIC[3]) {
                        ResumeHost.attach(c, in, mcPort, voicePort);
                        return;
                    }
                    // Bytes already read are kept so the game still gets the full stream. n may be
                    // under 3 if the peer hit EOF early, e.g. 1 + 2 = 3 bytes replayed.
                    byte[] merged = new byte[1 + n];
                    merged[0] = head[0];
                    System.arraycopy(rest, 0, merged, 1, n);
                    head = merged;
                }
                game(c, in, head, ing);
            } catch (IOException e) {
                closeQuietly(c);
            }
        }

        /**
         * Plain game stream: bridge the byte stream bidirectionally to the local game port.
         */
        void game(Socket c, InputStream in, byte[] head, Ingress ing) throws IOException {
            Socket up = new Socket();
            // 5000 ms connect timeout. On failure the IOException reaches handle, which closes the
            // client socket.
            up.connect(new InetSocketAddress("127.0.0.1", mcPort), 5000);
            up.setTcpNoDelay(true);
            OutputStream upOut = up.getOutputStream();
            // Replays the sniffed bytes before any pumped data, so ordering is kept. On failure the
            // connected upstream is closed here; handle closes the client socket.
            try {
                upOut.write(head);
                upOut.flush();
            } catch (IOException e) {
                closeQuietly(up);
                throw e;
            }
            // Each pump closes both sockets when it ends, so the other direction also unwinds.
            Thread t = new Thread(() -> pump(in, upOut, c, up, "friend -> host"),
                    "ECOpenLan-Proxy-Up");
            t.setDaemon(true);
            t.start();
            // Counts from here until the host-to-friend pump returns. The decrement in finally
            // keeps it balanced on every exit path.
            ing.plain.incrementAndGet();
            try {
                pump(up.getInputStream(), c.getOutputStream(), c, up, "host -> friend");
            } catch (IOException e) {
                closeQuietly(c);
                closeQuietly(up);
            } finally {
                ing.plain.decrementAndGet();
            }
        }

        /** One direction of the game tunnel; logs its end in place of a raw SocketException trace. */
        private static void pump(InputStream in, OutputStream out, Closeable a, Closeable b, String dir) {
            // Each chunk is flushed at once, favouring latency over batching.
            byte[] buf = new byte[8192];
            long tot = 0;
            try {
                for (int n; (n = in.read(buf)) >= 0;) {
                    out.write(buf, 0, n);
                    out.flush();
                    tot += n;
                }
            } catch (IOException e) {
                System.out.println("[ECOpenLan][proxy] " + dir + " interrupted after "
                        + tot + " bytes: " + e);
            } finally {
                System.out.println("[ECOpenLan][proxy] " + dir + " closed; forwarded "
                        + tot + " bytes");
                // Closing both sockets unblocks the read in the opposite pump, so one direction
                // ending tears down the other.
                closeQuietly(a);
                closeQuietly(b);
            }
        }

        /** Voice magic: frame packets between this TCP connection and the local host voice UDP. */
        void voice(Socket c, InputStream in) throws IOException {
            // Frames are [u16 length][payload] both ways, matching VoiceTunnelSocket.
            DataInputStream din = new DataInputStream(in);
            DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(c.getOutputStream()));
            // A new ephemeral UDP port for each tunnel connection, so each tunnelled client shows
            // up to the voice server as its own source address.
            DatagramSocket udp = new DatagramSocket();
            InetSocketAddress target = new InetSocketAddress("127.0.0.1", voicePort);

            // host UDP -> mod TCP (downstream)
            Thread down = new Thread(() -> {
                byte[] buf = new byte[65535];
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                try {
                    while (!udp.isClosed()) {
                        // receive() shrinks the packet length to the last datagram, so reset it
                        // before reusing the buffer.
                        p.setLength(buf.length);
                        udp.receive(p);
                        synchronized (dout) {
                            dout.writeShort(p.getLength());
                            dout.write(buf, 0, p.getLength());
                            dout.flush();
                        }
                    }
                } catch (IOException ignored) {
                    // udp closed, done.
                } finally {
                    // Closing both ends also stops the upstream loop below. The upstream finally
                    // closes udp, which ends this receive loop.
                    udp.close();
                    closeQuietly(c);
                }
            }, "ECOpenLan-Voice-Down");
            down.setDaemon(true);
            down.start();

            // mod TCP -> host UDP (upstream)
            try {
                for (;;) {
                    // A zero length is allowed and sends an empty datagram.
                    int len = din.readUnsignedShort();
                    byte[] data = new byte[len];
                    din.readFully(data);
                    udp.send(new DatagramPacket(data, len, target));
                }
            } catch (IOException ignored) {
                // connection ended
            } finally {
                udp.close();
                closeQuietly(c);
            }
        }
    }
}
