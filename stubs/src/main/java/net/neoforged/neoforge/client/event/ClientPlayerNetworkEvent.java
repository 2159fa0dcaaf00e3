// Stand-in for the loader's event of the player leaving a world or server.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    /**
     * No player or connection getters.
     */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
