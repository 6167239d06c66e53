/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.component;

/** A named group of event systems that run together, groups running in the order they were made. */
public final class SystemGroup<ECS_TYPE> {
    private final String name;
    private final int order;

    public SystemGroup(String name, int order) {
        this.name = name;
        this.order = order;
    }

    public String getName() {
        return name;
    }

    public int getOrder() {
        return order;
    }
}
