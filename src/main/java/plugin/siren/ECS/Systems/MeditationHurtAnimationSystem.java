/*
 * Puts a meditating entity back into its meditation pose after it is hit. The system runs among
 * the damage inspection systems and declares that it runs after DamageSystems.HitAnimation, so its
 * call comes after the hit animation has been applied. For each positive hit on a non-dead entity
 * whose CultivationStateComponent reports meditating, it calls
 * CultivationManager.setMeditationAnimation with true. It reads state only from the damaged entity
 * and changes nothing but the animation.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.Utils.CultivationManager;

/**
 * Re-applies the meditation animation after the hit animation when a meditating entity takes damage.
 */
public class MeditationHurtAnimationSystem extends DamageEventSystem {

    private final ComponentType<EntityStore, CultivationStateComponent> cultivationStateComponentType;
    private final Set<Dependency<EntityStore>> dependencies;

    public MeditationHurtAnimationSystem(@Nonnull ComponentType<EntityStore, CultivationStateComponent> cultivationStateComponentType) {
        this.cultivationStateComponentType = cultivationStateComponentType;
        // Built once and returned on every call. Without the AFTER ordering the scheduler may run
        // this before the hit animation, which would then override the restored pose.
        this.dependencies = Set.of(new SystemDependency<>(Order.AFTER, DamageSystems.HitAnimation.class));
    }

    @Nullable
    @Override
    public SystemGroup<EntityStore> getGroup() {
        return DamageModule.get().getInspectDamageGroup();
    }

    @Nonnull
    @Override
    public Set<Dependency<EntityStore>> getDependencies() {
        return dependencies;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Entities with a DeathComponent are excluded, so a killing blow never puts the corpse
        // back into a meditation pose.
        return Query.and(cultivationStateComponentType, Query.not(DeathComponent.getComponentType()));
    }

    @Override
    public void handle(int index,
                       @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                       @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull Damage damage) {
        // Zero-damage events do not trigger a hit reaction worth undoing.
        if (damage.getAmount() <= 0f) return;

        CultivationStateComponent state = archetypeChunk.getComponent(index, cultivationStateComponentType);
        // Only entities currently meditating are touched.
        if (state == null || !state.isMeditating()) return;

        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) return;

        CultivationManager.setMeditationAnimation(commandBuffer, ref, true);
    }
}
