/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** The server's event bus: plugins register listeners by event class; the server dispatches. */
public class EventRegistry {
    private static final Map<Class<?>, List<Consumer<Object>>> LISTENERS = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public <E> void registerGlobal(Class<E> type, Consumer<E> listener) {
        LISTENERS.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add((Consumer<Object>) listener);
    }

    public <E> void register(Class<E> type, Consumer<E> listener) {
        registerGlobal(type, listener);
    }

    public static void dispatch(Object event) {
        for (Consumer<Object> listener : LISTENERS.getOrDefault(event.getClass(), List.of())) {
            listener.accept(event);
        }
    }

    public static void clear() {
        LISTENERS.clear();
    }
}
