/*
 * Turns damage taken by entities that have a body tempering component into tempering XP. Damage
 * from an entity source always converts. Damage from any other source must first pass the
 * manager's attrition check. XP comes from the damage amount and the victim's protection score. A
 * level-up notice goes to the player when the XP gain returns a positive count.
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
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Components.BodyTemperingComponent;
import plugin.siren.Utils.BodyTemperingManager;
import plugin.siren.Utils.BodyTemperingNotices;

/**
 * ECS damage inspector that converts HP loss into body tempering XP.
 */
public class BodyTemperingXpSystem extends DamageEventSystem {
    /**
     * Limits inspection to entities that carry a BodyTemperingComponent.
     */
    private static final Query<EntityStore> QUERY = Query.and(BodyTemperingComponent.getComponentType());

    @Nullable
    @Override
    public SystemGroup<EntityStore> getGroup() {
        // Runs in the damage module's inspect group with the damage amount it reaches there.
        return DamageModule.get().getInspectDamageGroup();
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return QUERY;
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                       @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull Damage damage) {
        if (!BodyTemperingManager.isEnabled()) return;

        float taken = damage.getAmount();
        if (taken <= 0.0f) return;

        Ref<EntityStore> victimRef = archetypeChunk.getReferenceTo(index);
        if (victimRef == null || !victimRef.isValid()) return;

        BodyTemperingComponent tempering = archetypeChunk.getComponent(
                index, BodyTemperingComponent.getComponentType());
        // Entities already at max level gain nothing, so the XP math is skipped.
        if (tempering == null || tempering.isMaxLevel()) return;

        // Damage without an entity source counts as attrition and only converts
        // when the attrition check allows it; entity damage skips this path.
        boolean attrition = !(damage.getSource() instanceof Damage.EntitySource);
        // The clock is read only for attrition, and the same timestamp is used for the check and
        // for the stored time.
        long now = 0L;
        if (attrition) {
            now = System.currentTimeMillis();
            if (!BodyTemperingManager.canAttritionTemper(
                    commandBuffer, victimRef, tempering, taken, now)) {
                return;
            }
        }

        float protection = BodyTemperingManager.getProtectionScore(commandBuffer, victimRef);
        float xp = BodyTemperingManager.getXpForDamage(taken, protection);
        if (xp <= 0.0f) return;
        // The attrition time is stored only after XP is found to be positive. Damage that is
        // rejected or yields no XP leaves the previous time in place.
        if (attrition) tempering.setLastAttritionXpMillis(now);

        PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
        // A positive return value is passed to the notice as the gained count; entities without a
        // valid PlayerRef still gain XP but get no notice.
        int gained = BodyTemperingManager.addXp(commandBuffer, victimRef, tempering, playerRef, xp);
        if (gained > 0 && playerRef != null && playerRef.isValid()) {
            BodyTemperingNotices.announceLevelUp(playerRef, tempering.getLevel(), gained);
        }
    }
}
