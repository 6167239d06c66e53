package plugin.siren.API;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import plugin.siren.Utils.Realm.SecretRealmSite;
import plugin.siren.Utils.Realm.SecretRealmTier;

/**
 * Events of secret realms opening and closing.
 *
 * <p>Each event type has {@code on…(listener)} to listen and {@code fire…(event)} to raise it;
 * {@link #unregister} removes a listener. A {@code Pre…} event is raised before the action: a
 * listener that cancels it makes {@code firePre…} return {@code false} and the action is skipped.
 */
public final class SecretRealmEvents {

    private static final EventBus BUS = new EventBus();

    private SecretRealmEvents() {}

    /** Removes {@code listener} from the event types of this class it listens to. */
    public static void unregister(Consumer<?> listener) {
        BUS.unregister(listener);
    }

    /** A secret realm opened. */
    public record SecretRealmOpenEvent(
            String siteId, SecretRealmTier tier, String world, int chunkX, int chunkZ,
            SecretRealmSite.Source source, @Nullable String sectName, long closesMillis) {}

    public static void onSecretRealmOpen(Consumer<SecretRealmOpenEvent> listener) {
        BUS.register(SecretRealmOpenEvent.class, listener);
    }

    public static void fireSecretRealmOpen(SecretRealmOpenEvent event) {
        BUS.fire(event);
    }

    /** A secret realm closed ({@code forced} when an admin closed it). */
    public record SecretRealmCloseEvent(
            String siteId, SecretRealmTier tier, String world, int chunkX, int chunkZ,
            boolean forced) {}

    public static void onSecretRealmClose(Consumer<SecretRealmCloseEvent> listener) {
        BUS.register(SecretRealmCloseEvent.class, listener);
    }

    public static void fireSecretRealmClose(SecretRealmCloseEvent event) {
        BUS.fire(event);
    }
}
