/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.component;

import javax.annotation.Nullable;

/** A piece of data attached to an entity (or chunk) in a {@link Store}. */
public interface Component<ECS_TYPE> extends Cloneable {
    @Nullable
    Component<ECS_TYPE> clone();
}
