package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.RivalCultivatorComponent;
import plugin.siren.Utils.Rival.RivalEncounter;
import plugin.siren.Utils.Rival.RivalManager;

/**
 * Rival Cultivator — wires the {@link RivalCultivatorComponent} encounter
 * into the ECS.
 *
 * <ul>
 *   <li>{@link #delayedTick} → {@link RivalManager#tick} once per interval.</li>
 *   <li>{@link DeathSystems.OnDeathSystem} on tagged rivals → resolves the
 *       encounter for the killer credited by {@link RivalManager#resolveKiller}.</li>
 *   <li>{@link RefSystem} on {@code onEntityRemove} with
 *       {@link RemoveReason#UNLOAD} → the encounter resolves as
 *       {@link RivalEncounter.Result#DESPAWNED} and rewards are skipped.</li>
 *   <li>Challenger death → the encounter resolves as
 *       {@link RivalEncounter.Result#FLED}.</li>
 * </ul>
 *
 * <p>Only the win path through the death system applies rewards.</p>
 */
public final class RivalCultivatorSystem extends DelayedSystem<EntityStore> {

  public RivalCultivatorSystem(float intervalSec) {
    super(intervalSec);
  }

  @Override
  public void delayedTick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
    World world = store.getExternalData().getWorld();
    if (world == null) return;
    // Wall-clock milliseconds, not dt, are passed on to the manager.
    RivalManager.tick(store, world, System.currentTimeMillis());
  }

  // ==================================================================
  // Death → WIN (rival killed by a credited player)
  // ==================================================================

  /**
   * Fires when a tagged rival's death sequence runs. The killer is taken
   * from the damage source and handed to {@link RivalManager#resolveKiller}.
   * Without a valid, online winner the encounter is treated as a despawn
   * (forfeit).
   */
  public static final class KillSystem extends DeathSystems.OnDeathSystem {
    private static final Query<EntityStore> QUERY = Query.and(
        RivalCultivatorComponent.getComponentType()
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
      RivalCultivatorComponent rival = commandBuffer.getComponent(ref, RivalCultivatorComponent.getComponentType());
      if (rival == null) return;
      RivalEncounter encounter = RivalManager.getEncounter(rival.getEncounterId());
      if (encounter == null) return;
      // An encounter already resolved is left untouched, so it is not resolved a second time
      // through this path.
      if (encounter.getPhase() == RivalEncounter.Phase.RESOLVED) return;

      Damage info = component.getDeathInfo();
      Ref<EntityStore> killerRef = null;
      // Deaths from a non-entity source leave killerRef null, and resolveKiller is still called
      // with that null.
      if (info != null && info.getSource() instanceof Damage.EntitySource src) {
        killerRef = src.getRef();
      }
      PlayerRef winner = RivalManager.resolveKiller(store, killerRef, encounter);
      // With no credited, valid winner the rival's death counts as a despawn and no reward is
      // given.
      if (winner == null || !winner.isValid()) {
        RivalManager.resolveNoContest(encounter, RivalEncounter.Result.DESPAWNED);
        return;
      }
      Ref<EntityStore> winnerEntity = winner.getReference();
      // The winner's player handle can be valid while its entity ref is not, so both are checked
      // before rewards.
      if (winnerEntity == null || !winnerEntity.isValid()) {
        // No active entity ref to deliver rewards to — forfeit.
        RivalManager.resolveNoContest(encounter, RivalEncounter.Result.DESPAWNED);
        return;
      }
      RivalManager.resolveWin(store, encounter, winnerEntity, winner);
    }
  }

  // ==================================================================
  // Unload → DESPAWNED (no reward)
  // ==================================================================

  /**
   * Resolves the encounter as {@link RivalEncounter.Result#DESPAWNED},
   * without reward, when a tagged rival is removed with
   * {@link RemoveReason#UNLOAD}. Other remove reasons are ignored.
   */
  public static final class VanishSystem extends RefSystem<EntityStore> {
    private static final Query<EntityStore> QUERY = Query.and(
        RivalCultivatorComponent.getComponentType()
    );

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
      return QUERY;
    }

    @Override
    public void onEntityAdded(@Nonnull Ref<EntityStore> ref, @Nonnull AddReason reason, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
      // No-op.
    }

    @Override
    public void onEntityRemove(@Nonnull Ref<EntityStore> ref, @Nonnull RemoveReason reason, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
      // Only unload resolves here. Every other remove reason returns before the encounter is
      // looked up.
      if (reason != RemoveReason.UNLOAD) return;
      RivalCultivatorComponent rival = commandBuffer.getComponent(ref, RivalCultivatorComponent.getComponentType());
      if (rival == null) return;
      RivalEncounter encounter = RivalManager.getEncounter(rival.getEncounterId());
      if (encounter == null) return;
      RivalManager.resolveNoContest(encounter, RivalEncounter.Result.DESPAWNED);
    }
  }

  // ==================================================================
  // Player death during duel → FLED
  // ==================================================================

  /**
   * If the challenger dies while their encounter is active, the encounter
   * ends without reward as {@link RivalEncounter.Result#FLED}.
   */
  public static final class PlayerDeathSystem extends DeathSystems.OnDeathSystem {
    private static final Query<EntityStore> QUERY = Query.and(
        Player.getComponentType()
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
      // Player entities without a PlayerRef component are ignored.
      PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
      if (playerRef == null) return;
      // Only an encounter where this player is the challenger is affected. A death with no active
      // encounter changes nothing.
      RivalEncounter encounter = RivalManager.getActiveEncounterByChallenger(playerRef.getUuid());
      if (encounter == null) return;
      RivalManager.resolveNoContest(encounter, RivalEncounter.Result.FLED);
    }
  }
}
