/*
 * Publishes the stub server, puts VoiceBridge's proxy and an ingress in front of it, and opens a
 * VoiceTunnelSocket as the friend's voice socket. Each case sends one text and reads the echo. The
 * route is set by the destination and by whether a ClientLink is open: a loopback address, a
 * tunnel hostname with no link, or the same hostname with a link. The case is checked by the
 * address the reply reports. Teardown closes the socket, the link, the resume hosts, the bridge
 * and the server.
 */
package valnedor.ecopenlan.voice;

import java.net.InetSocketAddress;
import java.time.Duration;

import de.maxhenkel.voicechat.api.RawUdpPacket;
import net.minecraft.client.server.IntegratedServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import valnedor.ecopenlan.GameClient;
import valnedor.ecopenlan.resume.ClientLink;
import valnedor.ecopenlan.resume.ResumeHost;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

/** The host's voice server (UDP echo) behind the proxy; the friend's voice socket picks a path per packet. */
class VoiceTunnelSocketTest {
    final IntegratedServer game = new IntegratedServer();
    final VoiceTunnelSocket socket = new VoiceTunnelSocket();
    /**
     * Holds a tunnel-style hostname with the ingress port. Replies to packets sent here are
     * expected to report this same address unless a link is open.
     */
    InetSocketAddress tunnel;

    @BeforeEach
    void start() throws Exception {
        game.publish();
        VoiceBridge.startProxy(game.getPort(), game.getPort());
        tunnel = new InetSocketAddress("local.a.free.pinggy.link", VoiceBridge.newIngress().port);
        socket.open();
    }

    @AfterEach
    void stop() {
        socket.close();
        ClientLink.closeCurrent();
        ResumeHost.closeAll();
        VoiceBridge.stop();
        game.stop();
    }

    /**
     * Sends the text and waits at most ten seconds for the next packet. assertTimeoutPreemptively
     * runs the read on another thread and abandons it on timeout, so a lost packet fails the case
     * instead of hanging it. The packet is returned so callers can check its source address.
     */
    RawUdpPacket sendAndRead(String text, InetSocketAddress to) throws Exception {
        socket.send(text.getBytes(UTF_8), to);
        RawUdpPacket p = assertTimeoutPreemptively(Duration.ofSeconds(10), socket::read);
        assertEquals(text, new String(p.getData(), UTF_8));
        return p;
    }

    @Test
    void otherAddressesArePlainUdp() throws Exception {
        InetSocketAddress voiceServer = new InetSocketAddress("127.0.0.1", game.getPort());
        // The datagram went straight to the stub voice server, so the echo reports that server's
        // own address.
        assertEquals(voiceServer, sendAndRead("plain", voiceServer).getSocketAddress());
    }

    @Test
    void aTunnelAddressWithoutALinkGoesFramedOverTcp() throws Exception {
        // The reply travelled back through the ingress yet is reported as coming from the tunnel
        // address.
        assertEquals(tunnel, sendAndRead("framed", tunnel).getSocketAddress());
    }

    @Test
    void aTunnelAddressWithALinkGoesOverTheResumeSession() throws Exception {
        // ClientLink.open takes the tunnel as HOST:PORT and returns a local port, which the game
        // client then joins through.
        int local = ClientLink.open(tunnel.getHostString() + ":" + tunnel.getPort());
        try (GameClient friend = new GameClient("127.0.0.1:" + local, "friend")) {
            assertEquals(new InetSocketAddress("127.0.0.1", 1), sendAndRead("linked", tunnel).getSocketAddress());
        }
    }
}
