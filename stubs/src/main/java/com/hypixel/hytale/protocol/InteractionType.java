/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.protocol;

/** Which input runs an item's interaction. */
public enum InteractionType { Primary, Secondary, Use }
