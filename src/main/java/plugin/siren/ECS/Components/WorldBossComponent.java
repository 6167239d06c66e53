/*
 * Tags an entity with the encounter id it belongs to, as an ECS component whose type handle is
 * read from the plugin instance that Cultivation.get() returns.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;

/**
 * Marks a live entity as a world-boss encounter body.
 *
 * <p>The stored value is the id of the encounter the entity belongs to.
 */
public class WorldBossComponent implements Component<EntityStore> {
    /**
     * Starts as an empty string, so an instance made by the no-argument constructor never holds
     * null.
     */
    private String encounterId = "";

    @Nonnull
    public static ComponentType<EntityStore, WorldBossComponent> getComponentType() {
        return Cultivation.get().getWorldBossComponentType();
    }

    public WorldBossComponent() {}

    public WorldBossComponent(@Nonnull String encounterId) {
        this.encounterId = encounterId;
    }

    @Nonnull
    public String getEncounterId() {
        return this.encounterId;
    }

    public void setEncounterId(@Nonnull String encounterId) {
        this.encounterId = encounterId;
    }

    @Nonnull
    @Override
    public Component<EntityStore> clone() {
        // Strings are immutable, so sharing the reference still leaves the copy independent of the
        // original.
        WorldBossComponent copy = new WorldBossComponent();
        copy.encounterId = this.encounterId;
        return copy;
    }
}
