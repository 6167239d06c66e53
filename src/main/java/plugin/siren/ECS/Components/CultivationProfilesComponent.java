package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

/**
 * A player's cultivation profiles. Holds whether a test profile (a simulation that must not reach
 * the real leaderboard) is active; the profile manager keeps the rest.
 */
public class CultivationProfilesComponent implements Component<EntityStore> {

    public static final BuilderCodec<CultivationProfilesComponent> CODEC = BuilderCodec.builder(CultivationProfilesComponent.class, CultivationProfilesComponent::new)
            .append(new KeyedCodec<>("TestActive", Codec.BOOLEAN),
                    (component, value) -> component.testActive = value,
                    component -> component.testActive)
            .add()
            .build();

    private boolean testActive;

    @Nullable
    private static volatile ComponentType<EntityStore, CultivationProfilesComponent> TYPE;

    /** Called once by Cultivation with the type it registered for this component. */
    public static void init(@Nullable ComponentType<EntityStore, CultivationProfilesComponent> type) {
        TYPE = type;
    }

    public static ComponentType<EntityStore, CultivationProfilesComponent> getComponentType() {
        return TYPE;
    }

    public CultivationProfilesComponent() {
    }

    public CultivationProfilesComponent(CultivationProfilesComponent other) {
        this.testActive = other.testActive;
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new CultivationProfilesComponent(this);
    }

    /** True while the player is running on a test profile. */
    public boolean isTestActive() {
        return testActive;
    }

    public void setTestActive(boolean testActive) {
        this.testActive = testActive;
    }
}
