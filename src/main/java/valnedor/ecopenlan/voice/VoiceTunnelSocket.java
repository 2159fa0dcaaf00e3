/*
 * Three sources feed one blocking queue that read() drains: a UDP socket with its reader thread, a
 * TCP tunnel opened on first use with its own reader thread, and the resume link's sink. send()
 * picks the path per packet. Tunnel addresses use the resume session when one exists and the TCP
 * framing otherwise, while other addresses go out as plain UDP. close() unhooks the sink only if
 * it is still this socket's, closes both sockets and queues a poison packet so a blocked read()
 * throws. open() must run before send(), since the UDP socket is created only there.
 */
package valnedor.ecopenlan.voice;

import de.maxhenkel.voicechat.api.ClientVoicechatSocket;
import de.maxhenkel.voicechat.api.RawUdpPacket;

import valnedor.ecopenlan.resume.ClientLink;
import valnedor.ecopenlan.resume.ResumeSession;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

/**
 * Replacement {@link ClientVoicechatSocket} for mod clients. Packets to a pinggy tunnel
 * address go through the active resume session if there is one, otherwise they are framed
 * as [u16 length][bytes] inside a TCP connection opened with {@link VoiceBridge#MAGIC}.
 * Packets to any other address are ordinary UDP.
 */
public class VoiceTunnelSocket implements ClientVoicechatSocket {

    /** Queued on close to wake the reader. */
    private static final RawUdpPacket POISON = new Packet(new byte[0], null);

    /** Source address attached to voice packets delivered through the resume link. */
    private static final SocketAddress LINK_ADDR =
            new InetSocketAddress("127.0.0.1", 1);
    /**
     * Kept as a field so close() can check by identity that ClientLink.voiceSink still points at
     * this socket before clearing it, leaving a newer socket's sink in place.
     */
    private final Consumer<byte[]> linkSink = data ->
            this.queue.offer(new Packet(data, LINK_ADDR));

    private final BlockingQueue<RawUdpPacket> queue = new LinkedBlockingQueue<>();
    private final Object tcpLock = new Object();
    private DatagramSocket udp;
    private Socket tcp;
    private DataOutputStream tcpOut;
    /**
     * Starts true, so isClosed() reports true and send() drops packets until open() runs.
     */
    private volatile boolean closed = true;

    @Override
    public void open() throws Exception {
        udp = new DatagramSocket();
        closed = false;
        ClientLink.voiceSink = linkSink;
        Thread t = new Thread(this::udpReadLoop, "ECOpenLan-Voice-UdpRead");
        t.setDaemon(true);
        t.start();
    }

    @Override
    public RawUdpPacket read() throws Exception {
        // Blocks until a packet or the poison marker arrives.
        RawUdpPacket p = queue.take();
        if (p == POISON) {
            throw new IllegalStateException("closed");
        }
        return p;
    }

    @Override
    public void send(byte[] data, SocketAddress address) throws Exception {
        // Packets are dropped silently when closed or when the address is not an
        // InetSocketAddress.
        if (closed || !(address instanceof InetSocketAddress target)) return;
        if (isTunnel(target)) {
            ResumeSession link = ClientLink.voiceSession();
            if(link != null) {
                link.sendVoice(data);
            } else {
                sendTcp(data, target);
            }
        } else {
            udp.send(new DatagramPacket(data, data.length, target));
        }
    }

    @Override
    public void close() {
        closed = true;
        if (ClientLink.voiceSink == linkSink)
            ClientLink.voiceSink = null;
        if (udp != null) udp.close();
        synchronized (tcpLock) { dropTcp(); }
        // Clearing first makes the poison marker the next packet taken, instead of sitting behind
        // stale voice data.
        queue.clear();
        queue.offer(POISON);
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    private static boolean isTunnel(InetSocketAddress a) {
        String h = a.getHostString();
        // The test is a case-insensitive substring match on the host string, with no DNS lookup;
        // "x.PINGGY.link" counts as a tunnel.
        return h != null && h.toLowerCase().contains("pinggy");
    }

    private void udpReadLoop() {
        byte[] buf = new byte[65535];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        try {
            while (!closed) {
                // receive() shrinks the packet length to the last datagram's size, so it is reset
                // each time or later datagrams would be cut short.
                p.setLength(buf.length);
                udp.receive(p);
                // The buffer is reused for the next receive, so each queued packet needs its own
                // copy.
                byte[] copy = new byte[p.getLength()];
                System.arraycopy(buf, 0, copy, 0, copy.length);
                queue.offer(new Packet(copy, p.getSocketAddress()));
            }
        } catch (IOException ignored) {
            // Socket closed, done.
        }
    }

    private void sendTcp(byte[] data, InetSocketAddress target) {
        synchronized (tcpLock) {
            try {
                // The connection is opened lazily on the first send, or again after dropTcp()
                // cleared it. A failed connect lands in the catch, so the next send retries.
                if (tcp == null) connectTcp(target);
                // The length prefix matches the readUnsignedShort framing in VoiceBridge's voice
                // bridge.
                tcpOut.writeShort(data.length);
                tcpOut.write(data);
                tcpOut.flush();
            } catch (IOException e) {
                System.out.println("[ECOpenLan][voice] tcp send failed: " + e);
                dropTcp();
            }
        }
    }

    private void connectTcp(InetSocketAddress target) throws IOException {
        Socket s = new Socket();
        s.connect(target, 8000);
        s.setTcpNoDelay(true);
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        // Sending MAGIC first makes the proxy route this connection to voice instead of the game
        // port.
        out.write(VoiceBridge.MAGIC);
        out.flush();
        tcp = s;
        tcpOut = out;
        Thread t = new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (!closed) {
                    int len = in.readUnsignedShort();
                    byte[] data = new byte[len];
                    in.readFully(data);
                    // Replies are tagged with the tunnel address so the voice client sees them
                    // coming from where it sent.
                    queue.offer(new Packet(data, target));
                }
            } catch (IOException ignored) {
                // Connection lost; drop so the next send reconnects.
            } finally {
                synchronized (tcpLock) {
                    // A reader whose socket was already replaced must not drop the newer
                    // connection.
                    if (tcp == s) dropTcp();
                }
            }
        }, "ECOpenLan-Voice-TcpRead");
        t.setDaemon(true);
        t.start();
    }

    private void dropTcp() {
        VoiceBridge.closeQuietly(tcp);
        tcp = null;
        tcpOut = null;
    }

    private static final class Packet implements RawUdpPacket {
        private final byte[] data;
        private final SocketAddress address;
        /**
         * Set when the packet object is built, which is when it is queued.
         */
        private final long timestamp = System.currentTimeMillis();

        Packet(byte[] data, SocketAddress address) {
            this.data = data;
            this.address = address;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public SocketAddress getSocketAddress() {
            return address;
        }
    }
}
