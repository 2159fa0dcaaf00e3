// Stand-in for the game client, started by stubs/run --gameDir DIR. It constructs the mod as the
// loader would, registers the voice chat plug-in and opens the voice socket it sets as the voice chat
// mod would, ticks 20 times a second on its client thread, and takes typed commands (see HELP).
// The host's part ends at its integrated server stand-in; the rest of the game is not here.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;

import de.maxhenkel.voicechat.api.ClientVoicechatSocket;
import de.maxhenkel.voicechat.api.events.ClientVoicechatInitializationEvent;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import valnedor.ecopenlan.ECOpenLan;
import valnedor.ecopenlan.voice.VoicePlugin;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class Main {
    /** The voice chat mod's event registry, shared by the client and its integrated server. */
    public static final EventRegistration VOICE_EVENTS = new EventRegistration();

    private static final String HELP = "world | lan | leave | clip [TEXT] | multiplayer | press"
            + " | connect HOST:PORT | say TEXT | voice TEXT | quit";

    private static String name;
    private static UUID uuid;
    private static ClientVoicechatSocket voice;
    private static Screen screen;
    private static volatile Socket server;
    private static volatile PrintWriter serverOut;
    private static volatile String voiceHost;

    private Main() {}

    public static void main(String[] args) throws Exception {
        // Only --gameDir is read, and only as the first two arguments; the game's own main parses
        // its options in any order.
        start(Path.of(args.length > 1 && args[0].equals("--gameDir") ? args[1] : "."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit");) {
            String command = line.trim();
            Minecraft.getInstance().execute(() -> command(command));
        }
        System.exit(0);
    }

    /** Config folder, the mod, the voice plug-in and its socket, then the client thread. */
    public static void start(Path gameDir) throws Exception {
        name = gameDir.toAbsolutePath().normalize().getFileName().toString();
        uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8));
        FMLPaths.gameDir = gameDir;
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        new ECOpenLan();
        new VoicePlugin().registerEvents(VOICE_EVENTS);
        voice = VOICE_EVENTS.post(new ClientVoicechatInitializationEvent()).getSocketImplementation();
        voice.open();
        daemon("Voice-Read", () -> {
            try {
                while (true) System.out.println("[voice] " + new String(voice.read().getData(), UTF_8));
            } catch (Exception closed) {
            }
        });
        daemon("Client", () -> {
            while (true) {
                Minecraft.getInstance().tick();
                LockSupport.parkNanos(50_000_000L);
            }
        });
        System.out.println("[client] " + name + " " + uuid + "; commands: " + HELP);
    }

    /** One typed command, run on the client thread. */
    public static void command(String line) {
        Minecraft mc = Minecraft.getInstance();
        String[] word = line.split(" ", 2);
        String arg = word.length > 1 ? word[1].trim() : "";
        try {
            switch (word[0]) {
                case "world" -> {
                    mc.singleplayerServer = new IntegratedServer();
                    mc.player = new LocalPlayer(uuid);
                    System.out.println("[world] entered as " + name);
                }
                case "lan" -> {
                    IntegratedServer world = need(mc.singleplayerServer, "enter a world first");
                    world.publish();
                    System.out.println("[lan] opened on port " + world.getPort());
                    join("127.0.0.1", world.getPort());
                }
                case "leave" -> {
                    NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
                    closeQuietly(server);
                    if (mc.singleplayerServer != null) mc.singleplayerServer.stop();
                    mc.singleplayerServer = null;
                    mc.player = null;
                }
                case "clip" -> {
                    if (!arg.isEmpty()) mc.keyboardHandler.setClipboard(arg);
                    else System.out.println("[clip] " + mc.keyboardHandler.getClipboard());
                }
                case "multiplayer" -> {
                    screen = new JoinMultiplayerScreen();
                    NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(screen));
                    for (Button b : screen.buttons) System.out.println("[screen] " + b.getMessage().getString());
                }
                case "press" -> need(screen, "open multiplayer first").buttons.get(0).onPress();
                case "connect" -> ConnectScreen.startConnecting(screen, mc, ServerAddress.parseString(arg),
                        new ServerData(arg, arg, ServerData.Type.OTHER), false, null);
                case "say" -> need(serverOut, "join a server first").println(arg);
                case "voice" -> {
                    ServerAddress to = ServerAddress.parseString(need(voiceHost, "join a server first"));
                    voice.send(arg.getBytes(UTF_8), new InetSocketAddress(to.getHost(), to.getPort()));
                }
                default -> System.out.println("[client] commands: " + HELP);
            }
        } catch (Exception e) {
            System.out.println("[client] " + line + ": " + e);
        }
    }

    /** Joins a game server as this client's player; the lines it sends back become the player's chat. */
    public static void join(String host, int port) {
        closeQuietly(server);
        Minecraft mc = Minecraft.getInstance();
        daemon("Connection", () -> {
            try (Socket s = new Socket(host, port)) {
                server = s;
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8));
                PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), UTF_8), true);
                out.println(name + " " + uuid);
                voiceHost = in.readLine();
                if (voiceHost == null) throw new EOFException("the server closed the connection");
                serverOut = out;
                mc.execute(() -> {
                    if (mc.player == null) mc.player = new LocalPlayer(uuid);
                });
                System.out.println("[joined] " + host + ":" + port + ", voice host " + voiceHost);
                for (String line; (line = in.readLine()) != null;) {
                    Component text = Component.literal(line);
                    mc.execute(() -> {
                        if (mc.player != null) mc.player.sendSystemMessage(text);
                    });
                }
            } catch (IOException e) {
                System.out.println("[connection] " + e);
            }
            System.out.println("[disconnected] " + host + ":" + port);
        });
    }

    private static <T> T need(T value, String otherwise) {
        if (value == null) throw new IllegalStateException(otherwise);
        return value;
    }

    public static void daemon(String name, Runnable body) {
        Thread t = new Thread(body, name);
        t.setDaemon(true);
        t.start();
    }

    public static void closeQuietly(Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
        }
    }
}
