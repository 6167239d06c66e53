/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.component.dependency;

/** A rule placing one system before or after another of its group. */
public abstract class Dependency<ECS_TYPE> {
    private final Order order;

    protected Dependency(Order order) {
        this.order = order;
    }

    public Order getOrder() {
        return order;
    }

    public abstract Class<?> getTarget();
}
