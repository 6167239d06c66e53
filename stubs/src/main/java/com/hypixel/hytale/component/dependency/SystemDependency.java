/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.component.dependency;

import com.hypixel.hytale.component.system.ISystem;

/** Runs the declaring system {@link Order#BEFORE} or {@link Order#AFTER} the named system class. */
public class SystemDependency<ECS_TYPE, T extends ISystem<ECS_TYPE>> extends Dependency<ECS_TYPE> {
    private final Class<T> target;

    public SystemDependency(Order order, Class<T> target) {
        super(order);
        this.target = target;
    }

    @Override
    public Class<T> getTarget() {
        return target;
    }
}
