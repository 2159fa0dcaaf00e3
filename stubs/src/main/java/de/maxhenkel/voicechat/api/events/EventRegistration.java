// Stand-in for the voice chat mod's event registry: plug-ins register handlers, the stand-in client
// and game server post events to them.
package de.maxhenkel.voicechat.api.events;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventRegistration {
    private final Map<Class<?>, List<Consumer<Object>>> handlers = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <T> void registerEvent(Class<T> eventClass, Consumer<T> handler) {
        handlers.computeIfAbsent(eventClass, c -> new CopyOnWriteArrayList<>()).add((Consumer<Object>) handler);
    }

    public <T> T post(T event) {
        for (Consumer<Object> h : handlers.getOrDefault(event.getClass(), List.of())) h.accept(event);
        return event;
    }
}
