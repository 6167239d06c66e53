/*
 * Every quarter second, this system visits each entity holding a charge component and hands those
 * currently charging to TechniqueChargeManager, together with the entity's reference, the command
 * buffer and its PlayerRef.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.TechniqueChargeComponent;
import plugin.siren.Utils.TechniqueChargeManager;

/**
 * Tick for the technique charge state.
 *
 * <p>Iterates over entities carrying a {@link TechniqueChargeComponent} that are currently charging
 * and advances their state via {@link TechniqueChargeManager}.
 *
 * <p>Runs every {@link #TICK_INTERVAL_SECONDS} seconds via {@link DelayedEntitySystem}.
 */
public class TechniqueChargeSystem extends DelayedEntitySystem<EntityStore> {

    /** Interval between charge ticks, in seconds. */
    private static final float TICK_INTERVAL_SECONDS = 0.25f;

    private final ComponentType<EntityStore, TechniqueChargeComponent> chargeComponentType;

    public TechniqueChargeSystem(ComponentType<EntityStore, TechniqueChargeComponent> chargeComponentType) {
        // The superclass uses this delay to decide how often tick runs for matching entities.
        super(TICK_INTERVAL_SECONDS);
        this.chargeComponentType = chargeComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // The query only requires the charge component, so idle entities are still visited each
        // interval and are filtered out inside tick.
        return Query.and(chargeComponentType);
    }

    @Override
    public void tick(float dt,
                     int index,
                     @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        TechniqueChargeComponent state = archetypeChunk.getComponent(index, chargeComponentType);
        // A missing or idle charge state returns early, leaving that entity untouched for this
        // interval.
        if (state == null || !state.isCharging()) return;

        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        // An absent or invalid reference also skips the entity, so the manager is only called for
        // a live reference.
        if (ref == null || !ref.isValid()) return;

        // The PlayerRef is passed on as fetched, with no null check here.
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        TechniqueChargeManager.tick(dt, commandBuffer, ref, state, playerRef);
    }
}
