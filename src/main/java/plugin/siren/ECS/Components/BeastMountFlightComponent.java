/*
 * Holds one in-memory flag for whether a player is flying on their beast-companion mount. It
 * declares no codec, and clone carries the flag to the copy.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * Tracks whether a player is flying on their beast-companion mount.
 */
public class BeastMountFlightComponent implements Component<EntityStore> {

    public static ComponentType<EntityStore, BeastMountFlightComponent> getComponentType() {
        return Cultivation.get().getBeastMountFlightComponentType();
    }

    /**
     * A new component starts grounded until setFlying(true) is called.
     */
    private boolean flying = false;

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean flying) {
        this.flying = flying;
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        BeastMountFlightComponent copy = new BeastMountFlightComponent();
        copy.flying = this.flying;
        return copy;
    }
}
