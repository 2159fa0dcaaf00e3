// Stand-in for the game client: the clipboard, the player, the integrated server, and the client
// thread's task queue, run by tick() with ClientTickEvent.Post after it.
package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    public final KeyboardHandler keyboardHandler = new KeyboardHandler();
    public volatile LocalPlayer player;
    public volatile IntegratedServer singleplayerServer;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    public static Minecraft getInstance() { return INSTANCE; }

    public IntegratedServer getSingleplayerServer() { return singleplayerServer; }

    public void execute(Runnable task) { tasks.add(task); }

    /** One client tick, on the client thread. */
    public void tick() {
        for (Runnable task; (task = tasks.poll()) != null;) task.run();
        // No ClientTickEvent.Pre is posted here, unlike the game under NeoForge, which posts it
        // before each tick's work.
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }
}
