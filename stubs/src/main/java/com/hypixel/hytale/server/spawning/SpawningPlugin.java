/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.spawning;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.spawning.assets.spawns.config.BeaconNPCSpawn;
import com.hypixel.hytale.server.spawning.beacons.SpawnBeacon;
import com.hypixel.hytale.server.spawning.util.FloodFillPositionSelector;
import com.hypixel.hytale.server.spawning.wrappers.BeaconSpawnWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/** NPC spawning: the beacon spawn wrappers, and the system giving each new beacon its spawn positions. */
public class SpawningPlugin {
    private static final SpawningPlugin INSTANCE = new SpawningPlugin();

    private final Map<Integer, BeaconSpawnWrapper> wrappers = new ConcurrentHashMap<>();

    private SpawningPlugin() {
        EntityStore.REGISTRY.registerSystem(new BeaconPositionsSystem());
    }

    public static SpawningPlugin get() {
        return INSTANCE;
    }

    /** The wrapper of the beacon spawn asset at that index, or null if there is none. */
    @Nullable
    public BeaconSpawnWrapper getBeaconSpawnWrapper(int index) {
        BeaconNPCSpawn spawn = BeaconNPCSpawn.getAssetMap().getAsset(index);
        return spawn == null ? null : wrappers.computeIfAbsent(index, i -> new BeaconSpawnWrapper(spawn));
    }

    /** Works out a new beacon's flood-fill spawn positions around where it stands. */
    private static final class BeaconPositionsSystem extends RefSystem<EntityStore> {
        @Override
        public Query<EntityStore> getQuery() {
            return SpawnBeacon.getComponentType();
        }

        @Override
        public void onEntityAdded(Ref<EntityStore> ref, AddReason reason, Store<EntityStore> store, CommandBuffer<EntityStore> buffer) {
            SpawnBeacon beacon = store.getComponent(ref, SpawnBeacon.getComponentType());
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            if (beacon == null || transform == null) return;
            BeaconSpawnWrapper wrapper = beacon.getSpawnWrapper();
            FloodFillPositionSelector selector = new FloodFillPositionSelector();
            selector.buildCache(store.getExternalData().getWorld(), transform.getPosition(),
                    wrapper == null ? 0 : wrapper.getSpawn().getSpawnRadius());
            buffer.putComponent(ref, FloodFillPositionSelector.getComponentType(), selector);
        }

        @Override
        public void onEntityRemove(Ref<EntityStore> ref, RemoveReason reason, Store<EntityStore> store, CommandBuffer<EntityStore> buffer) {
        }
    }
}
