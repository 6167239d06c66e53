/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.npc.role;

import com.hypixel.hytale.server.npc.instructions.Action;
import com.hypixel.hytale.server.npc.role.support.MarkedEntitySupport;
import com.hypixel.hytale.server.npc.role.support.StateSupport;
import com.hypixel.hytale.server.npc.role.support.WorldSupport;

import java.util.List;

/** One NPC's role, built from its role asset: its interaction actions and its supports (no AI runs here). */
public class Role {
    private final List<Action> interactionActions;
    private final MarkedEntitySupport markedEntitySupport = new MarkedEntitySupport();
    private final StateSupport stateSupport = new StateSupport();
    private final WorldSupport worldSupport = new WorldSupport();

    public Role(List<Action> interactionActions) {
        this.interactionActions = List.copyOf(interactionActions);
    }

    public List<Action> getInteractionActions() {
        return interactionActions;
    }

    public MarkedEntitySupport getMarkedEntitySupport() {
        return markedEntitySupport;
    }

    public StateSupport getStateSupport() {
        return stateSupport;
    }

    public WorldSupport getWorldSupport() {
        return worldSupport;
    }
}
