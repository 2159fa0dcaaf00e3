/*
 * Gives the game a loopback listening port and turns every accepted game connection into a
 * friend-side ResumeSession that reaches the host through a tunnel address. Only one link is
 * current at a time: open closes the previous one, and the static voiceSession looks up a session
 * on the current link. Sessions poll addr(), so an address received through setAddr makes each of
 * them redial the new tunnel.
 */
package valnedor.ecopenlan.resume;

import valnedor.ecopenlan.voice.VoiceBridge;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Клиентская сторона резюмируемого соединения. Игра подключается к
 * локальному 127.0.0.1:port, а под этим портом — сессия до хоста.
 * Адрес туннеля хоста задаётся при открытии и обновляется самим хостом
 * по сессии.
 */
public final class ClientLink {
    public static volatile Consumer<byte[]> voiceSink;

    private volatile String addr;
    private final ServerSocket server;
    private final List<ResumeSession> sessions = new CopyOnWriteArrayList<>();
    private volatile boolean closed;

    private static volatile ClientLink current;

    private ClientLink(String hostPort) throws IOException {
        this.addr = hostPort;
        this.server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, "ECOpenLan-Link-Accept");
        t.setDaemon(true);
        t.start();
    }

    public static synchronized int open(String hostPort) throws IOException {
        closeCurrent();
        ClientLink l = new ClientLink(hostPort);
        current = l;
        return l.server.getLocalPort();
    }

    public static synchronized void closeCurrent() {
        ClientLink l = current;
        current = null;
        if (l != null) l.close();
    }

    public static ResumeSession voiceSession() {
        ClientLink l = current;
        if (l == null) return null;
        ResumeSession best = null;
        for (ResumeSession s : l.sessions) {
            // The loop keeps the last match, so the most recently accepted session with a live
            // carrier wins; the result is null when none has a carrier.
            if (!s.closed && s.hasCarrier()) best = s; // берём последнюю ожившую
        }
        return best;
    }

    public String addr() { return addr; }

    public void setAddr(String a) {
        // Null and unchanged values are ignored, so only a real change is logged and seen by the
        // sessions' reconnect loops.
        if (a != null && !a.equals(addr)) {
            System.out.println("[ECOpenLan][resume] новый адрес туннеля: " + a);
            addr = a;
        }
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                ResumeSession[] ref = new ResumeSession[1];
                // The one-element array lets the close callback refer to the session that friend
                // has not yet returned; the null check covers a callback that runs before the
                // assignment.
                ref[0] = ResumeSession.friend(this, s, () -> { if (ref[0] != null) sessions.remove(ref[0]); });
                sessions.add(ref[0]);
            } catch (IOException e) {
                // An accept failure after close ends the thread; any other failure is skipped and
                // accepting continues.
                if (closed) return;
            }
        }
    }

    private void close() {
        closed = true;
        VoiceBridge.closeQuietly(server);
        for (ResumeSession s : sessions) s.closeSession();
        sessions.clear();
    }
}
