/*
 * Drives the whole mod through Main as a user would. stdout is teed into printed line by line, and
 * type() posts commands to the client thread. Tests then wait for expected lines. The tests share
 * one client, one game directory and one printed queue, and run in order, each starting after the
 * previous one's leave. await() consumes every line it skips, so no later wait can match a line an
 * earlier wait passed over.
 */
package valnedor.ecopenlan;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The mod in the stand-in client, driven by typed commands as a user would; its printed lines are read back. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ECOpenLanTest {
    static final BlockingQueue<String> printed = new LinkedBlockingQueue<>();
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void startClient() throws Exception {
        PrintStream console = System.out;
        // Every byte still reaches the real console. A line is decoded only when whole, so
        // multi-byte Cyrillic characters are never split.
        System.setOut(new PrintStream(new OutputStream() {
            final ByteArrayOutputStream line = new ByteArrayOutputStream();

            @Override
            public synchronized void write(int b) {
                console.write(b);
                // '\r' is kept, so a CRLF line would end in it and fail patterns ending in $.
                if (b != '\n') line.write(b);
                else {
                    printed.add(line.toString(UTF_8));
                    line.reset();
                }
            }
        }, true, UTF_8));
        // Runs after stdout is replaced so no early line is lost.
        Main.start(gameDir);
    }

    static void type(String command) {
        // Commands run on the client thread, not on the test thread.
        Minecraft.getInstance().execute(() -> Main.command(command));
    }

    static String await(String regex) throws InterruptedException {
        // Every regex passed here needs a capture group, because its group 1 is returned.
        return Program.await(printed, regex).group(1);
    }

    @Test
    @Order(1)
    void startWritesTheDefaultSettings() throws Exception {
        // The defaults file exists right after start, before any command.
        Properties p = new Properties();
        try (var in = Files.newInputStream(gameDir.resolve("config/ecopenlan.properties"))) {
            p.load(in);
        }
        assertEquals("3300", p.getProperty("rotateSeconds"));
        assertEquals("45", p.getProperty("overlapSeconds"));
        assertEquals("pinggy,bore,serveo", p.getProperty("providers"));
    }

    @Test
    @Order(2)
    void multiplayerButtonWithoutAReachableAddress() throws Exception {
        type("multiplayer");
        await("^\\[screen\\] (ECO: адрес из буфера)$");
        type("press");
        await("^\\[button\\] (ECO: в буфере нет адреса)$");
        // Nothing listens on that address, so the button must report it unreachable.
        type("clip 127.0.0.1:10");
        type("press");
        await("^\\[button\\] (ECO: адрес недоступен/устарел)$");
    }

    @Test
    @Order(3)
    void withoutUPnPTheWorldGoesThroughTunnelsAndAFriendJoinsByTheButton() throws Exception {
        // No router program runs here, so the mod finds no UPnP gateway and falls back to tunnels.
        type("world");
        type("lan");
        await("(UPnP недоступен на роутере)");
        await("(Прямое подключение невозможно)");
        String pinggy = await("IP для друга: (local\\.a\\.free\\.pinggy\\.link:\\d+)$");
        String bore = await("IP для друга: (bore\\.pub:\\d+)$");
        String serveo = await("IP для друга: (serveo\\.net:\\d+)$");
        await("(Адрес\\(а\\) уже в буфере)");
        type("clip");
        // The clipboard holds every address joined by '|' in providers order.
        assertEquals(pinggy + "|" + bore + "|" + serveo, await("^\\[clip\\] (.*)$"));

        type("multiplayer");
        type("press");
        String local = await("^\\[connect\\] 127\\.0\\.0\\.1:(\\d+)$");
        await("^\\[joined\\] 127\\.0\\.0\\.1:(" + local + "),");
        type("say через туннель");
        await("^\\[chat\\] <\\S+> (через туннель)$");

        type("leave");
        // After leave, every tunnel address must stop accepting connections.
        assertTrue(GameClient.refused(pinggy));
        assertTrue(GameClient.refused(bore));
        assertTrue(GameClient.refused(serveo));
    }

    @Test
    @Order(4)
    void withAPublicRouterThePortIsMappedAndReleasedOnLeaving() throws Exception {
        // The router is started before lan. Because a failed search is never cached, the earlier
        // tests do not stop it from being found.
        try (Program router = Program.router("203.0.113.7")) {
            type("world");
            type("lan");
            String port = await("^\\[lan\\] opened on port (\\d+)$");
            await("(TCP \\+ UDP для войс-чата)");
            // With a mapped port, the friend is given the router's external address and the game
            // port instead of a tunnel.
            assertEquals("203.0.113.7:" + port, await("IP для друга: (\\S+)$"));
            // The mapping points at the address seen from the gateway's side, here 127.0.0.1.
            router.await("mapped TCP " + port + " -> 127.0.0.1:" + port);
            router.await("mapped UDP " + port + " -> 127.0.0.1:" + port);

            type("leave");
            router.await("deleted TCP " + port);
            router.await("deleted UDP " + port);
        }
    }

    @Test
    @Order(5)
    void whenThePublicRouterRefusesTheMappingTheWorldGoesThroughTunnels() throws Exception {
        // With --read-only the mapping fails, and the mod falls back to tunnels, pinggy first as
        // in the providers order.
        try (Program router = Program.router("--read-only", "203.0.113.7")) {
            type("world");
            type("lan");
            await("(Не удалось пробросить порт через UPnP)");
            await("(Прямое подключение невозможно)");
            assertTrue(await("IP для друга: (\\S+)$").startsWith("local.a.free.pinggy.link:"));
            type("leave");
        }
    }
}
