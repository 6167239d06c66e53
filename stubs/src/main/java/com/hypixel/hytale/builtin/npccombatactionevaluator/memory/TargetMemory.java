/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.builtin.npccombatactionevaluator.memory;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import it.unimi.dsi.fastutil.ints.Int2FloatOpenHashMap;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/** The hostiles an NPC knows of: by entity index (with seconds left to remember), as a list, and the closest. */
public class TargetMemory implements Component<EntityStore> {
    private static final ComponentType<EntityStore, TargetMemory> TYPE =
            EntityStore.REGISTRY.registerComponent(TargetMemory.class, TargetMemory::new);

    private final Int2FloatOpenHashMap knownHostiles = new Int2FloatOpenHashMap();
    private final List<Ref<EntityStore>> knownHostilesList = new ArrayList<>();
    @Nullable
    private Ref<EntityStore> closestHostile;

    public static ComponentType<EntityStore, TargetMemory> getComponentType() {
        return TYPE;
    }

    public Int2FloatOpenHashMap getKnownHostiles() {
        return knownHostiles;
    }

    public List<Ref<EntityStore>> getKnownHostilesList() {
        return knownHostilesList;
    }

    @Nullable
    public Ref<EntityStore> getClosestHostile() {
        return closestHostile;
    }

    public void setClosestHostile(@Nullable Ref<EntityStore> closestHostile) {
        this.closestHostile = closestHostile;
    }

    @Override
    public TargetMemory clone() {
        TargetMemory copy = new TargetMemory();
        copy.knownHostiles.putAll(knownHostiles);
        copy.knownHostilesList.addAll(knownHostilesList);
        copy.closestHostile = closestHostile;
        return copy;
    }
}
