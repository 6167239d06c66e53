/*
 * Adjusts damage events in DamageModule's filter damage group, running after DaoCombatSystem. For
 * each damaged entity that has an EntityStatMap, handle first lets the defender's summoned beast
 * try to cast an art in its defense. It then cuts the amount by the defender's warden reduction
 * percent, and last raises it by the attacker's guardian damage percent. Reduction comes before
 * amplification, so both scale the same running amount. Cancelled hits and hits with a
 * non-positive amount are left untouched.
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
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Beast.BeastArt;
import plugin.siren.ECS.Beast.BeastKind;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.Utils.Beast.BeastArtManager;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Config.BeastConfig;
import plugin.siren.Utils.Config.BeastSpecies;

public class SpiritBeastCombatSystem extends DamageEventSystem {
    /**
     * Matches any entity with an EntityStatMap, with no beast component required, so every damaged
     * stat-bearing entity reaches handle and the BeastManager lookups decide whether anything
     * changes.
     */
    private static final Query<EntityStore> QUERY = Query.and(EntityStatMap.getComponentType());
    /**
     * Ordering after DaoCombatSystem means the amount scaled here is whatever that system leaves
     * on the Damage.
     */
    private static final Set<Dependency<EntityStore>> DEPENDENCIES = Set.of(
            new SystemDependency<>(Order.AFTER, DaoCombatSystem.class)
    );

    @Nullable
    @Override
    public SystemGroup<EntityStore> getGroup() {
        // Placing the system in the filter damage group is what lets handle rewrite the amount
        // through setAmount.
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
    public void handle(
            int index,
            @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Damage damage
    ) {
        // Cancelled or non-positive damage skips both the defense art and the percent scaling.
        if (damage.isCancelled() || damage.getAmount() <= 0.0F) return;

        Ref<EntityStore> defenderRef = archetypeChunk.getReferenceTo(index);
        // tryDefendOwner treats the defender as an owner, and casting an art there does not itself
        // change the damage amount.
        if (defenderRef != null && defenderRef.isValid()) {
            // Owner defense: a summoned beast near its owner may cast an art in response.
            tryDefendOwner(commandBuffer, defenderRef, damage);

            float reductionPercent = BeastManager.getWardenReductionPercent(commandBuffer, defenderRef);
            if (reductionPercent > 0.0F) {
                // The percent becomes a fraction capped at 0.9: 25 gives 0.25, so 100 damage
                // becomes 75, while 150 is capped to 0.9, so 100 becomes 10 and a positive hit is
                // never reduced to zero.
                float multiplier = Math.min(0.9F, reductionPercent / 100.0F);
                damage.setAmount(damage.getAmount() * (1.0F - multiplier));
            }
        }

        // Re-checks the amount before amplification, because multiplying a non-positive value by
        // the bonus would be pointless.
        if (damage.getAmount() <= 0.0F) return;

        // Only entity-sourced damage can be amplified, since the bonus is read from the attacker's
        // ref.
        if (damage.getSource() instanceof Damage.EntitySource entitySource) {
            Ref<EntityStore> attackerRef = entitySource.getRef();
            if (attackerRef == null || !attackerRef.isValid()) return;
            float amplificationPercent = BeastManager.getGuardianDamagePercent(commandBuffer, attackerRef);
            if (amplificationPercent > 0.0F) {
                // No cap applies on this side: 20 percent gives 1.2, so the 75 left after a 25
                // percent reduction becomes 90.
                float multiplier = 1.0F + (amplificationPercent / 100.0F);
                damage.setAmount(damage.getAmount() * multiplier);
            }
        }
    }

    /**
     * Only GUARDIAN/WARDEN beasts that are summoned and within the autonomous art range
     * of the owner intervene when the owner takes damage from an entity.
     */
    private static void tryDefendOwner(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Ref<EntityStore> ownerRef,
            @Nonnull Damage damage
    ) {
        // Both the config switch and the BeastArtManager switch must be on, and only
        // entity-sourced damage triggers a response.
        if (!Cultivation.getBeastConfig().get().isBeastDefendOwnerEnabled()) return;
        if (!BeastArtManager.isEnabled()) return;
        if (!(damage.getSource() instanceof Damage.EntitySource)) return;

        // The defender is read as an owner: entities without a SpiritBeastComponent, or without a
        // summoned beast, get no response.
        SpiritBeastComponent beast = commandBuffer.getComponent(ownerRef, SpiritBeastComponent.getComponentType());
        if (beast == null || !beast.hasBeast() || !beast.isSummoned()) return;

        BeastSpecies species = BeastManager.getSpecies(beast);
        if (species == null) return;
        BeastKind kind = species.getKind();
        if (kind != BeastKind.GUARDIAN && kind != BeastKind.WARDEN) return;

        Ref<EntityStore> beastRef = beast.getBeastRef();
        if (beastRef == null || !beastRef.isValid()) return;

        TransformComponent ownerTransform = commandBuffer.getComponent(ownerRef, TransformComponent.getComponentType());
        TransformComponent beastTransform = commandBuffer.getComponent(beastRef, TransformComponent.getComponentType());
        if (ownerTransform == null || beastTransform == null) return;

        float range = Cultivation.getBeastConfig().get().getBeastArtsAutonomousRange();
        // Compares squared distances to avoid a square root; a range of 8 allows a squared
        // distance up to 64.
        if (beastTransform.getPosition().distanceSquared(ownerTransform.getPosition()) > (double) range * range) return;

        // No art is cast when chooseAutonomousArt returns null.
        BeastArt art = BeastArtManager.chooseAutonomousArt(beast, species);
        if (art == null) return;

        // ownerPlayer is null when the owner has no PlayerRef component, and it is passed to
        // perform as-is.
        PlayerRef ownerPlayer = commandBuffer.getComponent(ownerRef, PlayerRef.getComponentType());
        BeastArtManager.perform(commandBuffer, ownerRef, beast, art, ownerPlayer, false);
    }
}
