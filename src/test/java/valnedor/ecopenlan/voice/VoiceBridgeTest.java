/*
 * Publishes the stub integrated server, starts VoiceBridge's proxy with that server's port as both
 * arguments, and opens an ingress whose port clients use in place of the server's. The stub serves
 * game TCP and voice UDP on one port number. One case sends ordinary game traffic through the
 * ingress and checks the plain-connection count while it is open and after it closes. The other
 * sends VoiceBridge.MAGIC with a length-prefixed payload and expects the voice server's echo back
 * in the same framing.
 */
package valnedor.ecopenlan.voice;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import net.minecraft.client.server.IntegratedServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import valnedor.ecopenlan.GameClient;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;

class VoiceBridgeTest {
    final IntegratedServer game = new IntegratedServer();
    /**
     * A new ingress for each case, so plainCount starts from zero.
     */
    VoiceBridge.Ingress ingress;

    @BeforeEach
    void start() throws Exception {
        game.publish();
        VoiceBridge.startProxy(game.getPort(), game.getPort());
        ingress = VoiceBridge.newIngress();
    }

    @AfterEach
    void stop() {
        VoiceBridge.stop();
        game.stop();
    }

    @Test
    void plainGameConnectionsAreForwardedWholeAndCounted() throws Exception {
        // "이" starts with 0xEC, the magics' first byte, and is still the game's.
        try (GameClient plain = new GameClient("127.0.0.1:" + ingress.port, "이름")) {
            plain.say("hi");
            // The stub server sends each line back as "<NAME> line", so this reply shows the hello
            // and the chat both passed through the bridge, in both directions.
            assertEquals("<이름> hi", plain.next());
            assertEquals(1, ingress.plainCount());
        }
        // The count falls some time after the socket closes, so it is polled up to 50 times at 100
        // ms, about five seconds, before asserting zero.
        for (int i = 0; i < 50 && ingress.plainCount() > 0; i++) Thread.sleep(100);
        assertEquals(0, ingress.plainCount());
    }

    @Test
    void theVoiceMagicFramesDatagramsToTheVoicePort() throws Exception {
        try (Socket s = new Socket("127.0.0.1", ingress.port)) {
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            out.write(VoiceBridge.MAGIC);
            // Frame layout: the magic, then a two-byte big-endian length (5 here), then that many
            // payload bytes.
            out.writeShort(5);
            out.write("hello".getBytes(UTF_8));
            DataInputStream in = new DataInputStream(s.getInputStream());
            // The echo comes back framed the same way, as an unsigned short length followed by the
            // bytes.
            byte[] echo = new byte[in.readUnsignedShort()];
            in.readFully(echo);
            assertEquals("hello", new String(echo, UTF_8));
            // A connection that opened with the magic is not counted as plain game traffic.
            assertEquals(0, ingress.plainCount());
        }
    }
}
