/*
 * Runs a real TunnelRotator with the stubs/bin programs against the game and proxy in this JVM.
 * Settings is static and is set to a 3 s rotation and a 1 s overlap before each test. The listener
 * pushes addresses, prefixed with the first flag, into published and messages into errors. Each
 * test sets providers before start(), because the rotation reads it at every generation.
 */
package valnedor.ecopenlan.tunnel;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.server.IntegratedServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import valnedor.ecopenlan.GameClient;
import valnedor.ecopenlan.config.Settings;
import valnedor.ecopenlan.resume.ResumeHost;
import valnedor.ecopenlan.voice.VoiceBridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TunnelRotatorTest {
    final BlockingQueue<String> published = new LinkedBlockingQueue<>();
    final BlockingQueue<String> errors = new LinkedBlockingQueue<>();
    final IntegratedServer game = new IntegratedServer();
    final TunnelRotator rotator = new TunnelRotator(new TunnelRotator.Listener() {
        @Override
        public void onAddress(String hp, boolean first) { published.add(first + " " + hp); }

        @Override
        public void onError(String message) { errors.add(message); }
    });

    @BeforeEach
    void start() throws Exception {
        game.publish();
        VoiceBridge.startProxy(game.getPort(), game.getPort());
        // The rotator clamps nothing itself, so these direct values take effect even though they
        // are below the bounds Settings.load keeps.
        Settings.rotateSeconds = 3;
        Settings.overlapSeconds = 1;
    }

    @AfterEach
    void stop() {
        rotator.stop();
        VoiceBridge.stop();
        game.stop();
    }

    /**
     * Takes the next publication, such as "true host:port|host:port", checks its first flag and
     * returns the address part.
     */
    String next(boolean first) throws InterruptedException {
        String p = published.poll(20, TimeUnit.SECONDS);
        assertNotNull(p);
        assertTrue(p.startsWith(first + " "), p);
        return p.substring(p.indexOf(' ') + 1);
    }

    @Test
    void publishesEveryProviderInOrderAndRotates() throws Exception {
        Settings.providers = "pinggy,bore,serveo";
        rotator.start();
        String hp = next(true);
        String[] one = hp.split("\\|");
        assertEquals(3, one.length);
        assertTrue(one[0].startsWith("local.a.free.pinggy.link:"));
        assertTrue(one[1].startsWith("bore.pub:"));
        assertTrue(one[2].startsWith("serveo.net:"));
        assertEquals(hp, ResumeHost.currentAddr);
        assertEquals(hp, VoiceBridge.getTunnelHost());
        try (GameClient c = new GameClient(one[2], "tester")) {
            c.say("hi");
            assertEquals("<tester> hi", c.next());
        }

        String[] two = next(false).split("\\|");
        assertNotEquals(one[0], two[0]);
        // After the 1 s overlap the first pinggy tunnel must close, since no plain connection
        // holds it.
        assertTrue(GameClient.refused(one[0]));

        rotator.stop();
        assertTrue(GameClient.refused(two[1]));
        // Nothing must be published for a full rotation period after stop().
        assertNull(published.poll(Settings.rotateSeconds + 2, TimeUnit.SECONDS));
    }

    @Test
    void anUnknownProviderIsReportedAndTheOthersPublished() throws Exception {
        Settings.providers = "pinggy,nosuch";
        rotator.start();
        // The unknown provider fails at once, before the pinggy tunnel is published.
        assertTrue(errors.poll(20, TimeUnit.SECONDS).contains("nosuch"));
        assertTrue(next(true).matches("local\\.a\\.free\\.pinggy\\.link:\\d+"));
    }

    @Test
    void aTunnelProgramThatEndsByItselfIsReported() throws Exception {
        Settings.providers = "pinggy";
        rotator.start();
        String hp = next(true);
        // Kills every child process of this JVM, here only the pinggy program, so its reader sees
        // the stream end.
        ProcessHandle.current().children().forEach(ProcessHandle::destroy);
        String error = errors.poll(20, TimeUnit.SECONDS);
        assertNotNull(error);
        // The tunnel dropped after coming up, so the message names both the provider and its
        // address.
        assertTrue(error.contains("pinggy") && error.contains(hp), error);
    }

    @Test
    void anOldGenerationStaysWhileAPlainConnectionUsesIt() throws Exception {
        Settings.providers = "bore";
        rotator.start();
        String old = next(true);
        try (GameClient c = new GameClient(old, "tester")) {
            next(false);
            // The overlap has passed, yet the open plain connection keeps the old generation
            // alive.
            Thread.sleep((Settings.overlapSeconds + 2) * 1000L);
            c.say("still here");
            assertEquals("<tester> still here", c.next());
            // The old address still takes new connections while one is open.
            new GameClient(old, "another").close();
        }
        assertTrue(GameClient.refused(old));
        // The retire ends the tunnel on purpose, and that ending must not be reported as an error.
        assertFalse(errors.stream().anyMatch(e -> e.contains("bore")), errors.toString());
    }
}
