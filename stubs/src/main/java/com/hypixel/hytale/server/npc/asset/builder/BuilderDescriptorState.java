/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.npc.asset.builder;

/** How settled a builder's descriptor is. */
public enum BuilderDescriptorState {
    Stable
}
