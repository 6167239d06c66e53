package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3dc;

import plugin.siren.ECS.Components.CultivationQuestComponent;
import plugin.siren.Utils.Quest.QuestChain;
import plugin.siren.Utils.Quest.QuestGiverManager;
import plugin.siren.Utils.Quest.QuestManager;
import plugin.siren.Utils.Quest.QuestProgress;
import plugin.siren.Utils.Quest.QuestRegistry;
import plugin.siren.Utils.Quest.QuestSiteMarkers;
import plugin.siren.Utils.Quest.QuestStep;

/**
 * Periodic tick that drives the parts of Schedule quest accrual that don't
 * fit a pure event hook:
 *
 * <ol>
 *   <li><b>Vigil presence credit.</b> Each tick a player stands within a
 *       Vigil step's radius of its anchor, the chain's vigil progress is
 *       credited with the elapsed seconds. The anchor depends on the step:
 *       <ul>
 *         <li>{@code SITE} -- the chain's {@code (siteX, siteZ)}.</li>
 *         <li>otherwise -- the chain's current QuestGiver location.</li>
 *       </ul></li>
 *   <li><b>Site arrival.</b> ReachSite steps are re-checked through
 *       {@link QuestManager#creditArrival} every tick.</li>
 * </ol>
 *
 * <p>Site-marker maintenance also lives here -- every tick we make sure the
 * site marker follows the chain's state. This avoids hooking every
 * state-change call site for marker placement.
 *
 * <p>The system is a {@link DelayedSystem} (not {@code DelayedEntitySystem})
 * because we iterate players in bulk via {@link World#getPlayerRefs()}.
 */
public class QuestScheduleSystem extends DelayedSystem<EntityStore> {
  /**
   * @param intervalSec tick cadence in seconds
   */
  public QuestScheduleSystem(float intervalSec) {
    super(intervalSec);
  }

  @Override
  public void delayedTick(
      float dt,
      int systemIndex,
      @Nonnull Store<EntityStore> store
  ) {
    // While quests are disabled nothing runs at all, so giver state, site markers and vigil or
    // arrival credit all stay as they are until re-enabled.
    if (!QuestManager.isEnabled()) return;

    // Wall-clock milliseconds are taken once, so every giver in this tick sees the same time.
    long nowMs = System.currentTimeMillis();
    World world = store.getExternalData().getWorld();
    // Without a world there are no players or givers to visit, so the whole tick is skipped.
    if (world == null) return;

    // Givers first, so the per-player pass below sees their current state.
    QuestGiverManager.tick(store, world, nowMs);

    tickPlayerProgress(store, world, dt);
  }

  /**
   * Per-player pass: marker maintenance, vigil credit, ReachSite arrival.
   * Iterates only players currently in the world that owns the system --
   * a player in another world is not credited here.
   */
  private void tickPlayerProgress(
      @Nonnull Store<EntityStore> store,
      @Nonnull World world,
      float dt
  ) {
    // Credit is whole seconds and never zero. A 0.4 s tick rounds to 0 and is raised to 1, and a
    // 2.6 s tick credits 3.
    int vigilSeconds = Math.max(1, Math.round(dt));
    String worldName = world.getName();

    for (PlayerRef playerRef : world.getPlayerRefs()) {
      // Entries that are null or no longer valid are skipped rather than failing the pass for
      // everyone else.
      if (playerRef == null || !playerRef.isValid()) continue;
      var ref = playerRef.getReference();
      if (ref == null || !ref.isValid()) continue;

      // Players without a quest component have no chains, so nothing is tracked or credited for
      // them.
      CultivationQuestComponent component = QuestManager.getIfPresent(store, ref);
      if (component == null) continue;

      TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
      if (transform == null) continue;
      Vector3dc currentPosition = transform.getPosition();

      // Iterate a snapshot copy: crediting may change component.getChains().
      List<QuestProgress> snapshot = new ArrayList<>(component.getChains());
      for (QuestProgress progress : snapshot) {
        tickOneChain(store, ref, playerRef, worldName, currentPosition, progress, vigilSeconds);
      }
    }
  }

  private void tickOneChain(
      @Nonnull Store<EntityStore> store,
      @Nonnull Ref<EntityStore> ref,
      @Nonnull PlayerRef playerRef,
      @Nonnull String worldName,
      @Nonnull Vector3dc position,
      @Nonnull QuestProgress progress,
      int vigilSeconds
  ) {
    // A chain id missing from the registry is skipped entirely, including its marker maintenance.
    QuestChain chain = QuestRegistry.get(progress.getChainId());
    if (chain == null) return;

    // Marker maintenance runs in every state, so the marker is also
    // dropped when the chain leaves state 1.
    if (chain.needsSite()) {
      maintainSiteMarker(playerRef, chain, progress);
    }

    // This check must stay after marker maintenance, or a marker would never be untracked once the
    // chain leaves the active state.
    if (progress.getState() != QuestProgress.STATE_ACTIVE) return;

    QuestStep step = chain.getStep(progress.getStepIndex());

    // A null step, or any type other than Vigil or ReachSite, matches neither branch and is not
    // credited.
    if (step instanceof QuestStep.Vigil vigil) {
      tickVigil(store, ref, worldName, position, chain, vigil, progress, vigilSeconds);
    } else if (step instanceof QuestStep.ReachSite) {
      // Re-call creditArrival every tick while the step is ReachSite.
      QuestManager.creditArrival(
          store, ref, chain.getId(), worldName, position.x(), position.z()
      );
    }
  }

  private void tickVigil(
      @Nonnull Store<EntityStore> store,
      @Nonnull Ref<EntityStore> ref,
      @Nonnull String worldName,
      @Nonnull Vector3dc position,
      @Nonnull QuestChain chain,
      @Nonnull QuestStep.Vigil vigil,
      @Nonnull QuestProgress progress,
      int vigilSeconds
  ) {
    double[] anchorXZ = anchorPosition(worldName, chain, vigil, progress);
    if (anchorXZ == null) return;

    double dx = position.x() - anchorXZ[0];
    double dz = position.z() - anchorXZ[1];
    int radius = vigil.radius();
    // Compares squared horizontal distance, so no square root is needed and height is ignored.
    // Casting to double keeps a large radius from overflowing int. A player exactly on the radius
    // is still credited, e.g. dx 3, dz 4, radius 5 gives 25 > 25, which is false.
    if (dx * dx + dz * dz > radius * (double) radius) return;

    QuestManager.creditVigil(store, ref, chain.getId(), vigilSeconds);
  }

  /**
   * Anchor selection per {@link QuestStep.VigilAnchor}:
   * <ul>
   *   <li>{@code SITE} -- the chain's site coords, only when in the same
   *       world the player is in.</li>
   *   <li>otherwise -- the chain's current QuestGiver position from
   *       {@link QuestGiverManager#getVisit}.</li>
   * </ul>
   * Returns {@code null} when the anchor is missing -- caller skips credit.
   */
  @Nullable
  private double[] anchorPosition(
      @Nonnull String worldName,
      @Nonnull QuestChain chain,
      @Nonnull QuestStep.Vigil vigil,
      @Nonnull QuestProgress progress
  ) {
    if (vigil.anchor() == QuestStep.VigilAnchor.SITE) {
      String siteWorld = progress.getSiteWorld();
      // A site in another world, or no site yet, yields no anchor, so no vigil credit is given
      // this tick.
      if (siteWorld == null || siteWorld.isEmpty() || !siteWorld.equals(worldName)) {
        return null;
      }
      return new double[] { progress.getSiteX(), progress.getSiteZ() };
    }
    QuestGiverManager.GiverSnapshot visit =
        QuestGiverManager.getVisit(worldName, chain.getId());
    // Null when the chain's giver has no visit in this world, so the vigil pauses until one
    // exists.
    return visit == null ? null : new double[] { visit.x(), visit.z() };
  }

  /**
   * Tracks the chain's site marker while the chain is in state 1 and has a
   * site world; untracks it otherwise. Called from the schedule system
   * rather than from each state-change call site so the logic lives in one
   * place.
   */
  private void maintainSiteMarker(
      @Nonnull PlayerRef playerRef,
      @Nonnull QuestChain chain,
      @Nonnull QuestProgress progress
  ) {
    String siteWorld = progress.getSiteWorld();
    if (progress.getState() == QuestProgress.STATE_ACTIVE
        && siteWorld != null && !siteWorld.isEmpty()) {
      QuestSiteMarkers.track(
          playerRef.getUuid(),
          chain.getId(),
          siteWorld,
          progress.getSiteX(),
          progress.getSiteZ()
      );
    } else {
      QuestSiteMarkers.untrack(playerRef.getUuid(), chain.getId());
    }
  }
}
