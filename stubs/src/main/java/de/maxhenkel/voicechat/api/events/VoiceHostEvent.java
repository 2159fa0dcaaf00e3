// Stand-in for the voice chat mod's event that tells a joining player where the voice server is.
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

public class VoiceHostEvent {
    private final Connection connection;
    private String voiceHost;

    public VoiceHostEvent(UUID player, String voiceHost) {
        this.connection = new Connection(new Player(player));
        this.voiceHost = voiceHost;
    }

    public Connection getConnection() { return connection; }

    public String getVoiceHost() { return voiceHost; }

    public void setVoiceHost(String voiceHost) { this.voiceHost = voiceHost; }

    public static class Connection {
        private final Player player;

        Connection(Player player) { this.player = player; }

        public Player getPlayer() { return player; }
    }

    public static class Player {
        private final UUID uuid;

        Player(UUID uuid) { this.uuid = uuid; }

        public UUID getUuid() { return uuid; }
    }
}
