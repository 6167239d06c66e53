package plugin.siren.Utils.Tide;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.BoundingBox;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.spawning.SpawningPlugin;
import com.hypixel.hytale.server.spawning.assets.spawns.config.BeaconNPCSpawn;
import com.hypixel.hytale.server.spawning.beacons.SpawnBeacon;
import com.hypixel.hytale.server.spawning.util.FloodFillPositionSelector;
import com.hypixel.hytale.server.spawning.wrappers.BeaconSpawnWrapper;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;

/**
 * A live server-spawned beacon entity plus the calls the Beast Tide drives on it.
 *
 * <p>{@link #triggerWave} only fires the beacon's {@code manualTrigger}, and only while the
 * beacon's position cache does not need a rebuild, so a trigger never works from a stale cache.
 */
public final class TideBeacon {

    // Bounding box footprint of the spawned beacon entity.
    private static final double HITBOX_WIDTH  = 1.2;
    private static final double HITBOX_HEIGHT = 3.0;

    private final Ref<EntityStore> ref;
    private final float            maxHealth;
    private float                  currentHealth;
    private boolean                destroyed;

    private TideBeacon(@Nonnull Ref<EntityStore> ref, float maxHealth) {
        this.ref           = ref;
        this.maxHealth     = Math.max(1f, maxHealth);
        this.currentHealth = this.maxHealth;
    }

    /**
     * Spawns a {@code SpawnBeacon} at {@code position} and binds its spawn wrapper to
     * {@code spawnConfigId}.
     *
     * @return the beacon, or null when the config id is unknown, no wrapper exists for it,
     *         or the entity could not be added.
     */
    @Nullable
    public static TideBeacon spawn(@Nonnull Store<EntityStore> store, @Nonnull Vector3d position,
                                    @Nonnull String spawnConfigId, float maxHealth) {
        int index = BeaconNPCSpawn.getAssetMap().getIndex(spawnConfigId);
        if (index == Integer.MIN_VALUE) {
            Cultivation.LOGGER.atWarning().log(
                "Beast Tide: unknown BeaconNPCSpawn id '%s' - cannot spawn a beacon. "
                    + "The asset slice must ship this id (see Tide-Wave-Spawn-Config-Ids).",
                spawnConfigId);
            return null;
        }

        BeaconSpawnWrapper wrapper = SpawningPlugin.get().getBeaconSpawnWrapper(index);
        if (wrapper == null) return null;

        SpawnBeacon entity = new SpawnBeacon();
        entity.setSpawnWrapper(wrapper);

        Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
        holder.addComponent(SpawnBeacon.getComponentType(), entity);
        holder.addComponent(TransformComponent.getComponentType(),
            new TransformComponent(position, Rotation3f.ZERO));
        holder.ensureComponent(UUIDComponent.getComponentType());
        holder.addComponent(BoundingBox.getComponentType(),
            new BoundingBox(Box.horizontallyCentered(HITBOX_WIDTH, HITBOX_HEIGHT, HITBOX_WIDTH)));
        holder.ensureComponent(EntityStore.REGISTRY.getNonSerializedComponentType());

        Ref<EntityStore> ref = store.addEntity(holder, AddReason.SPAWN);
        return ref == null || !ref.isValid() ? null : new TideBeacon(ref, maxHealth);
    }

    @Nonnull public Ref<EntityStore> getRef()  { return ref; }
    public boolean isDestroyed()               { return destroyed; }
    public float   getCurrentHealth()          { return currentHealth; }
    public float   getMaxHealth()              { return maxHealth; }

    /**
     * True once the beacon's position selector exists and reports no pending cache rebuild.
     */
    public boolean isPositionCacheReady(@Nonnull Store<EntityStore> store) {
        if (!ref.isValid()) return false;
        FloodFillPositionSelector selector = store.getComponent(
            ref, FloodFillPositionSelector.getComponentType());
        return selector != null && !selector.shouldRebuildCache();
    }

    /**
     * Manually triggers a wave on the beacon toward {@code targetRef}.
     *
     * <p>Quiet no-op (returns false) when the beacon is destroyed/invalid, its components
     * are missing, or its position cache still needs a rebuild.
     */
    public boolean triggerWave(@Nonnull Store<EntityStore> store,
                                @Nonnull Ref<EntityStore> targetRef) {
        if (!ref.isValid() || destroyed) return false;
        SpawnBeacon beaconComponent = store.getComponent(ref, SpawnBeacon.getComponentType());
        FloodFillPositionSelector selector = store.getComponent(
            ref, FloodFillPositionSelector.getComponentType());
        // Re-check rebuild state here (not just via isPositionCacheReady at the call site) for robustness.
        if (beaconComponent == null || selector == null || selector.shouldRebuildCache()) return false;
        return beaconComponent.manualTrigger(ref, selector, targetRef, store);
    }

    /** Applies damage; returns true once the beacon is dead. */
    public boolean applyDamage(float amount) {
        if (destroyed || amount <= 0f) return false;
        currentHealth = Math.max(0f, currentHealth - amount);
        if (currentHealth <= 0f) { destroyed = true; return true; }
        return false;
    }

    /** Removes the beacon entity (no-op on an invalid ref). */
    public void remove(@Nonnull Store<EntityStore> store) {
        if (ref.isValid()) store.removeEntity(ref, RemoveReason.REMOVE);
    }
}
