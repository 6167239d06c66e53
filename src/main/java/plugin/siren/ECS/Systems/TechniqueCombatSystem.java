/*
 * Applies technique buffs to one hit in the filter-damage group, after CultivationDamageSystem and
 * BodyTemperingProtectionSystem. The attacker's infusion percent raises the amount first, then the
 * defender's Iron Body percent lowers it. Last, the defender's barrier absorbs what remains and
 * its shield is drained by that much. A player is told when their barrier's shield is used up.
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
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Components.TechniqueBuffComponent;
import plugin.siren.Utils.TechniqueBuffManager;
import plugin.siren.Utils.Text;

/**
 * Applies the technique buffs to a hit in the filter-damage group, after the cultivation damage
 * scaling and the body's own tempering: the attacker's Qi Infusion raises the damage, the
 * defender's Iron Body lowers it, and the defender's Qi Barrier absorbs what is left until its
 * shield is spent.
 */
public class TechniqueCombatSystem extends DamageEventSystem {

    /**
     * Only an EntityStatMap is required; a defender without buffs still lets the attacker's
     * infusion apply before the early return.
     */
    private static final Query<EntityStore> QUERY = Query.and(EntityStatMap.getComponentType());

    private static final Set<Dependency<EntityStore>> DEPENDENCIES = Set.of(
            new SystemDependency<>(Order.AFTER, CultivationDamageSystem.class),
            new SystemDependency<>(Order.AFTER, BodyTemperingProtectionSystem.class));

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
        if (damage.isCancelled() || damage.getAmount() <= 0f) return;
        // One timestamp is used for every buff query in this hit, so all three effects are judged
        // at the same moment.
        long now = System.currentTimeMillis();

        // Attacker: Qi Infusion.
        if (damage.getSource() instanceof Damage.EntitySource source) {
            Ref<EntityStore> attackerRef = source.getRef();
            // The attacker ref is checked only for null before the buff lookup.
            TechniqueBuffComponent attackerBuffs = attackerRef == null ? null
                    : TechniqueBuffManager.get(commandBuffer, attackerRef);
            float bonus = attackerBuffs == null ? 0f : attackerBuffs.getInfusionBonusPercent(now);
            // For example, 20 damage with a 50 percent bonus becomes 30.
            if (bonus > 0f) damage.setAmount(damage.getAmount() * (1f + bonus / 100f));
        }

        Ref<EntityStore> defenderRef = chunk.getReferenceTo(index);
        TechniqueBuffComponent buffs = defenderRef == null ? null : TechniqueBuffManager.get(commandBuffer, defenderRef);
        if (buffs == null) return;

        // Defender: Iron Body, then the Qi Barrier soaks up what remains.
        float reduction = buffs.getIronBodyReductionPercent(now);
        // For example, 30 damage with a 20 percent reduction becomes 24.
        if (reduction > 0f) damage.setAmount(damage.getAmount() * (1f - reduction / 100f));

        float shield = buffs.getBarrierShield(now);
        // An empty shield, or a hit already reduced to zero, leaves the barrier untouched.
        if (shield <= 0f || damage.getAmount() <= 0f) return;
        // For example, a shield of 10 against 24 damage absorbs 10 and lets 14 through, while a
        // shield of 50 absorbs all 24 and keeps 26.
        float absorbed = Math.min(shield, damage.getAmount());
        buffs.drainBarrier(absorbed);
        damage.setAmount(damage.getAmount() - absorbed);
        // Reading the shield again after the drain means the message goes out only on the hit that
        // empties it, since an already empty shield returned earlier.
        if (buffs.getBarrierShield(now) <= 0f) {
            PlayerRef playerRef = commandBuffer.getComponent(defenderRef, PlayerRef.getComponentType());
            if (playerRef != null && playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.technique.qi_barrier.playerMsg.broken"));
            }
        }
    }
}
