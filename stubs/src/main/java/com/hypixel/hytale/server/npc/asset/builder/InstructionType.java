/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.npc.asset.builder;

/** The kind of instruction an action runs in; only interaction instructions are run here. */
public enum InstructionType {
    Interaction
}
