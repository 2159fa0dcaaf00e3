/*
 * Carries one game TCP stream across a sequence of tunnel connections (carriers), on both host and
 * friend side, so a carrier can drop and be replaced without closing the game connection. Outgoing
 * bytes stay in a buffer keyed by absolute stream offset until the peer acknowledges them; on each
 * attach the peer's received count trims that buffer and the missing tail is replayed. localPump
 * feeds game bytes into the buffer, and one reader thread per carrier dispatches incoming frames.
 * The watchdog sends acks and enforces timeouts, and on the friend side maintain redials when the
 * tunnel address changes.
 */
package valnedor.ecopenlan.resume;

import valnedor.ecopenlan.voice.VoiceBridge;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.function.Consumer;

/** Ядро резюмируемого потока между игрой и хостом через сменяемые туннели.
 * Одна реализация для обеих сторон.
 *
 * Обе стороны держат ограниченный буфер отправленных, но не подтверждённых
 * байтов; разрыв не роняет сессию, новый носитель сообщает, сколько байт
 * получено, и пересылается только недостающий хвост. Голос передаётся по
 * тому же носителю.
 */
public final class ResumeSession {

    public static final byte[] MAGIC = {(byte) 0xEC, 0x0F, 0x52, 0x53};
    public static final int T_DATA = 1, T_ACK = 2, T_VOICE = 3, T_ADDR = 4, T_CLOSE = 5;
    /**
     * sendData blocks while a write would push the retained bytes past CAP.
     */
    public static final int CAP = 8 * 1024 * 1024;          // макс. неподтверждённых байтов
    /**
     * The reader rejects larger data frames, and writeData splits its writes to stay within this
     * size.
     */
    private static final int MAX_DATA_FRAME = 4 * 1024 * 1024; // макс. размер одного кадра данных

    /**
     * Receives user-facing status messages from note and may be null.
     */
    public static volatile Consumer<String> notifier;

    /**
     * The friend picks this id at random, and the host reuses the id read from the carrier header
     * as its map key.
     */
    public final long id;
    private final Socket local;
    private final ClientLink link;
    private final int voicePort;               // UDP-порт, куда хост отправляет кадры T_VOICE
    /**
     * Run once by closeSession so the owner can forget this session.
     */
    private final Runnable onClosed;

    /**
     * lock guards the send buffer, the carrier fields and every carrier write. recvLock guards the
     * receive side, so onData can write to the game socket without holding up senders.
     */
    private final Object lock = new Object();
    private final Object recvLock = new Object();

    // Буфер keep-and-replay. bufBase - абсолютное смещение байта buf[0] (байты до него уже подтверждены приёмником).
    private byte[] buf = new byte[8192];
    private long bufBase;
    private int bufLen;
    /**
     * The reader thread writes this without taking lock, so senders pick up new acks only through
     * applyAck.
     */
    private volatile long pendingAck;          // приёмник подтвердил столько абсолютных байтов
    private Carrier carrier;                   // текущий живой носитель (или null)
    /**
     * Holds the whole address string the friend dialed; maintain compares it with link.addr() to
     * decide whether to redial.
     */
    private String carrierAddr;                // его адрес, для дедупликации привязки
    /**
     * Once set, later attaches are reported as resumes and the friend's handshake sends flag 1.
     */
    private boolean everAttached;
    /**
     * Start of the current period without a carrier; the watchdog closes the session when this
     * period lasts too long.
     */
    private long noCarrierSince = System.currentTimeMillis();
    private boolean localEof;
    /**
     * Time of local EOF; the watchdog closes the session 20 seconds after it even if the peer
     * never finishes.
     */
    private long eofAt;

    // Приёмная сторона
    private volatile long recvCount;           // сколько байтов получено (абсолютно)
    /**
     * Stays -1 until a close frame arrives.
     */
    private long finOffset = -1;               // абсолютный конец потока, взятый из FIN
    /**
     * Set once all bytes up to finOffset have arrived; after that, data is still counted but no
     * longer written to the game socket.
     */
    private volatile boolean remoteClosed;
    private DatagramSocket voiceUdp;

    public volatile boolean closed;

    /**
     * link is null on the host, which is what isHost tests.
     */
    private ResumeSession(long id, Socket local, ClientLink link, int voicePort, Runnable onClosed) {
        this.id = id;
        this.local = local;
        this.link = link;
        this.voicePort = voicePort;
        this.onClosed = onClosed;
    }

    public static ResumeSession host(long id, Socket mc, int voicePort, Runnable onClosed) {
        ResumeSession s = new ResumeSession(id, mc, null, voicePort, onClosed);
        s.startThreads();
        return s;
    }

    public static ResumeSession friend(ClientLink link, Socket local, Runnable onClosed) {
        long id = new SecureRandom().nextLong();
        // Voice port 0 is never used on the friend side, because the friend hands voice to
        // ClientLink.voiceSink.
        ResumeSession s = new ResumeSession(id, local, link, 0, onClosed);
        s.startThreads();
        return s;
    }

    private boolean isHost() { return link == null; }

    private void startThreads() {
        daemon("ECOpenLan-Resume-Local", this::localPump);
        daemon("ECOpenLan-Resume-Watch", this::watchdog);
        // Only the friend dials; the host waits for carriers in ResumeHost.attach.
        if (!isHost()) daemon("ECOpenLan-Resume-Connect", this::maintain);
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name); t.setDaemon(true); t.start();
    }

    public boolean hasCarrier() { synchronized (lock) { return carrier != null; } }

    public long recvCount() { synchronized (recvLock) { return recvCount; } }

    // ---- локальный поток: сырые MC-байты -> keep-and-replay -> носители ----
    private void localPump() {
        byte[] b = new byte[16384];
        try {
            InputStream in = local.getInputStream();
            int n;
            while (!closed && (n = in.read(b)) >= 0) sendData(b, n);
        } catch (IOException | InterruptedException ignore) {}
        // Reached on game EOF, on a read error or when the session closes, and marks the outgoing
        // stream as finished.
        synchronized (lock) {
            if (localEof) return;
            localEof = true; eofAt = System.currentTimeMillis();
            Carrier c = carrier;
            if (c != null) {
                // The close frame carries the stream's end offset, bufBase + bufLen; if there is
                // no carrier now, attach sends it to the next one.
                try { c.writeClose(bufBase + bufLen); }
                catch (IOException e) { dropCarrier(c); }
            }
        }
    }

    private void applyAck() {
        long a = pendingAck;
        // drop is the number of leading bytes the ack newly covers; an ack at or below bufBase, or
        // beyond the buffered end, changes nothing.
        long drop = a - bufBase;
        if (drop <= 0 || drop > bufLen) return;
        // Example: bufBase 1000, bufLen 500 and ack 1200 give drop 200, so the last 300 bytes move
        // to the front and bufBase becomes 1200.
        System.arraycopy(buf, (int) drop, buf, 0, bufLen - (int) drop);
        bufLen -= (int) drop; bufBase = a;
        lock.notifyAll(); // снимает backpressure у sendData
    }

    private void sendData(byte[] b, int n) throws InterruptedException {
        synchronized (lock) {
            applyAck();
            // Acks arrive only through pendingAck, so the wait times out every 200 ms to re-check
            // it; the notifyAll in closeSession also ends the wait.
            while (!closed && bufLen + n > CAP) {
                lock.wait(200); // backpressure: MC ждёт подтверждения, вместо OOM
                applyAck();
            }
            if (closed) return;
            // Grows by doubling, or straight to the needed size when that is larger, and never
            // shrinks.
            if (bufLen + n > buf.length) buf = Arrays.copyOf(buf, Math.max(buf.length * 2, bufLen + n));
            System.arraycopy(b, 0, buf, bufLen, n);
            // The absolute offset of the first new byte goes into the frame, so the receiver can
            // drop duplicates after a replay.
            long off = bufBase + bufLen;
            bufLen += n;
            Carrier c = carrier;
            if (c != null) {
                // A failed write only drops the carrier; the bytes stay buffered and are replayed
                // on the next one.
                try { c.writeData(off, b, 0, n); }
                catch (IOException e) { dropCarrier(c); }
            }
        }
    }

    // ---- присоединение носителя: переиграть то, чего ему не хватает, потом запустить читатель ----
    // peerRecv - абсолютное значение recvCount() удалённой стороны. Пересылаем
    // только недостающий ей хвост.
    public void attach(Carrier c, long peerRecv, String addr) {
        synchronized (lock) {
            if (closed) { c.close(); return; }
            Carrier old = carrier;
            // The new carrier becomes current before the replay, so frames written from then on go
            // only to it.
            carrier = c; carrierAddr = addr;
            boolean switched = old != null && old != c, resumed = everAttached; everAttached = true;
            // всё, что удалённая сторона уже получила, считается подтверждённым
            if (peerRecv > pendingAck) pendingAck = peerRecv;
            applyAck();
            try {
                // Example: peerRecv 1500, bufBase 1200 and bufLen 600 give from 1500 and end 1800,
                // so 300 bytes starting at buf index 300 are resent; the max keeps the index from
                // going negative.
                long from = Math.max(peerRecv, bufBase);
                long end = bufBase + bufLen;
                if (from < end) c.writeData(from, buf, (int) (from - bufBase), (int) (end - from));
                // Repeats the end offset on every new carrier, so a close sent on an earlier
                // carrier is not lost.
                if (localEof) c.writeClose(bufBase + bufLen);
                String cur = ResumeHost.currentAddr;
                // Only the host announces tunnel addresses, and each new carrier gets the current
                // one.
                if (isHost() && cur != null) c.writeAddr(cur);
            } catch (IOException e) { dropCarrier(c); return; }
            // старый носитель закрываем только после успешной переигровки на новый
            if (old != null && old != c) old.close();
            // The first attach of a session is silent; later ones are reported as resumes.
            if (resumed) note("Соединение возобновлено через " + addr + (switched ? " (переключение)" : ""));
        }
        // The reader starts only after a successful replay, because a failed replay returns
        // earlier; the reader ends by dropping its carrier.
        daemon("ECOpenLan-Resume-Reader", () -> carrierReader(c));
    }

    private void note(String m) {
        System.out.println("[ECOpenLan][resume] " + m);
        Consumer<String> n = notifier;
        if (n != null) n.accept(m);
    }

    private void dropCarrier(Carrier c) {
        synchronized (lock) {
            // Only the current carrier is cleared, so a late failure on a replaced carrier does
            // not detach the newer one; the socket is closed either way.
            if (carrier == c) { carrier = null; carrierAddr = null; noCarrierSince = System.currentTimeMillis(); }
        }
        c.close();
    }

    // ---- читатель: кадры по носителю, либо в MC, либо в голос ----
    private void carrierReader(Carrier c) {
        try {
            DataInputStream in = c.in;
            while (!closed) {
                // Every frame starts with a type byte, and an unknown type throws and ends this
                // carrier.
                int type = in.readUnsignedByte();
                switch (type) {
                    case T_DATA -> {
                        long off = in.readLong();
                        int len = in.readInt();
                        if (len < 0 || len > MAX_DATA_FRAME) throw new IOException("bad len: " + len);
                        byte[] d = new byte[len];
                        in.readFully(d);
                        onData(off, d);
                    }
                    case T_ACK -> {
                        long a = in.readLong();
                        // Acks only move forward, and applyAck applies them later under lock.
                        if (a > pendingAck) pendingAck = a;
                    }
                    case T_VOICE -> {
                        int len = in.readUnsignedShort();
                        byte[] d = new byte[len];
                        in.readFully(d);
                        onVoice(d);
                    }
                    case T_ADDR -> {
                        String a = in.readUTF();
                        // Only the friend has a link to update, so the host ignores address
                        // frames.
                        if (link != null) link.setAddr(a);
                    }
                    case T_CLOSE -> {
                        long fin = in.readLong();
                        synchronized (recvLock) { finOffset = fin; checkFin(); }
                    }
                    default -> throw new IOException("bad frame " + type);
                }
            }
        } catch (IOException e) {
            // Reached on any carrier error or read timeout; the session itself stays open for the
            // next carrier.
            if (!closed) System.out.println("[ECOpenLan][resume] carrier interrupted after receiving " + recvCount + " bytes: " + e);
        } finally {
            dropCarrier(c);
        }
    }

    private void onData(long off, byte[] d) throws IOException {
        synchronized (recvLock) {
            long end = off + d.length;
            // Example: with recvCount 100, a frame at offset 80 with 50 bytes gives end 130 and
            // skip 20, so 30 new bytes go to the game and recvCount becomes 130. A frame ending at
            // or before 100 is dropped.
            if (end <= recvCount) return;        // полностью перереплейнуто, уже отдано
            // A frame that starts past recvCount throws, which drops the carrier; the next
            // handshake reports recvCount, so the replay resumes from there.
            if (off > recvCount) throw new IOException("gap"); // разрыв в потоке
            int skip = (int) (recvCount - off);
            if (!remoteClosed) {
                try { local.getOutputStream().write(d, skip, d.length - skip); }
                catch (IOException e) { closeSession(); return; }
            }
            // recvCount advances even after remoteClosed, so acks keep freeing the peer's buffer.
            recvCount = end; // подтверждение уходит из watchdog
            checkFin();
        }
    }

    private void checkFin() {
        // Called both from onData and from the close frame, so the game socket is closed once,
        // whichever of FIN and the final data arrives last.
        if (finOffset >= 0 && recvCount >= finOffset && !remoteClosed) {
            remoteClosed = true;
            VoiceBridge.closeQuietly(local); // всё до FIN получено - закрываем локальный сокет
        }
    }

    // ---- голос: на хосте кадры уходят в локальный голосовой UDP-порт, у друга - в ClientLink.voiceSink ----
    private void onVoice(byte[] d) {
        if (!isHost()) { Consumer<byte[]> s = ClientLink.voiceSink; if (s != null) s.accept(d); return; }
        try {
            DatagramSocket u;
            // Synchronized on this rather than lock, so creating the socket does not hold up
            // carrier writes.
            synchronized (this) {
                if (voiceUdp == null && !closed) {
                    // One socket per session, bound to a system-chosen port; voiceDown relays the
                    // packets that come back to it.
                    voiceUdp = new DatagramSocket();
                    DatagramSocket fu = voiceUdp;
                    daemon("ECOpenLan-Resume-VoiceDown", () -> voiceDown(fu));
                }
                u = voiceUdp;
            }
            if (u != null) u.send(new DatagramPacket(d, d.length, new InetSocketAddress("127.0.0.1", voicePort)));
        } catch (IOException ignore) {}
    }

    private void voiceDown(DatagramSocket u) {
        byte[] b = new byte[65535];
        DatagramPacket p = new DatagramPacket(b, b.length);
        try {
            while (!u.isClosed()) {
                // The length is reset before each receive, because receive shrinks it to the size
                // of the last packet.
                p.setLength(b.length);
                u.receive(p);
                // The copy keeps only the received bytes, because b is reused for the next packet.
                sendVoice(Arrays.copyOf(b, p.getLength()));
            }
        } catch (IOException ignore) {}
    }

    public void sendVoice(byte[] d) {
        synchronized (lock) {
            Carrier c = carrier;
            if (c == null) return; // друг не в эфире: голос потерян, игровой канал продолжает работать
            // Writing under lock keeps voice frames from interleaving with data frames on the same
            // stream.
            try { c.writeVoice(d); }
            catch (IOException e) { dropCarrier(c); }
        }
    }

    public void sendAddr(String a) {
        synchronized (lock) {
            Carrier c = carrier;
            if (c == null) return;
            try { c.writeAddr(a); }
            catch (IOException e) { dropCarrier(c); }
        }
    }

    // ---- watchdog: раз в секунду шлёт ack и закрывает зависшие или завершённые сессии ----
    private void watchdog() {
        int tick = 0;
        while (!closed) {
            try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
            long now = System.currentTimeMillis();
            synchronized (lock) {
                applyAck();
                if (carrier == null) {
                    // чуть дольше у хоста, чем у друга: друг ре-диалит, хосту только ждать
                    if (now - noCarrierSince > (isHost() ? 120_000 : 60_000)) {
                        note("Нет соединения слишком долго, сессия закрыта");
                        closeSession();
                        return;
                    }
                } else if (tick % 3 == 0) {
                    // With a one-second sleep and tick % 3, an ack of recvCount goes out about
                    // every 3 seconds, starting on the first pass.
                    try { carrier.writeAck(recvCount); }
                    catch (IOException e) { dropCarrier(carrier); }
                }
                // Ends the session when both directions have finished, or 20 seconds after local
                // EOF in any case.
                if ((localEof && remoteClosed) || (localEof && now - eofAt > 20_000)) {
                    closeSession();
                    return;
                }
            }
            tick++;
        }
    }

    // ---- переподключение друга к текущему адресу хоста ----
    private void maintain() {
        while (!closed) {
            String want = link.addr();
            String have; synchronized (lock) { have = carrierAddr; }
            // Redials when the link's address differs from the carrier's, including when no
            // carrier is attached. After a failure it waits 1.5 seconds; otherwise it polls every
            // 400 ms.
            if (want != null && !want.equals(have)) {
                try { connectCarrier(want); }
                catch (Exception e) { System.out.println("[ECOpenLan][resume] connect " + want + " failed: " + e); sleep(1500); continue; }
            }
            sleep(400);
        }
    }

    private static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException ignore) {} }

    private void connectCarrier(String want) throws IOException {
        // Alternatives separated by '|' are tried in order until one attaches. Each gets 5 seconds
        // when there are several, and 8 seconds when there is only one.
        String[] all = want.split("\\|");
        IOException last = null;
        for (String one : all) {
            if (closed) return;
            // want is passed instead of one, so carrierAddr holds the full string that maintain
            // compares.
            try { connectCarrier(want, one.trim(), all.length > 1 ? 5000 : 8000); return; }
            catch (IOException e) {
                last = e;
                System.out.println("[ECOpenLan][resume] " + one + " недоступен: " + e);
            }
        }
        if (last != null) throw last;
    }

    private void connectCarrier(String want, String one, int timeoutMs) throws IOException {
        // The host is everything before the last colon and the port is everything after it; a
        // value without a colon throws from substring.
        int i = one.lastIndexOf(':');
        String host = one.substring(0, i);
        int port = Integer.parseInt(one.substring(i + 1));
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), timeoutMs);
            s.setTcpNoDelay(true);
            s.setSoTimeout(30_000);
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            DataInputStream in = new DataInputStream(s.getInputStream());
            // Handshake: MAGIC, the flag, the session id and this side's received count go out,
            // and a status byte and the host's received count come back, matching
            // ResumeHost.attach.
            out.write(MAGIC);
            out.writeByte(everAttached ? 1 : 0);
            out.writeLong(id);
            out.writeLong(recvCount());
            out.flush();
            int status = in.readUnsignedByte();
            long hostRecv = in.readLong();
            if (status != 0) {
                s.close();
                note("Хост не знает эту сессию, закрываю");
                closeSession();
                return;
            }
            attach(new Carrier(s, in, out), hostRecv, want);
        } catch (IOException e) {
            // On a connect or handshake failure the socket is closed before the error is rethrown.
            VoiceBridge.closeQuietly(s);
            throw e;
        }
    }

    public void closeSession() {
        Carrier c;
        synchronized (lock) {
            // Only the first call closes the sockets and runs onClosed; later calls return here.
            if (closed) return;
            closed = true;
            // Wakes any sendData call that is blocked on backpressure.
            lock.notifyAll();
            c = carrier;
        }
        VoiceBridge.closeQuietly(local);
        if (c != null) c.close();
        DatagramSocket u; synchronized (this) { u = voiceUdp; }
        if (u != null) u.close();
        if (onClosed != null) onClosed.run();
    }

    // ---- носитель: одно соединение через туннель, кадры пишутся под lock сессии, читаются одним потоком ----
    public static final class Carrier {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;

        Carrier(Socket socket, DataInputStream in, DataOutputStream out) {
            this.socket = socket; this.in = in; this.out = out;
        }

        void writeData(long off, byte[] b, int o, int n) throws IOException {
            while (n > 0) {
                // Example: 10 MiB is sent as frames of 4, 4 and 2 MiB, each carrying its own
                // offset.
                int size = Math.min(n, MAX_DATA_FRAME);
                out.writeByte(T_DATA);
                out.writeLong(off);
                out.writeInt(size);
                out.write(b, o, size);
                out.flush();
                off += size; o += size; n -= size;
            }
        }

        void writeAck(long v) throws IOException { out.writeByte(T_ACK); out.writeLong(v); out.flush(); }

        void writeVoice(byte[] d) throws IOException {
            // The length is sent as 16 bits, matching readUnsignedShort on the reader, and a UDP
            // payload from voiceDown fits in that.
            out.writeByte(T_VOICE); out.writeShort(d.length); out.write(d); out.flush();
        }

        void writeAddr(String a) throws IOException { out.writeByte(T_ADDR); out.writeUTF(a); out.flush(); }

        void writeClose(long fin) throws IOException { out.writeByte(T_CLOSE); out.writeLong(fin); out.flush(); }

        void close() { VoiceBridge.closeQuietly(socket); }
    }
}
