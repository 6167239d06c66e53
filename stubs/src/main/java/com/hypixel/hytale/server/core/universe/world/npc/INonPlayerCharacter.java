/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.universe.world.npc;

/** A non-player character entity (see the NPC plugin's NPCEntity). */
public interface INonPlayerCharacter {
}
