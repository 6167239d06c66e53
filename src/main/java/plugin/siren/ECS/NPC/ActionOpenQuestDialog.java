package plugin.siren.ECS.NPC;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.instructions.Action;
import com.hypixel.hytale.server.npc.role.Role;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.QuestGiverComponent;
import plugin.siren.Utils.UI.QuestDialogUIPage;

/**
 * Interaction action of a quest giver: reads the chain id the giver was tagged with at spawn
 * ({@link QuestGiverComponent}) and opens {@link QuestDialogUIPage} for that chain and the
 * interacting player. Does nothing for an untagged NPC or when no player is interacting.
 */
public class ActionOpenQuestDialog implements Action {

    public ActionOpenQuestDialog(@Nonnull BuilderActionOpenQuestDialog builder, @Nonnull BuilderSupport support) {
    }

    @Override
    public boolean execute(@Nonnull Ref<EntityStore> ref, @Nonnull Role role, double dt, @Nonnull Store<EntityStore> store) {
        Ref<EntityStore> playerEntity = role.getStateSupport().getInteractionIterationTarget();
        if (playerEntity == null || !playerEntity.isValid()) return false;

        ComponentType<EntityStore, QuestGiverComponent> giverType = QuestGiverComponent.getComponentType();
        QuestGiverComponent giver = giverType == null ? null : store.getComponent(ref, giverType);
        if (giver == null || giver.getChainId().isEmpty()) return false;

        PlayerRef playerRef = store.getComponent(playerEntity, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return false;

        QuestDialogUIPage.open(store, playerEntity, playerRef, giver.getChainId());
        return true;
    }
}
