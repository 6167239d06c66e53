package plugin.siren.API;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;

/**
 * The listeners of one events class, kept per event type in registration order. Each
 * {@code XEvents} class owns one bus; a listener that throws is logged and the rest still run.
 */
final class EventBus {

    private final Map<Class<?>, List<Consumer<?>>> listeners = new ConcurrentHashMap<>();

    <E> void register(@Nonnull Class<E> type, @Nonnull Consumer<E> listener) {
        listeners.computeIfAbsent(type, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    void unregister(@Nonnull Consumer<?> listener) {
        for (List<Consumer<?>> list : listeners.values()) {
            list.remove(listener);
        }
    }

    /** Runs every listener of the event's type with it. */
    @SuppressWarnings("unchecked")
    void fire(@Nonnull Object event) {
        List<Consumer<?>> list = listeners.get(event.getClass());
        if (list == null) return;
        for (Consumer<?> listener : list) {
            try {
                ((Consumer<Object>) listener).accept(event);
            } catch (RuntimeException e) {
                Cultivation.LOGGER.atWarning().withCause(e).log("Listener of %s failed",
                        event.getClass().getSimpleName());
            }
        }
    }

    /** Runs the listeners of a cancellable event; {@code false} once one of them cancelled it. */
    boolean firePre(@Nonnull CancellableEvent event) {
        fire(event);
        return !event.isCancelled();
    }
}
