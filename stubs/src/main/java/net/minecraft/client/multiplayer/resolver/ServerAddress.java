// Stand-in for the game's HOST:PORT parser (the game's default port when none is given).
package net.minecraft.client.multiplayer.resolver;

public final class ServerAddress {
    private final String host;
    private final int port;

    private ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static ServerAddress parseString(String text) {
        int colon = text.lastIndexOf(':');
        if (colon < 0) return new ServerAddress(text, 25565);
        // A port that is not a number throws NumberFormatException here; the game's parser returns
        // its invalid address instead.
        return new ServerAddress(text.substring(0, colon), Integer.parseInt(text.substring(colon + 1)));
    }

    public String getHost() { return host; }

    public int getPort() { return port; }
}
