/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.component;

/** A per-store singleton (world time, weather, the spatial index, ...). */
public interface Resource<ECS_TYPE> {
}
