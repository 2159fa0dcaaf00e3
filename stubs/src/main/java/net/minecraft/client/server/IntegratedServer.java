// Stand-in for the game's integrated server. Opened to LAN it is a line-based game server on a
// free loopback port: a joining client sends "NAME UUID", gets the voice host (after VoiceHostEvent
// went to the voice chat plug-ins), and each line it sends goes to every player as "<NAME> line".
// The voice server on UDP at the same port number echoes each datagram to its sender.
package net.minecraft.client.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import de.maxhenkel.voicechat.api.events.VoiceHostEvent;
import net.minecraft.client.main.Main;

public class IntegratedServer {
    private volatile int port = -1;
    private ServerSocket game;
    private DatagramSocket voice;
    private final List<PrintWriter> players = new CopyOnWriteArrayList<>();

    public boolean isPublished() { return port > 0; }

    public int getPort() { return port; }

    /** Opens the world to LAN: TCP for the game and UDP for voice, on one free port number. */
    public void publish() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        while (voice == null) {
            ServerSocket s = new ServerSocket(0, 50, loopback);
            try {
                voice = new DatagramSocket(s.getLocalPort(), loopback);
                game = s;
            } catch (SocketException taken) {
                s.close();
            }
        }
        port = game.getLocalPort();
        Main.daemon("Server-Accept", () -> {
            try {
                while (true) {
                    Socket s = game.accept();
                    Main.daemon("Server-Player", () -> serve(s));
                }
            } catch (IOException closed) {
            }
        });
        Main.daemon("Server-Voice", () -> {
            byte[] buf = new byte[65535];
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                while (true) {
                    p.setLength(buf.length);
                    voice.receive(p);
                    voice.send(new DatagramPacket(buf, p.getLength(), p.getSocketAddress()));
                }
            } catch (IOException closed) {
            }
        });
    }

    public void stop() {
        Main.closeQuietly(game);
        if (voice != null) voice.close();
        for (PrintWriter p : players) p.close();
    }

    private void serve(Socket s) {
        try (s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String[] hello = in.readLine().split(" ");
            VoiceHostEvent event = Main.VOICE_EVENTS.post(new VoiceHostEvent(UUID.fromString(hello[1]), "127.0.0.1:" + port));
            PrintWriter out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
            out.println(event.getVoiceHost());
            players.add(out);
            try {
                for (String line; (line = in.readLine()) != null;) {
                    for (PrintWriter p : players) p.println("<" + hello[0] + "> " + line);
                }
            } finally {
                players.remove(out);
            }
        } catch (Exception gone) {
        }
    }
}
