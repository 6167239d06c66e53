/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.spawning.beacons;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.spawning.assets.spawns.config.BeaconNPCSpawn;
import com.hypixel.hytale.server.spawning.util.FloodFillPositionSelector;
import com.hypixel.hytale.server.spawning.wrappers.BeaconSpawnWrapper;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nullable;

import org.joml.Vector3d;

/** An entity that spawns its wrapper's NPC waves around itself. */
public class SpawnBeacon implements Component<EntityStore> {
    private static final ComponentType<EntityStore, SpawnBeacon> TYPE =
            EntityStore.REGISTRY.registerComponent(SpawnBeacon.class, SpawnBeacon::new);

    @Nullable
    private BeaconSpawnWrapper spawnWrapper;

    public static ComponentType<EntityStore, SpawnBeacon> getComponentType() {
        return TYPE;
    }

    @Nullable
    public BeaconSpawnWrapper getSpawnWrapper() {
        return spawnWrapper;
    }

    public void setSpawnWrapper(@Nullable BeaconSpawnWrapper spawnWrapper) {
        this.spawnWrapper = spawnWrapper;
    }

    /**
     * Spawns one wave now at the selector's positions (the beacon's own when it has none), each NPC
     * marking the target in its "LockedTarget" slot. True if any NPC spawned.
     */
    public boolean manualTrigger(Ref<EntityStore> ref, FloodFillPositionSelector selector, Ref<EntityStore> target,
                                 Store<EntityStore> store) {
        BeaconNPCSpawn spawn = spawnWrapper == null ? null : spawnWrapper.getSpawn();
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (spawn == null || spawn.getNpcs().isEmpty() || transform == null) return false;
        ThreadLocalRandom random = ThreadLocalRandom.current();
        int count = spawn.getMinCount() + random.nextInt(spawn.getMaxCount() - spawn.getMinCount() + 1);
        List<String> roles = spawn.getNpcs();
        boolean spawned = false;
        for (int i = 0; i < count; i++) {
            Vector3d at = selector.pickPosition(random);
            int role = NPCPlugin.get().getIndex(roles.get(random.nextInt(roles.size())));
            spawned |= NPCPlugin.get().spawnEntity(store, role, at != null ? at : new Vector3d(transform.getPosition()),
                    Rotation3f.ZERO, null,
                    (npc, npcRef, npcStore) -> npc.getRole().getMarkedEntitySupport().setMarkedEntity("LockedTarget", target)) != null;
        }
        return spawned;
    }

    @Override
    public SpawnBeacon clone() {
        SpawnBeacon copy = new SpawnBeacon();
        copy.spawnWrapper = spawnWrapper;
        return copy;
    }
}
