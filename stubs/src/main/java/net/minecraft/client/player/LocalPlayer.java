// Stand-in for the game's own player: its chat is printed as "[chat] ...".
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;

public class LocalPlayer {
    private final UUID uuid;

    public LocalPlayer(UUID uuid) { this.uuid = uuid; }

    public UUID getUUID() { return uuid; }

    public void sendSystemMessage(Component message) {
        System.out.println("[chat] " + message.getString());
    }
}
