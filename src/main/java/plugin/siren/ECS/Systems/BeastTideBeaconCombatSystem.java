/*
 * Ties Beast Tide assaults to world entities through two systems that both look up assault state
 * in BeastTideManager. The outer system inspects damage events on spawn beacon entities, finds the
 * assault owning the hit beacon by world name and ref, and during the WAVES phase applies the
 * damage amount to that assault's TideBeacon integrity. The nested cleanup system runs on a
 * caller-given interval and removes tide beast entities whose assault can no longer be found or
 * has reached RESOLUTION.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.spawning.beacons.SpawnBeacon;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Components.TideBeastComponent;
import plugin.siren.Utils.Tide.BeastTideManager;
import plugin.siren.Utils.Tide.TideAssault;
import plugin.siren.Utils.Tide.TideBeacon;

/**
 * Damage pipeline for Beast Tide beacons.
 * <p>
 * Runs in the inspect damage group on {@code SpawnBeacon} entities. Damage
 * dealt to a beacon whose assault is in the waves phase is mirrored onto the
 * tide beacon's integrity.
 */
public final class BeastTideBeaconCombatSystem extends DamageEventSystem {

    /**
     * Built once and shared by every call to getQuery.
     */
    private static final Query<EntityStore> QUERY = Query.and(SpawnBeacon.getComponentType());

    @Nullable
    @Override
    public SystemGroup<EntityStore> getGroup() {
        // Runs in the inspect damage group, where the damage is only read here and never changed
        // or cancelled.
        return DamageModule.get().getInspectDamageGroup();
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return QUERY;
    }

    @Override
    public void handle(
            int index,
            @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Damage damage) {
        // Cancelled hits and zero or negative amounts are ignored, so integrity drops only for
        // damage that actually lands.
        if (damage.isCancelled() || damage.getAmount() <= 0f) return;

        World world = store.getExternalData().getWorld();
        if (world == null) return;

        Ref<EntityStore> beaconRef = archetypeChunk.getReferenceTo(index);
        if (beaconRef == null) return;

        // The lookup is scoped by world name as well as ref.
        TideAssault assault = BeastTideManager.findAssaultByBeaconRef(world.getName(), beaconRef);
        // Damage taken outside the WAVES phase leaves the tide beacon untouched.
        if (assault == null || assault.getPhase() != TideAssault.Phase.WAVES) return;

        TideBeacon beacon = assault.getBeacon();
        if (beacon == null) return;

        // Mirror the damage onto the tide beacon's integrity.
        beacon.applyDamage(damage.getAmount());
    }

    // ── Tide beast cleanup ─────────────────────────────────────────────

    /**
     * Despawns tide beasts whose assault no longer exists or has reached its
     * resolution phase.
     */
    public static final class WinCleanupSystem extends DelayedEntitySystem<EntityStore> {

        /**
         * The interval comes from the caller and sets how often each tide beast is checked.
         */
        public WinCleanupSystem(float intervalSec) {
            super(intervalSec);
        }

        @Nonnull
        @Override
        public Query<EntityStore> getQuery() {
            return Query.and(TideBeastComponent.getComponentType());
        }

        @Override
        public void tick(
                float dt,
                int index,
                @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                @Nonnull Store<EntityStore> store,
                @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
            if (ref == null || !ref.isValid()) return;

            // The tide beast component supplies the assault id used to look up the beast's
            // assault.
            var beast = commandBuffer.getComponent(ref, TideBeastComponent.getComponentType());
            if (beast == null) return;

            TideAssault assault = BeastTideManager.getAssault(beast.getAssaultId());
            // A beast is kept only while its assault exists and is not in RESOLUTION. A null
            // assault or the RESOLUTION phase falls through to removal.
            if (assault != null && assault.getPhase() != TideAssault.Phase.RESOLUTION) return;

            // Assault gone or resolved: despawn the beast.
            commandBuffer.removeEntity(ref, RemoveReason.REMOVE);
        }
    }
}
