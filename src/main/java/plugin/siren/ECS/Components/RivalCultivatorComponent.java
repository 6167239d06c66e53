/*
 * Marks an entity as a rival cultivator by storing the id of the encounter it belongs to. Its
 * component type is looked up from the Cultivation instance on each getComponentType call.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;

/**
 * Marks an entity as a rival cultivator belonging to an encounter.
 */
public class RivalCultivatorComponent implements Component<EntityStore> {

    private String encounterId = "";

    @Nonnull
    public static ComponentType<EntityStore, RivalCultivatorComponent> getComponentType() {
        return Cultivation.get().getRivalCultivatorComponentType();
    }

    public RivalCultivatorComponent() {
    }

    public RivalCultivatorComponent(@Nonnull String encounterId) {
        this.encounterId = encounterId;
    }

    @Nonnull
    public String getEncounterId() {
        return encounterId;
    }

    public void setEncounterId(@Nonnull String encounterId) {
        this.encounterId = encounterId;
    }

    @Nonnull
    @Override
    public Component<EntityStore> clone() {
        // Builds the copy with the no-argument constructor and then assigns the id, so the clone
        // carries the same encounter id as the original.
        RivalCultivatorComponent copy = new RivalCultivatorComponent();
        copy.encounterId = this.encounterId;
        return copy;
    }
}
