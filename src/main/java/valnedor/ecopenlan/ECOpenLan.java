/*
 * Makes a client's LAN world reachable from outside and lets friends join it from a copied
 * address. Once the integrated server is published, a background thread maps its port through UPnP
 * and finds the external IP. If that address is public, it posts it as a clickable chat line;
 * otherwise it starts the voice proxy and a tunnel rotator that keeps sending fresh addresses. On
 * the multiplayer screen, a button reads host:port entries from the clipboard, probes them in
 * parallel and connects through a local ClientLink port. The static fields lastOpenedPort and
 * rotator are shared between the client thread and the worker threads, and a logout or a tick with
 * no player tears everything down.
 */
package valnedor.ecopenlan;

import valnedor.ecopenlan.config.Settings;
import valnedor.ecopenlan.resume.ClientLink;
import valnedor.ecopenlan.resume.ResumeHost;
import valnedor.ecopenlan.resume.ResumeSession;
import valnedor.ecopenlan.tunnel.TunnelRotator;
import valnedor.ecopenlan.upnp.UPnP;
import valnedor.ecopenlan.voice.VoiceBridge;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = ECOpenLan.MODID, dist = Dist.CLIENT)
public class ECOpenLan {

    public static final String MODID = "ecopenlan";

    /**
     * Matches host:port anywhere in free text, for example "join abc.def:25565 now" yields
     * abc.def:25565. The port's 2 to 5 digits are not range-checked here, so a value like 99999
     * fails inside the probe's try block and is counted as unreachable.
     */
    private static final Pattern HOST_PORT = Pattern.compile("([A-Za-z0-9.\\-]+):(\\d{2,5})");

    /**
     * A value of -1 means no port is mapped. It stops onClientTick from starting openLan again on
     * every tick for the same port, and closePortOnExit resets it.
     */
    private static int lastOpenedPort = -1;
    // Активный ротатор туннелей (при логауте/выходе останавливается).
    private static TunnelRotator rotator;

    public ECOpenLan() {
        // Настройки загружаются из папки конфигов до запуска любых туннелей.
        Settings.load(FMLPaths.CONFIGDIR.get().toFile());

        // Sends ResumeSession notices to chat in aqua through sendMessage, which can be called
        // from any thread.
        ResumeSession.notifier = m -> sendMessage(ChatFormatting.AQUA, m);
        NeoForge.EVENT_BUS.addListener(ECOpenLan::onScreenInit);
        NeoForge.EVENT_BUS.addListener(ECOpenLan::onClientTick);
        NeoForge.EVENT_BUS.addListener(ECOpenLan::onLoggingOut);
    }

    private static void onScreenInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof JoinMultiplayerScreen screen)) return;

        // The button sits at the top-left corner (x 5, y 5) and is 150 by 20. Its label is reused
        // as a status line by joinFromClipboard.
        Button button = Button.builder(Component.literal("ECO: адрес из буфера"), btn -> joinFromClipboard(screen, btn))
                .bounds(5, 5, 150, 20).build();
        event.addListener(button);
    }

    // Берём из буфера обмена все host:port, параллельно проверяем их TCP-подключением
    // и подключаемся через ClientLink ко всем достижимым адресам.
    private static void joinFromClipboard(Screen screen, Button btn) {
        final Minecraft mc = Minecraft.getInstance();
        String clip = mc.keyboardHandler.getClipboard();

        // Keeps every match in clipboard order, duplicates included, and probes each one
        // separately.
        final List<String> cands = new ArrayList<>();
        if (clip != null) {
            Matcher m = HOST_PORT.matcher(clip);
            while (m.find()) cands.add(m.group(1) + ":" + m.group(2));
        }
        if (cands.isEmpty()) {
            btn.setMessage(Component.literal("ECO: в буфере нет адреса"));
            return;
        }
        btn.setMessage(Component.literal("ECO: проверяю адрес..."));

        // All network I/O stays off the client thread. This outer thread starts one daemon prober
        // per candidate and then waits for all of them on the latch.
        Thread probe = new Thread(() -> {
            boolean[] ok = new boolean[cands.size()];
            CountDownLatch done = new CountDownLatch(cands.size());
            for (int i = 0; i < cands.size(); i++) {
                final int idx = i;
                Thread pt = new Thread(() -> {
                    String hp = cands.get(idx);
                    // Splits at the last colon, so the host part is never cut by a colon inside
                    // it.
                    int colon = hp.lastIndexOf(':');
                    try (Socket s = new Socket()) {
                        s.connect(new InetSocketAddress(hp.substring(0, colon),
                                Integer.parseInt(hp.substring(colon + 1))), 6000);
                        ok[idx] = true;
                    } catch (Exception ignored) {
                    } finally {
                        done.countDown();
                    }
                }, "ECOpenLan-Probe-" + i);
                pt.setDaemon(true);
                pt.start();
            }
            // An interrupt is ignored, and the code continues with whatever probes have finished.
            try { done.await(8, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}

            // рабочие (достижимые) кандидаты, через '|'
            StringBuilder reachable = new StringBuilder();
            // Joins the reachable candidates in their original order. For example, if a:1 and b:2
            // both answer, the result is "a:1|b:2", the same '|' list format that the tunnel
            // listener puts on the clipboard.
            for (int i = 0; i < ok.length; i++) {
                if (ok[i]) {
                    if (reachable.length() > 0) reachable.append('|');
                    reachable.append(cands.get(i));
                }
            }
            if (reachable.length() == 0) {
                mc.execute(() -> btn.setMessage(Component.literal("ECO: адрес недоступен/устарел")));
                return;
            }
            final String addr = reachable.toString();
            mc.execute(() -> {
                try {
                    int local = ClientLink.open(addr);
                    String target = "127.0.0.1:" + local;
                    ConnectScreen.startConnecting(screen, mc, ServerAddress.parseString(target),
                            new ServerData("ECOpenLan", target, ServerData.Type.OTHER), false, null);
                } catch (Exception ex) {
                    btn.setMessage(Component.literal("ECO: ошибка " + ex.getMessage()));
                }
            });
        }, "ECOpenLan-Probe");
        probe.setDaemon(true);
        probe.start();
    }

    private static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // With no player, teardown runs on every tick. After the first pass, closePortOnExit only
        // repeats stopTunnel, because lastOpenedPort is already -1.
        if (mc.player == null) {
            closePortOnExit();
            return;
        }

        IntegratedServer server = mc.getSingleplayerServer();

        if (server == null || !server.isPublished()) {
            return;
        }

        int port = server.getPort();
        if (port <= 0 || port == lastOpenedPort) {
            return;
        }

        // Recorded before the thread starts, so the next tick sees the same port and does not
        // start a second openLan.
        lastOpenedPort = port;
        VoiceBridge.setHostUuid(mc.player.getUUID());
        Thread t = new Thread(() -> openLan(port), "ECOpenLan-Open");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Runs on a daemon thread. All chat output goes through sendMessage, which hands the work to
     * the client thread.
     */
    private static void openLan(int port) {
        sendMessage(ChatFormatting.YELLOW, "Открытие порта " + port + " через UPnP...");

        boolean upnpAvailable = false;
        boolean tcp = false;
        try {
            // An exception while checking for UPnP is treated the same as UPnP being unavailable.
            upnpAvailable = UPnP.isUPnPAvailable();
        } catch (Exception ignored) {
        }

        if (upnpAvailable) {
            // TCP - для игры, UDP - для голосового чата.
            tcp = UPnP.openPortTCP(port);
            // The UDP result only changes the wording of the message. Direct access below depends
            // only on the TCP mapping.
            boolean udp = UPnP.openPortUDP(port);
            if (tcp) {
                sendMessage(ChatFormatting.GREEN, "Порт " + port + " успешно открыт в роутере (TCP"
                        + (udp ? " + UDP для войс-чата)!" : ", UDP не удалось - войс-чат у друзей работать не будет)!"));
            } else {
                sendMessage(ChatFormatting.RED, "Не удалось пробросить порт через UPnP.");
            }
        } else {
            sendMessage(ChatFormatting.RED, "UPnP недоступен на роутере.");
        }

        // Внешний IP: сначала от роутера, иначе через api.ipify.org.
        String externalIp = UPnP.getExternalIP();
        if (externalIp == null || externalIp.isEmpty()) {
            // Returns null on any failure, which then forces the tunnel branch.
            externalIp = getFallbackExternalIp();
        }

        // Direct access needs the TCP mapping and a public IPv4; a private or CGNAT address from
        // the router means outsiders cannot reach it.
        boolean hasDirectAccess = tcp
                && externalIp != null
                && !isPrivateOrCgnat(externalIp);

        if (hasDirectAccess) {
            String address = externalIp + ":" + port;
            sendCopyableIpMessage(address);
        } else {
            // Нет прямого доступа (CGNAT/нет UPnP или проброса): запускаем прокси и ротатор туннелей.
            sendMessage(ChatFormatting.YELLOW, "Прямое подключение невозможно (CGNAT/нет UPnP). "
                    + "Запускаю туннель...");
            // Clears any earlier rotator, resume hosts and proxy before new ones are started, for
            // example when a world is published again on a different port.
            stopTunnel();
            try {
                // The same port number is passed as both arguments.
                VoiceBridge.startProxy(port, port);
            } catch (Exception e) {
                sendMessage(ChatFormatting.RED, "Не удалось запустить прокси: " + e.getMessage());
                // Without the proxy, no rotator is created and the world stays reachable only on
                // the LAN.
                return;
            }
            TunnelRotator r = new TunnelRotator(new TunnelRotator.Listener() {
                @Override
                public void onAddress(String hp, boolean first) {
                    // The whole '|' list goes to the clipboard, and the friend's button pulls each
                    // host:port back out of it with HOST_PORT.
                    copyToClipboard(hp);
                    // |-список -> каждый адрес отдельным сообщением.
                    for (String one : hp.split("\\|")) sendCopyableIpMessage(one);
                    if (first) sendMessage(ChatFormatting.YELLOW, "Адрес(а) уже в буфере (если их несколько - "
                            + "это разные туннели, мод у друга выберет рабочий сам; без мода пробуй по очереди). "
                            + "Друг с модом: Мультиплеер -> кнопка «ECO: адрес из буфера». Туннель пересоздаётся "
                            + "каждые " + Settings.rotateSeconds + " с без разрыва игры и войса.");
                }
                @Override
                public void onError(String m) { sendMessage(ChatFormatting.RED, m); }
            });
            // Set and started under stopTunnel's lock, so a leave on the client thread never sees
            // it half set; one that came first is followed by the next tick's stopTunnel.
            synchronized (ECOpenLan.class) {
                rotator = r;
                r.start();
            }
        }
    }

    private static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut e) {
        // Closes this client's own ClientLink connection as well as any hosting state.
        ClientLink.closeCurrent();
        closePortOnExit();
    }

    // Останавливает ротатор туннелей, resume-хосты и голосовой мост.
    private static synchronized void stopTunnel() {
        // Synchronized on the class, the same monitor as the block in openLan. It sets rotator to
        // null so the next call does nothing to it.
        if (rotator != null) { rotator.stop(); rotator = null; }
        ResumeHost.closeAll();
        VoiceBridge.stop();
    }

    private static boolean isPrivateOrCgnat(String ip) {
        try {
            String[] parts = ip.trim().split("\\.");
            if (parts.length != 4) return false;
            int octet1 = Integer.parseInt(parts[0]);
            int octet2 = Integer.parseInt(parts[1]);

            return octet1 == 10
                    || octet1 == 127
                    || (octet1 == 192 && octet2 == 168)
                    || (octet1 == 172 && octet2 >= 16 && octet2 <= 31)
                    || (octet1 == 100 && octet2 >= 64 && octet2 <= 127)
                    || (octet1 == 169 && octet2 == 254);
        } catch (Exception e) {
            return false;
        }
    }

    private static void closePortOnExit() {
        // stopTunnel always runs, even when no UPnP port was opened.
        stopTunnel();
        if (lastOpenedPort == -1) return;
        int portToClose = lastOpenedPort;
        // Reset before the thread starts, so a second call returns early instead of closing the
        // port twice.
        lastOpenedPort = -1;
        // UPnP calls block, so the port is closed on a daemon thread.
        Thread t = new Thread(() -> {
            try {
                if (UPnP.isUPnPAvailable()) {
                    UPnP.closePortTCP(portToClose);
                    UPnP.closePortUDP(portToClose);
                }
            } catch (Exception ignored) {
            }
        }, "ECOpenLan-Close");
        t.setDaemon(true);
        t.start();
    }

    private static String getFallbackExternalIp() {
        try {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    URI.create("https://api.ipify.org").toURL().openStream()))) {
                // A response with no line makes readLine return null, and the exception that
                // follows is caught, so the method returns null.
                return reader.readLine().trim();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static MutableComponent prefix() {
        return Component.literal("[ECOpenLan] ").withStyle(ChatFormatting.GRAY);
    }

    private static void sendMessage(ChatFormatting color, String text) {
        Minecraft mc = Minecraft.getInstance();
        MutableComponent msg = prefix().append(Component.literal(text).withStyle(color));
        mc.execute(() -> {
            // The check runs on the client thread. A message queued just after logout is dropped.
            if (mc.player != null) mc.player.sendSystemMessage(msg);
        });
    }

    private static void copyToClipboard(String text) {
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> mc.keyboardHandler.setClipboard(text));
    }

    private static void sendCopyableIpMessage(String address) {
        Minecraft mc = Minecraft.getInstance();
        MutableComponent ip = Component.literal(address).withStyle(style -> style
                .withColor(ChatFormatting.AQUA)
                .withUnderlined(true)
                .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, address))
                .withHoverEvent(new HoverEvent(
                        HoverEvent.Action.SHOW_TEXT,
                        Component.literal("Нажмите, чтобы вставить IP:PORT в чат").withStyle(ChatFormatting.YELLOW)
                )));

        MutableComponent msg = prefix()
                .append(Component.literal("IP для друга: ").withStyle(ChatFormatting.GOLD))
                .append(ip);

        mc.execute(() -> {
            if (mc.player != null) mc.player.sendSystemMessage(msg);
        });
    }
}
