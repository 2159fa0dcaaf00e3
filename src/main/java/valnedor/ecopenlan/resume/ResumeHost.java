/*
 * Host side of the resumable link. Each carrier connection from a tunnel is matched by session id
 * to an existing ResumeSession or, for a new session, to a fresh connection to the local game
 * port. Sessions are kept in a static map that their close callbacks clean up. setCurrentAddr
 * pushes the current tunnel address to every live carrier, and each new carrier receives it when
 * it attaches.
 */
package valnedor.ecopenlan.resume;

import valnedor.ecopenlan.voice.VoiceBridge;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Хостовая половина резюмируемого соединения: принимает носители из
 * туннелей и связывает их с сессиями к локальному порту игры.
 */
public final class ResumeHost {
    public static volatile String currentAddr;

    private ResumeHost() {}

    private static final Map<Long, ResumeSession> SESSIONS = new ConcurrentHashMap<>();

    public static void setCurrentAddr(String addr) {
        currentAddr = addr;
        for (ResumeSession s : new ArrayList<>(SESSIONS.values())) s.sendAddr(addr);
    }

    public static void closeAll() {
        currentAddr = null;
        for (ResumeSession s : new ArrayList<>(SESSIONS.values())) s.closeSession();
        SESSIONS.clear();
    }

    /**
     * Читает заголовок носителя (флаг, id сессии, сколько байт получил друг),
     * находит сессию или создаёт новую при флаге 0 и присоединяет к ней носитель.
     */
    public static void attach(Socket c, InputStream rawIn, int mcPort, int voicePort) throws IOException {
        DataInputStream in = new DataInputStream(rawIn);
        // Reading starts at the flag, so the caller must already have consumed the MAGIC bytes
        // that the friend sends first; flag 0 means the friend has never attached.
        int flag = in.readUnsignedByte();
        long id = in.readLong();
        long friendRecv = in.readLong();

        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(c.getOutputStream()));
        // Reads block for at most 30 seconds, and the peer's acks, sent about every 3 seconds,
        // keep a healthy carrier inside that limit.
        c.setSoTimeout(30000);
        ResumeSession s;
        // The lock makes lookup and creation one step, so two carriers with the same new id cannot
        // both open a game connection.
        synchronized (SESSIONS) {
            s = SESSIONS.get(id);
            if (s == null && flag == 0) {
                Socket mc = new Socket();
                mc.connect(new InetSocketAddress("127.0.0.1", mcPort), 5000);
                mc.setTcpNoDelay(true);
                s = ResumeSession.host(id, mc, voicePort, () -> SESSIONS.remove(id));
                SESSIONS.put(id, s);
            }
        }
        if (s == null) {
            // Status 1 tells the friend the id is unknown, and the friend then closes its session.
            out.writeByte(1); out.writeLong(0); out.flush();
            VoiceBridge.closeQuietly(c);
            return;
        }
        // The reply carries the host's received count, so the friend replays only the bytes after
        // it.
        out.writeByte(0); out.writeLong(s.recvCount()); out.flush();
        s.attach(new ResumeSession.Carrier(c, in, out), friendRecv, "tunnel");
    }
}
