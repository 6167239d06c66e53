package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;

/**
 * Marks an entity as one of an assault's hostile beasts.
 *
 * <p>The stored value is the id of the assault the beast belongs to.
 */
public class TideBeastComponent implements Component<EntityStore> {
    private String assaultId = "";

    public static ComponentType<EntityStore, TideBeastComponent> getComponentType() {
        return Cultivation.get().getTideBeastComponentType();
    }

    public TideBeastComponent() {}

    public TideBeastComponent(@Nonnull String assaultId) {
        this.assaultId = assaultId;
    }

    @Nonnull
    public String getAssaultId() {
        return this.assaultId;
    }

    public void setAssaultId(@Nonnull String assaultId) {
        this.assaultId = assaultId;
    }

    @Nonnull
    @Override
    public Component<EntityStore> clone() {
        TideBeastComponent copy = new TideBeastComponent();
        copy.assaultId = this.assaultId;
        return copy;
    }
}
