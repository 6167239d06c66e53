/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.npc.instructions;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.role.Role;

/**
 * A built NPC action. An interaction action finds the interacting player with
 * {@code role.getStateSupport().getInteractionIterationTarget()}.
 */
public interface Action {
    /** Runs the action for the NPC {@code ref}; true if it did something. */
    boolean execute(Ref<EntityStore> ref, Role role, double dt, Store<EntityStore> store);
}
