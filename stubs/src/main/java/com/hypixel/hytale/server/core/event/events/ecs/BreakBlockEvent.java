/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.event.events.ecs;

import org.joml.Vector3i;

/** A player is about to break a block; a system that cancels it keeps the block. Sent to the player's entity ({@code store.invoke}). */
public class BreakBlockEvent {
    private final Vector3i targetBlock;
    private final String blockTypeKey;

    public BreakBlockEvent(Vector3i targetBlock, String blockTypeKey) {
        this.targetBlock = targetBlock;
        this.blockTypeKey = blockTypeKey;
    }

    public String getBlockTypeKey() {
        return blockTypeKey;
    }
    private boolean cancelled;

    public Vector3i getTargetBlock() {
        return targetBlock;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
