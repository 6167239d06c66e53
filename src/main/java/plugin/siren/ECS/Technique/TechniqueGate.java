package plugin.siren.ECS.Technique;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A named extra condition a technique rule may require (its {@code Requires-Gates}), registered by
 * whatever system knows how to check it, with the language keys used when it refuses.
 */
public final class TechniqueGate {

    /** The check itself: true when the caster may use the technique. */
    @FunctionalInterface
    public interface Check {
        boolean test(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref, @Nonnull Technique technique);
    }

    private static final Map<String, TechniqueGate> GATES = new ConcurrentHashMap<>();

    private final String failureKey;
    private final String statusKey;
    private final Check check;

    private TechniqueGate(String failureKey, String statusKey, Check check) {
        this.failureKey = failureKey;
        this.statusKey = statusKey;
        this.check = check;
    }

    /** Registers (or replaces) the gate with this id. */
    @Nonnull
    public static TechniqueGate register(@Nonnull String id, @Nonnull String failureKey, @Nonnull String statusKey,
                                         @Nonnull Check check) {
        TechniqueGate gate = new TechniqueGate(failureKey, statusKey, check);
        GATES.put(id, gate);
        return gate;
    }

    /** The gate registered under this id, or null. */
    @Nullable
    public static TechniqueGate get(@Nullable String id) {
        return id == null ? null : GATES.get(id);
    }

    /** Language key of the chat message sent when the gate refuses a cast. */
    @Nonnull
    public String getFailureKey() {
        return failureKey;
    }

    /** Language key of the short status shown in technique lists while the gate refuses. */
    @Nonnull
    public String getStatusKey() {
        return statusKey;
    }

    public boolean test(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                        @Nonnull Technique technique) {
        return check.test(accessor, ref, technique);
    }
}
