/*
 * Advances meridian injury recovery once per second for each entity that carries injuries, handing
 * the healing itself to MeridianInjuryManager.tickRecovery. Each tick reads the injury component
 * from the chunk, checks that the entity reference is still valid, and reads the optional
 * cultivation state through the command buffer. If any required piece is missing or the entity is
 * meditating, the tick returns with no side effects.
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

import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.MeridianInjuryComponent;
import plugin.siren.Utils.Meridian.MeridianInjuryManager;

/**
 * DelayedEntitySystem de 1 segundo que dispara o tick do
 * {@link MeridianInjuryManager#tickRecovery} pra cada entidade com
 * {@link MeridianInjuryComponent}.
 *
 * <p>Pula completamente quando a entidade está meditando.
 */
public class MeridianInjurySystem extends DelayedEntitySystem<EntityStore> {
    /**
     * Passed to the DelayedEntitySystem constructor; the dt given to tick is forwarded unchanged
     * to tickRecovery.
     */
    private static final float TICK_INTERVAL_SECONDS = 1.0f;

    private final ComponentType<EntityStore, MeridianInjuryComponent> meridianInjuryComponentType;

    public MeridianInjurySystem(ComponentType<EntityStore, MeridianInjuryComponent> meridianInjuryComponentType) {
        super(TICK_INTERVAL_SECONDS);
        this.meridianInjuryComponentType = meridianInjuryComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Only the injury component is required, so entities without a cultivation state still
        // match and are treated as not meditating.
        return Query.and(meridianInjuryComponentType);
    }

    @Override
    public void tick(
        float dt,
        int index,
        @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
        @Nonnull Store<EntityStore> store,
        @Nonnull CommandBuffer<EntityStore> commandBuffer
    ) {
        MeridianInjuryComponent injuries = archetypeChunk.getComponent(index, meridianInjuryComponentType);
        // The query should guarantee the component, but returning early keeps a missing one from
        // reaching the manager.
        if (injuries == null) {
            return;
        }
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        // A stale or invalid ref would make the later command-buffer lookups and the manager's
        // writes target a removed entity.
        if (ref == null || !ref.isValid()) {
            return;
        }

        // Skip recovery enquanto meditando.
        CultivationStateComponent state = commandBuffer.getComponent(ref, CultivationStateComponent.getComponentType());
        // While meditating, that second's recovery is skipped rather than deferred, so no progress
        // accumulates.
        if (state != null && state.isMeditating()) {
            return;
        }

        // The PlayerRef lookup is not null-checked, so entities without one still reach
        // tickRecovery with a null argument.
        MeridianInjuryManager.tickRecovery(
            commandBuffer,
            ref,
            commandBuffer.getComponent(ref, PlayerRef.getComponentType()),
            dt,
            false,
            false,
            null
        );
    }
}
