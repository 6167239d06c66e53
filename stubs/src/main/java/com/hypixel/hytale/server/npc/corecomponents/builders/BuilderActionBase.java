/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.npc.corecomponents.builders;

import com.google.gson.JsonElement;
import com.hypixel.hytale.server.npc.asset.builder.BuilderDescriptorState;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.asset.builder.InstructionType;
import com.hypixel.hytale.server.npc.instructions.Action;

import java.util.EnumSet;

/** Builds one kind of NPC action from its JSON config (registered by name with the NPC plugin). */
public abstract class BuilderActionBase {
    private EnumSet<InstructionType> instructionTypes = EnumSet.allOf(InstructionType.class);

    public abstract String getShortDescription();

    public abstract String getLongDescription();

    public abstract BuilderDescriptorState getBuilderDescriptorState();

    public abstract Action build(BuilderSupport builderSupport);

    public abstract BuilderActionBase readConfig(JsonElement data);

    /** Limits the instructions the action may be used in. */
    protected void requireInstructionType(EnumSet<InstructionType> types) {
        instructionTypes = EnumSet.copyOf(types);
    }

    public boolean isAllowedIn(InstructionType type) {
        return instructionTypes.contains(type);
    }
}
