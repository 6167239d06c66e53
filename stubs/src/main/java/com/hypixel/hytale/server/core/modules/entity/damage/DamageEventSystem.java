/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public abstract class DamageEventSystem extends com.hypixel.hytale.component.system.EntityEventSystem<EntityStore, Damage> {
    protected DamageEventSystem() {
        super(Damage.class);
    }
}
