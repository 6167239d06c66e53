/*
 * Lets the player who is interacting with a rival NPC challenge it. execute resolves the
 * interaction target to a PlayerRef and passes it to RivalManager.challenge; if the challenge is
 * refused, it sends the player a translated message.
 */
package plugin.siren.ECS.NPC;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.instructions.Action;
import com.hypixel.hytale.server.npc.role.Role;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Rival.RivalManager;
import plugin.siren.Utils.Text;

/**
 * Interaction action of a Wandering Rival Cultivator: the interacting player challenges it
 * ({@link RivalManager#challenge}). A rival already challenged, resolved or not tracked refuses.
 */
public class ActionChallengeRival implements Action {

    public ActionChallengeRival(@Nonnull BuilderActionChallengeRival builder, @Nonnull BuilderSupport support) {
    }

    @Override
    public boolean execute(@Nonnull Ref<EntityStore> ref, @Nonnull Role role, double dt, @Nonnull Store<EntityStore> store) {
        // The player comes from the role's interaction target; if the target is missing or no
        // longer valid, or has no valid PlayerRef, execute returns false without sending any
        // message.
        Ref<EntityStore> playerEntity = role.getStateSupport().getInteractionIterationTarget();
        if (playerEntity == null || !playerEntity.isValid()) return false;
        PlayerRef playerRef = store.getComponent(playerEntity, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return false;
        // Returns true only when the challenge is accepted; a refusal both notifies the player and
        // returns false.
        if (RivalManager.challenge(store, ref, playerRef)) return true;
        playerRef.sendMessage(Text.of("server.cultivation.rival.playerMsg.cannotChallenge"));
        return false;
    }
}
