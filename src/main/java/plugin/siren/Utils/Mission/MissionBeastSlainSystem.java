package plugin.siren.Utils.Mission;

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
import plugin.siren.Utils.Beast.BeastRegistry;

/**
 * "slay_beast" metric source. Credits one beast kill to the killer when the killed entity's role is
 * a tameable role (BeastRegistry.isTameable). The killer is the death info's entity source; a kill
 * made by an owned pet credits its owner.
 */
public class MissionBeastSlainSystem extends DeathSystems.OnDeathSystem {

    private static final Query<EntityStore> QUERY =
            Query.and(EntityStatMap.getComponentType());

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return QUERY;
    }

    @Override
    public void onComponentAdded(@Nonnull Ref<EntityStore> ref, @Nonnull DeathComponent deathComponent,
                                 @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
        if (npc == null) return;
        String role = npc.getRoleName();
        if (role == null || !BeastRegistry.isTameable(role)) return;

        Damage info = deathComponent.getDeathInfo();
        Ref<EntityStore> killerRef = info != null && info.getSource() instanceof Damage.EntitySource src
                ? src.getRef() : null;
        if (killerRef == null || !killerRef.isValid()) return;

        // A pet kill credits the owner; without a valid owner the kill credits nobody.
        BeastOwnerComponent owned = store.getComponent(killerRef, BeastOwnerComponent.getComponentType());
        if (owned != null) {
            Ref<EntityStore> ownerRef = owned.getOwnerRef();
            if (ownerRef == null || !ownerRef.isValid()) return;
            killerRef = ownerRef;
        }

        PlayerRef killerPlayer = store.getComponent(killerRef, PlayerRef.getComponentType());
        if (killerPlayer == null || !killerPlayer.isValid()) return;
        MissionManager.creditProgress(killerPlayer.getUuid(), "slay_beast", 1);
    }
}
