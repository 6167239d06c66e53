/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * The damage pipeline's system groups, run in this order: gather, filter, then the stand-in's own
 * apply step (lowers health, see {@link DamageSystems.ApplyDamage}), then inspect.
 */
public class DamageModule {
    private static final DamageModule INSTANCE = new DamageModule();

    private final SystemGroup<EntityStore> gatherDamageGroup = new SystemGroup<>("GatherDamage", 0);
    private final SystemGroup<EntityStore> filterDamageGroup = new SystemGroup<>("FilterDamage", 1);
    private final SystemGroup<EntityStore> applyDamageGroup = new SystemGroup<>("ApplyDamage", 2);
    private final SystemGroup<EntityStore> inspectDamageGroup = new SystemGroup<>("InspectDamage", 3);

    private boolean initialized;

    public static DamageModule get() {
        return INSTANCE;
    }

    /** Registers the stand-in's damage systems (apply, hit animation, corpse removal) once; the host calls it at start. */
    public static synchronized void init() {
        if (INSTANCE.initialized) return;
        INSTANCE.initialized = true;
        EntityStore.REGISTRY.registerSystem(new DamageSystems.ApplyDamage());
        EntityStore.REGISTRY.registerSystem(new DamageSystems.HitAnimation());
        EntityStore.REGISTRY.registerSystem(new DeathSystems.CorpseRemoval());
    }

    public SystemGroup<EntityStore> getGatherDamageGroup() {
        return gatherDamageGroup;
    }

    public SystemGroup<EntityStore> getFilterDamageGroup() {
        return filterDamageGroup;
    }

    SystemGroup<EntityStore> getApplyDamageGroup() {
        return applyDamageGroup;
    }

    public SystemGroup<EntityStore> getInspectDamageGroup() {
        return inspectDamageGroup;
    }
}
