/*
 * Defines an NPC action type with no configurable fields: readConfig only restricts where the
 * action may be used, and build turns this builder into an ActionChallengeRival. The short and
 * long descriptions are fixed text returned for the builder's descriptor, and the descriptor state
 * reports the action as Stable.
 */
package plugin.siren.ECS.NPC;

import com.google.gson.JsonElement;
import com.hypixel.hytale.server.npc.asset.builder.BuilderDescriptorState;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.asset.builder.InstructionType;
import com.hypixel.hytale.server.npc.corecomponents.builders.BuilderActionBase;
import com.hypixel.hytale.server.npc.instructions.Action;

import java.util.EnumSet;

import javax.annotation.Nonnull;

/**
 * Reads the {@code RivalCultivatorComponent} encounter id off this NPC
 * and marks that encounter CHALLENGED for whoever triggered the interaction.
 */
public class BuilderActionChallengeRival extends BuilderActionBase {

    @Nonnull
    @Override
    public String getShortDescription() {
        return "Challenge this Wandering Rival Cultivator for the interacting player";
    }

    @Nonnull
    @Override
    public String getLongDescription() {
        return "Reads the RivalCultivatorComponent encounter id tagged onto this NPC at spawn time by RivalManager and marks that encounter CHALLENGED for the interacting player.";
    }

    @Nonnull
    @Override
    public BuilderDescriptorState getBuilderDescriptorState() {
        return BuilderDescriptorState.Stable;
    }

    @Override
    @Nonnull
    public Action build(@Nonnull BuilderSupport builderSupport) {
        // Each build call creates a fresh action, handing it this builder and the support object
        // passed in.
        return new ActionChallengeRival(this, builderSupport);
    }

    @Override
    @Nonnull
    public BuilderActionChallengeRival readConfig(@Nonnull JsonElement data) {
        // The JSON data is never read, so its content does not change the result; limiting the
        // action to Interaction instructions is the only configuration step.
        requireInstructionType(EnumSet.of(InstructionType.Interaction));
        return this;
    }
}
