/*
 * Credits one bounty kill when an NPC with a non-empty role name dies from an entity source. A
 * killer that carries a BeastOwnerComponent is replaced by its owner. Only a killer or owner with
 * a valid PlayerRef is credited, keyed by that player's UUID and the victim's role name.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.BeastOwnerComponent;
import plugin.siren.Utils.Bounty.BountyManager;

/**
 * Credits monster-bounty progress when an NPC dies.
 *
 * <p>The kill is credited to the killing player, or to the owner when the killer
 * is a beast with a {@link BeastOwnerComponent}.</p>
 */
public class BountyKillSystem extends DeathSystems.OnDeathSystem {

    /**
     * Selects entities with an EntityStatMap; entities that are not NPCs are dropped in the
     * handler.
     */
    private static final Query<EntityStore> QUERY = Query.and(EntityStatMap.getComponentType());

    @Override
    @Nonnull
    public Query<EntityStore> getQuery() {
        return QUERY;
    }

    @Override
    public void onComponentAdded(@Nonnull Ref<EntityStore> ref, @Nonnull DeathComponent component,
                                 @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
        if (npc == null) return;
        String roleName = npc.getRoleName();
        if (roleName == null || roleName.isEmpty()) return;

        Damage damage = component.getDeathInfo();
        Ref<EntityStore> killerRef = null;
        // Only entity-sourced damage names a killer; environmental or null death info credits
        // nobody.
        if (damage != null && damage.getSource() instanceof Damage.EntitySource entitySource) {
            killerRef = entitySource.getRef();
        }
        if (killerRef == null || !killerRef.isValid()) return;

        BeastOwnerComponent beastOwner = store.getComponent(killerRef, BeastOwnerComponent.getComponentType());
        if (beastOwner != null) {
            Ref<EntityStore> ownerRef = beastOwner.getOwnerRef();
            // If a beast's owner ref is missing or invalid, the kill is dropped instead of being
            // credited to the beast.
            killerRef = ownerRef == null || !ownerRef.isValid() ? null : ownerRef;
            if (killerRef == null) return;
        }

        PlayerRef killerPlayerRef = store.getComponent(killerRef, PlayerRef.getComponentType());
        if (killerPlayerRef == null || !killerPlayerRef.isValid()) return;
        // One kill is credited per death, keyed by the victim's role name.
        BountyManager.creditKill(killerPlayerRef.getUuid(), roleName, 1);
    }
}
