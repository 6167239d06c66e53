/*
 * Registers an NPC action that takes no settings from its JSON: readConfig only limits it to
 * Interaction instructions, and build produces an ActionOpenQuestDialog bound to this builder. The
 * descriptor methods return fixed text and a Stable state, so nothing here varies from one NPC to
 * another.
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
 * Reads the {@code QuestGiverComponent} chain id off this NPC and opens
 * {@code QuestDialogUIPage} for that chain.
 */
public class BuilderActionOpenQuestDialog extends BuilderActionBase {

    @Nonnull
    @Override
    public String getShortDescription() {
        return "Open this quest giver's dialog for the interacting player";
    }

    @Nonnull
    @Override
    public String getLongDescription() {
        return "Reads the QuestGiverComponent chain id tagged onto this NPC at spawn time by QuestGiverManager and opens QuestDialogUIPage for that chain and the interacting player.";
    }

    @Nonnull
    @Override
    public BuilderDescriptorState getBuilderDescriptorState() {
        return BuilderDescriptorState.Stable;
    }

    @Override
    @Nonnull
    public Action build(@Nonnull BuilderSupport builderSupport) {
        // A new action instance is created on every build, receiving this builder and the builder
        // support.
        return new ActionOpenQuestDialog(this, builderSupport);
    }

    @Override
    @Nonnull
    public BuilderActionOpenQuestDialog readConfig(@Nonnull JsonElement data) {
        // No fields are read from data, so its content has no effect; the restriction to
        // Interaction instructions is the whole configuration.
        requireInstructionType(EnumSet.of(InstructionType.Interaction));
        return this;
    }
}
