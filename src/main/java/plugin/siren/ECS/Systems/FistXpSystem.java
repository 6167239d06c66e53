/*
 * Turns bare-handed hits into fist XP for the attacker. It runs among the damage inspection
 * systems for each damaged entity that has a stat map, and handle drops the hit at the first
 * failed check: fist feature enabled, positive amount, an attacker found by FistManager, not a
 * self-hit, a bare-handed blow, and an attacker FistComponent below max level with positive XP.
 * Only then does FistManager.addXp update that component, and any levels gained are announced to
 * the attacker's player. All progress is read and written through the command buffer on the
 * attacker's entity.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Components.FistComponent;
import plugin.siren.Utils.FistManager;
import plugin.siren.Utils.FistNotices;

/**
 * Grants fist XP to the attacker for bare-handed blows, inspected after damage is resolved.
 */
public class FistXpSystem extends DamageEventSystem {

    /**
     * The query selects the damaged entity, not the attacker, so any entity with a stat map can be
     * the victim of an XP-granting hit.
     */
    private static final Query<EntityStore> QUERY = Query.and(EntityStatMap.getComponentType());

    @Override
    @Nullable
    public SystemGroup<EntityStore> getGroup() {
        return DamageModule.get().getInspectDamageGroup();
    }

    @Override
    @Nonnull
    public Query<EntityStore> getQuery() {
        return QUERY;
    }

    @Override
    public void handle(int index,
                       @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                       @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull Damage damage) {
        if (!FistManager.isEnabled()) return;

        float dealt = damage.getAmount();
        // Zero or negative damage grants nothing, so getXpForDamage is only ever called with a
        // positive amount.
        if (dealt <= 0f) return;

        Ref<EntityStore> attackerRef = FistManager.attackerOf(damage);
        if (attackerRef == null) return;

        Ref<EntityStore> victimRef = archetypeChunk.getReferenceTo(index);
        // Compares store indices, so a hit an entity lands on itself earns no XP; if the victim
        // ref is missing or invalid, this check is skipped and the hit still counts.
        if (victimRef != null && victimRef.isValid() && victimRef.getIndex() == attackerRef.getIndex()) {
            return;
        }

        if (!FistManager.isBareHandedBlow(commandBuffer, attackerRef, damage)) {
            return;
        }

        FistComponent fist = commandBuffer.getComponent(attackerRef, FistComponent.getComponentType());
        // Attackers without a FistComponent never progress, and a maxed component is left
        // untouched before any XP is computed.
        if (fist == null || fist.isMaxLevel()) return;

        float xp = FistManager.getXpForDamage(dealt);
        if (xp <= 0f) return;

        PlayerRef playerRef = commandBuffer.getComponent(attackerRef, PlayerRef.getComponentType());
        // playerRef may be null here; addXp still runs, and only the level-up notice needs a valid
        // player. The returned count is passed to announceLevelUp along with the level read after
        // the update.
        int gained = FistManager.addXp(commandBuffer, attackerRef, fist, playerRef, xp);
        if (gained > 0 && playerRef != null && playerRef.isValid()) {
            FistNotices.announceLevelUp(playerRef, fist.getLevel(), gained);
        }
    }
}
