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
import plugin.siren.Utils.Quest.QuestManager;

/**
 * Credits a quest metric, keyed by the NPC's role name, when an NPC that
 * carries a role name dies to an in-game entity. Kills by anything other
 * than an entity source don't credit. NPCs without a role name never count.
 *
 * <p>Kills by a beast carrying a {@link BeastOwnerComponent} are credited
 * to the beast's owner; only player killers are credited.</p>
 */
public class QuestKillSystem extends DeathSystems.OnDeathSystem {
  private static final Query<EntityStore> QUERY = Query.and(
      EntityStatMap.getComponentType()
  );

  @Nonnull
  @Override
  public Query<EntityStore> getQuery() {
    return QUERY;
  }

  @Override
  public void onComponentAdded(
      @Nonnull Ref<EntityStore> ref,
      @Nonnull DeathComponent component,
      @Nonnull Store<EntityStore> store,
      @Nonnull CommandBuffer<EntityStore> commandBuffer
  ) {
    NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
    if (npc == null) return;
    String roleId = npc.getRoleName();
    if (roleId == null || roleId.isEmpty()) return;

    Damage damage = component.getDeathInfo();
    Ref<EntityStore> killer = null;
    if (damage != null && damage.getSource() instanceof Damage.EntitySource entitySource) {
      killer = entitySource.getRef();
    }
    if (killer == null || !killer.isValid()) return;

    // Kills de um beast são creditados ao DONO do beast, não ao beast em
    // si. Sem dono válido não há crédito.
    var beastOwner = store.getComponent(killer, BeastOwnerComponent.getComponentType());
    if (beastOwner != null) {
      killer = beastOwner.getOwnerRef();
      if (killer == null || !killer.isValid()) return;
    }

    PlayerRef playerRef = store.getComponent(killer, PlayerRef.getComponentType());
    if (playerRef == null || !playerRef.isValid()) return;

    QuestManager.creditMetric(store, killer, roleId, 1);
  }
}
