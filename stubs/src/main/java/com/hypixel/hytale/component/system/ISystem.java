/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.query.Query;

import java.util.Set;

import javax.annotation.Nullable;

/** A system registered with a component registry and run by every store of it. */
public interface ISystem<ECS_TYPE> {
    @Nullable
    default SystemGroup<ECS_TYPE> getGroup() {
        return null;
    }

    default Set<Dependency<ECS_TYPE>> getDependencies() {
        return Set.of();
    }

    @Nullable
    default Query<ECS_TYPE> getQuery() {
        return null;
    }
}
