/*
 * Lowers incoming damage for entities that carry both a stat map and a body-tempering component.
 * It runs in the filter-damage group and is ordered after CultivationDamageSystem, so it works on
 * the amount that system has already scaled. For each hit it reads the protection score of the
 * worn armor from BodyTemperingManager and turns that score into a reduction percent for the
 * entity's tempering. It then either cuts the hit by that percent or, when EndlessLevelingBridge
 * takes over protection, publishes the percent through the bridge and leaves the amount alone.
 * Nothing happens while tempering is disabled, when the hit is cancelled, or when its amount is
 * zero or less.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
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
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Components.BodyTemperingComponent;
import plugin.siren.Utils.BodyTemperingManager;
import plugin.siren.Utils.EndlessLevelingBridge;

/**
 * The tempered body's damage reduction, in the filter-damage group after the cultivation scaling:
 * a hit is lowered by {@link BodyTemperingManager#getDamageReductionPercent} for the armor worn.
 * While Endless Leveling is loaded the reduction is handed to it instead of being applied here.
 */
public class BodyTemperingProtectionSystem extends DamageEventSystem {

    /**
     * Only entities that have both components reach handle, so the tempering lookup there normally
     * finds a component.
     */
    private static final Query<EntityStore> QUERY =
            Query.and(EntityStatMap.getComponentType(), BodyTemperingComponent.getComponentType());

    /**
     * Declaring this dependency places the system after CultivationDamageSystem within the same
     * group, so both multipliers act on one running amount.
     */
    private static final Set<Dependency<EntityStore>> DEPENDENCIES =
            Set.of(new SystemDependency<>(Order.AFTER, CultivationDamageSystem.class));

    @Nullable
    @Override
    public SystemGroup<EntityStore> getGroup() {
        return DamageModule.get().getFilterDamageGroup();
    }

    @Nonnull
    @Override
    public Set<Dependency<EntityStore>> getDependencies() {
        return DEPENDENCIES;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return QUERY;
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Damage damage) {
        // These checks run before any lookups, so cancelled or non-positive hits skip the armor
        // scan entirely.
        if (!BodyTemperingManager.isEnabled() || damage.isCancelled() || damage.getAmount() <= 0f) return;
        Ref<EntityStore> ref = chunk.getReferenceTo(index);
        BodyTemperingComponent tempering = chunk.getComponent(index, BodyTemperingComponent.getComponentType());
        if (ref == null || !ref.isValid() || tempering == null) return;

        // The percent is computed before the bridge check because the bridge branch publishes that
        // same value.
        float protection = BodyTemperingManager.getProtectionScore(commandBuffer, ref);
        float reductionPercent = BodyTemperingManager.getDamageReductionPercent(tempering, protection);
        // When the bridge takes over, the hit amount is returned unchanged and only the percent is
        // shared.
        if (EndlessLevelingBridge.handsOffProtection()) {
            EndlessLevelingBridge.publishProtection(commandBuffer, ref, reductionPercent);
            return;
        }
        // For example, a 20 percent reduction on a 50 damage hit gives 50 × (1 − 20/100) = 40.
        if (reductionPercent > 0f) damage.setAmount(damage.getAmount() * (1f - reductionPercent / 100f));
    }
}
