/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.asset.type.attitude;

/** How an NPC regards another entity. */
public enum Attitude { IGNORE }
