/*
 * Every half second, for each entity with a TechniqueBuffComponent, ends a finished Cloud Step
 * through TechniqueBuffManager. It also schedules removal of the component once no buff is left.
 * Expiry is judged against wall-clock milliseconds.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.TechniqueBuffComponent;
import plugin.siren.Utils.TechniqueBuffManager;

/**
 * Ends technique buffs as they run out: a finished Cloud Step gives back the speed it raised, and
 * the {@link TechniqueBuffComponent} is dropped once no buff is left.
 */
public class TechniqueBuffSystem extends DelayedEntitySystem<EntityStore> {

    private static final float INTERVAL_SECONDS = 0.5f;

    public TechniqueBuffSystem() {
        super(INTERVAL_SECONDS);
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(TechniqueBuffComponent.getComponentType());
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> ref = chunk.getReferenceTo(index);
        TechniqueBuffComponent buffs = chunk.getComponent(index, TechniqueBuffComponent.getComponentType());
        if (ref == null || !ref.isValid() || buffs == null) return;

        // One timestamp serves both checks, so a buff cannot count as over for one check and still
        // active for the other within the same tick.
        long now = System.currentTimeMillis();
        if (buffs.isCloudStepOver(now)) {
            TechniqueBuffManager.endCloudStep(commandBuffer, ref, buffs);
        }
        if (buffs.isEmpty(now)) {
            // Removal is deferred through the command buffer, and when it runs it checks again for
            // a valid ref and an empty component at a fresh time. A buff added between scheduling
            // and running therefore keeps the component.
            commandBuffer.run(s -> {
                if (ref.isValid() && buffs.isEmpty(System.currentTimeMillis())) {
                    s.removeComponentIfExists(ref, TechniqueBuffComponent.getComponentType());
                }
            });
        }
    }
}
