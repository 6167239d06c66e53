package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A player's Sword Flight: whether they are flying, the sword mount they ride and the fly speeds
 * the flight was launched with. Runtime state only: a flight ends when the player leaves.
 */
public class SwordFlightComponent implements Component<EntityStore> {

    @Nullable
    private static volatile ComponentType<EntityStore, SwordFlightComponent> TYPE;

    private boolean flying;
    @Nullable
    private Ref<EntityStore> mountRef;
    private float horizontalSpeed;
    private float verticalSpeed;

    public SwordFlightComponent() {}

    public static void init(@Nullable ComponentType<EntityStore, SwordFlightComponent> type) {
        TYPE = type;
    }

    @Nullable
    public static ComponentType<EntityStore, SwordFlightComponent> getComponentType() {
        return TYPE;
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean flying) {
        this.flying = flying;
    }

    /** The summoned sword the player rides, or null before it appeared / after it was dismissed. */
    @Nullable
    public Ref<EntityStore> getMountRef() {
        return mountRef;
    }

    public void setMountRef(@Nullable Ref<EntityStore> mountRef) {
        this.mountRef = mountRef;
    }

    public float getHorizontalSpeed() {
        return horizontalSpeed;
    }

    public float getVerticalSpeed() {
        return verticalSpeed;
    }

    public void setSpeeds(float horizontalSpeed, float verticalSpeed) {
        this.horizontalSpeed = horizontalSpeed;
        this.verticalSpeed = verticalSpeed;
    }

    @Nonnull
    @Override
    public Component<EntityStore> clone() {
        SwordFlightComponent copy = new SwordFlightComponent();
        copy.flying = flying;
        copy.mountRef = mountRef;
        copy.horizontalSpeed = horizontalSpeed;
        copy.verticalSpeed = verticalSpeed;
        return copy;
    }
}
