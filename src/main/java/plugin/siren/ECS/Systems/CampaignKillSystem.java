/*
 * Reacts when a death component is added to an NPC and credits its role name to the campaigns of
 * the player who killed it, through CampaignManager.creditKill. The chain runs from the NPC's role
 * name to the death info, its entity source, the killer's ref and finally a valid PlayerRef on
 * that killer. If any link is missing or invalid, the handler returns and nothing is credited.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Campaign.CampaignManager;

/**
 * Credits a slain NPC's role to the campaigns of the player who killed it, for the chapters'
 * slay steps (matched by the role prefix in the campaign config).
 */
public class CampaignKillSystem extends DeathSystems.OnDeathSystem {

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return NPCEntity.getComponentType();
    }

    @Override
    public void onComponentAdded(@Nonnull Ref<EntityStore> ref, @Nonnull DeathComponent component,
                                 @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
        // An NPC with no role name or an empty one cannot match any slay step, so the handler
        // stops here.
        if (npc == null || npc.getRoleName() == null || npc.getRoleName().isEmpty()) return;
        Damage damage = component.getDeathInfo();
        // Only damage whose source is an entity can name a killer; any other kind of source
        // credits nobody.
        if (damage == null || !(damage.getSource() instanceof Damage.EntitySource source)) return;
        Ref<EntityStore> killer = source.getRef();
        if (killer == null || !killer.isValid()) return;
        // The killer must carry a valid PlayerRef, so an NPC killing another NPC is ignored.
        PlayerRef playerRef = store.getComponent(killer, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return;
        CampaignManager.creditKill(store, killer, npc.getRoleName());
    }
}
