/*
 * Runs the game, the proxy and two ingresses in this JVM, plus a bore program in front of the
 * second. A friend talks through ClientLink to the first ingress. Three hundred lines are sent
 * across an address switch and a cut carrier, and they must come back in order, exactly once each.
 */
package valnedor.ecopenlan.resume;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.client.server.IntegratedServer;
import org.junit.jupiter.api.Test;
import valnedor.ecopenlan.GameClient;
import valnedor.ecopenlan.Program;
import valnedor.ecopenlan.voice.VoiceBridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ClientLinkTest {
    @Test
    void theGameStreamSurvivesANewAddressAndACutCarrierWithNothingLostOrDoubled() throws Exception {
        BlockingQueue<String> notes = new LinkedBlockingQueue<>();
        // The notifier's messages land in notes so the test can wait for the switch and the
        // resume.
        ResumeSession.notifier = notes::add;
        IntegratedServer game = new IntegratedServer();
        game.publish();
        VoiceBridge.startProxy(game.getPort(), game.getPort());
        VoiceBridge.Ingress first = VoiceBridge.newIngress();
        VoiceBridge.Ingress second = VoiceBridge.newIngress();
        String direct = "127.0.0.1:" + second.port;
        try (Program tunnel = new Program("stubs/bin/bore", "local", String.valueOf(second.port), "--to", "bore.pub")) {
            String tunnelled = tunnel.await("listening at (\\S+)").group(1);
            // ClientLink returns a local port that the friend connects to instead of the ingress.
            int local = ClientLink.open("127.0.0.1:" + first.port);
            try (GameClient friend = new GameClient("127.0.0.1:" + local, "friend")) {
                for (int i = 0; i < 100; i++) friend.say("line " + i);

                // The new list puts the tunnel first, so the link must switch to it.
                ResumeHost.setCurrentAddr(tunnelled + "|" + direct);
                Program.await(notes, "через " + tunnelled + ".* \\(переключение\\)$");
                for (int i = 100; i < 200; i++) friend.say("line " + i);

                tunnel.close();
                for (int i = 200; i < 300; i++) friend.say("line " + i);
                Program.await(notes, "возобновлено через " + tunnelled + "\\|" + direct + "$");

                // Each line is read back once, in order, with no gap or repeat.
                for (int i = 0; i < 300; i++) assertEquals("<friend> line " + i, friend.next());
                ClientLink.closeCurrent();
                // After closeCurrent the friend sees end of stream.
                assertNull(friend.next());
            }
        } finally {
            // ResumeHost and VoiceBridge state is static and is cleared so other tests start
            // fresh.
            ResumeHost.closeAll();
            VoiceBridge.stop();
            game.stop();
        }
    }
}
