/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.npc.asset.builder;

/** Handed to builders while an NPC's role is built (it carries nothing more here). */
public final class BuilderSupport {
}
