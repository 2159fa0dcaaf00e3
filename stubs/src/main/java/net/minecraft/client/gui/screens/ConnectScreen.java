// Stand-in for the game's connect screen: prints "[connect] HOST:PORT" and joins that server as the
// stand-in client's player.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

public class ConnectScreen {
    /** The last argument stands for the game's transfer state, which the stand-in does not have. */
    public static void startConnecting(Screen parent, Minecraft mc, ServerAddress address, ServerData data,
                                       boolean quickPlay, Object transferState) {
        System.out.println("[connect] " + address.getHost() + ":" + address.getPort());
        // Only the address is used and no screen is shown, where the game's version sets its
        // connecting screen.
        Main.join(address.getHost(), address.getPort());
    }
}
