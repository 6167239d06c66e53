package plugin.siren.ECS.Systems;

import com.hypixel.hytale.builtin.npccombatactionevaluator.evaluator.CombatActionEvaluator;
import com.hypixel.hytale.builtin.npccombatactionevaluator.memory.TargetMemory;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.role.Role;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.ECS.Components.TalismanConcealComponent;

/**
 * Reasserts the bearer's active conceals once per second — {@code Breath Concealing}
 * (clears nearby NPCs' targeting of the bearer) and {@code Concealing} (hides the bearer
 * from other players).
 *
 * <ul>
 *   <li><b>Breath Concealing</b> clears the bearer from every nearby NPC's
 *       {@link CombatActionEvaluator} primary target, from its {@link TargetMemory} closest
 *       and known hostiles, and from the {@code "LockedTarget"} marked-entity slot. NPCs can
 *       reacquire the bearer, so this is repeated every tick while the conceal is active.</li>
 *   <li><b>Concealing</b> hides the bearer from every other online player not yet in the
 *       {@link TalismanConcealComponent} ledger, recording each one, so players who join
 *       mid-conceal are hidden as well.</li>
 * </ul>
 *
 * When a conceal expires it is cleared on the same tick; for Concealing, the ledgered
 * viewers that are still online see the bearer again.
 */
public class TalismanConcealSystem extends DelayedEntitySystem<EntityStore> {

    /**
     * With a one-second interval, an NPC can hold the bearer as a target for up to a second before
     * it is cleared again.
     */
    private static final float TICK_INTERVAL_SECONDS = 1.0F;
    /**
     * NPCs farther than 24 blocks keep whatever targeting they already have.
     */
    private static final float BREATH_CONCEALING_SUPPRESS_RADIUS_BLOCKS = 24.0F;

    private final ComponentType<EntityStore, TalismanConcealComponent> concealComponentType;

    public TalismanConcealSystem(ComponentType<EntityStore, TalismanConcealComponent> concealComponentType) {
        super(TICK_INTERVAL_SECONDS);
        this.concealComponentType = concealComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Only entities carrying a conceal component are ticked.
        return Query.and(this.concealComponentType);
    }

    @Override
    public void tick(
            float dt,
            int index,
            @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer
    ) {
        TalismanConcealComponent conceal = archetypeChunk.getComponent(index, this.concealComponentType);
        if (conceal == null) {
            return;
        }

        // Expiry is checked against wall-clock milliseconds, not accumulated dt.
        long now = System.currentTimeMillis();
        boolean breathActive = conceal.isBreathConcealingActive(now);
        boolean concealActive = conceal.isConcealingActive(now);

        // Pending means a conceal was started and not yet cleared, so an expired but uncleared
        // conceal still gets one more tick to run its cleanup here.
        if (!breathActive && !concealActive && !conceal.isBreathConcealingPending() && !conceal.isConcealingPending()) {
            return;
        }

        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) {
            return;
        }

        // A bearer without a PlayerRef still gets Breath Concealing, but Concealing needs the
        // player's UUID and is skipped for it.
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());

        // Expiry cleanup: once a conceal has run out, clear it on the same tick.
        if (!breathActive && conceal.isBreathConcealingPending()) {
            // Nothing is restored to the NPCs; clearing just stops the suppression.
            conceal.clearBreathConcealing();
        }
        if (!concealActive && conceal.isConcealingPending() && playerRef != null) {
            // Show the bearer again to every ledgered viewer still online, then clear the ledger.
            UUID concealedUuid = playerRef.getUuid();
            for (UUID viewerUuid : conceal.getHiddenFromViewers()) {
                PlayerRef viewer = Universe.get().getPlayer(viewerUuid);
                if (viewer == null || !viewer.isValid()) {
                    continue;
                }
                viewer.getHiddenPlayersManager().showPlayer(concealedUuid);
            }
            // The ledger is emptied only after every online viewer has been shown the bearer.
            // Viewers who went offline are dropped without a show call.
            conceal.clearHiddenLedger();
            conceal.clearConcealing();
        }

        // Reassert while still active.
        if (breathActive) {
            // This runs after the expiry cleanup, and only while the conceal is still active.
            reassertBreathConcealing(commandBuffer, ref);
        }
        if (concealActive && playerRef != null) {
            reassertConcealing(playerRef, conceal);
        }
    }

    /**
     * Breath Concealing: removes this player from the targeting state of every NPC within
     * {@link #BREATH_CONCEALING_SUPPRESS_RADIUS_BLOCKS}.
     */
    private static void reassertBreathConcealing(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Ref<EntityStore> playerEntityRef
    ) {
        TransformComponent transform = commandBuffer.getComponent(playerEntityRef, TransformComponent.getComponentType());
        if (transform == null) {
            return;
        }
        Vector3d position = transform.getPosition();
        // The list is thread-local and reused by other queries, so it must not be kept past this
        // call.
        List<Ref<EntityStore>> nearby = SpatialResource.getThreadLocalReferenceList();
        commandBuffer.getResource(
                EntityModule.get().getEntitySpatialResourceType()
        ).getSpatialStructure().collect(position, BREATH_CONCEALING_SUPPRESS_RADIUS_BLOCKS, nearby);

        // Targets are matched by entity index rather than by Ref identity, because each component
        // hands back its own Ref.
        int playerIndex = playerEntityRef.getIndex();
        for (Ref<EntityStore> targetRef : nearby) {
            // The spatial query also returns the bearer itself.
            if (!targetRef.isValid() || targetRef.getIndex() == playerIndex) {
                continue;
            }
            NPCEntity npc = commandBuffer.getComponent(targetRef, NPCEntity.getComponentType());
            if (npc == null) {
                continue;
            }

            // Current combat target.
            CombatActionEvaluator evaluator = commandBuffer.getComponent(targetRef, CombatActionEvaluator.getComponentType());
            if (evaluator != null) {
                Ref<EntityStore> primary = evaluator.getPrimaryTarget();
                if (primary != null && primary.getIndex() == playerIndex) {
                    evaluator.clearPrimaryTarget();
                }
            }

            // Hostile memory.
            TargetMemory targetMemory = commandBuffer.getComponent(targetRef, TargetMemory.getComponentType());
            if (targetMemory != null) {
                Ref<EntityStore> closest = targetMemory.getClosestHostile();
                if (closest != null && closest.getIndex() == playerIndex) {
                    targetMemory.setClosestHostile(null);
                }
                // The known-hostile collection and its list form are both purged, so neither still
                // holds the bearer.
                targetMemory.getKnownHostiles().remove(playerIndex);
                List<Ref<EntityStore>> knownList = targetMemory.getKnownHostilesList();
                // Walking backwards keeps the indices of unvisited entries valid after a removal,
                // and removes every duplicate entry for the bearer.
                for (int i = knownList.size() - 1; i >= 0; i--) {
                    if (knownList.get(i).getIndex() == playerIndex) {
                        knownList.remove(i);
                    }
                }
            }

            // The "LockedTarget" marked entity slot.
            Role role = npc.getRole();
            if (role != null) {
                MarkedEntitySupport marked = role.getMarkedEntitySupport();
                // The slot name must match the role's slot exactly, or the lock is left in place.
                if (marked != null && marked.hasMarkedEntityInSlot("LockedTarget")) {
                    Ref<EntityStore> markedRef = marked.getMarkedEntityRef("LockedTarget");
                    if (markedRef != null && markedRef.getIndex() == playerIndex) {
                        marked.setMarkedEntity("LockedTarget", null);
                    }
                }
            }
        }
    }

    /**
     * Concealing: hides the bearer from every online player not yet in their
     * {@link TalismanConcealComponent} ledger and records each newly hidden viewer.
     */
    private static void reassertConcealing(@Nonnull PlayerRef playerRef, @Nonnull TalismanConcealComponent conceal) {
        UUID concealedUuid = playerRef.getUuid();
        Set<UUID> ledger = conceal.getHiddenFromViewers();
        for (PlayerRef viewer : Universe.get().getPlayers()) {
            if (viewer == null || !viewer.isValid()) {
                continue;
            }
            UUID viewerUuid = viewer.getUuid();
            // Skip the bearer, viewers already in the ledger, and viewers that already have the bearer hidden.
            if (viewerUuid.equals(concealedUuid) || ledger.contains(viewerUuid)
                    || viewer.getHiddenPlayersManager().isPlayerHidden(concealedUuid)) {
                continue;
            }
            viewer.getHiddenPlayersManager().hidePlayer(concealedUuid);
            // Record the viewer so the hide can be undone when the conceal ends.
            ledger.add(viewerUuid);
        }
    }
}
