/*
 * Toggles meditation for the calling player. Listeners get a pre-event that can cancel the toggle
 * before anything changes. Starting records the current position as an anchor, turns on the
 * meditation animation and announces the start. Stopping ends the meditation streak, settles any
 * in-progress breakthrough, advancement, refinement, retreat or ascension attempt, clears progress
 * and refreshes the HUD. Each path finishes by firing a matching post event after its player
 * message; stop events carry COMMAND as the reason.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.API.CultivationEvents;
import plugin.siren.ECS.Components.AscensionComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.Utils.Ascension.AscensionManager;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Retreat.RetreatManager;
import plugin.siren.Utils.Text;

public class MeditateCmd extends AbstractPlayerCommand {

    /**
     * Also reachable as "med" and "cultivate".
     */
    public MeditateCmd() {
        super("meditate", "server.commands.cultivation.meditate.desc");
        this.addAliases(new String[]{"med"});
        this.addAliases(new String[]{"cultivate"});
        this.requirePermission("cultivation");
        this.setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
        if (state == null) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.meditate.playerMsg.noComponent"));
            return;
        }

        // The new state is the inverse of the current one, so repeated calls alternate between
        // starting and stopping.
        boolean newState = !state.isMeditating();
        if (newState) {
            // A false result from the pre-event aborts before any state, animation or message
            // changes.
            if (!CultivationEvents.firePreMeditationStart(new CultivationEvents.PreMeditationStartEvent(ref, playerRef))) {
                return;
            }
        } else {
            if (!CultivationEvents.firePreMeditationStop(new CultivationEvents.PreMeditationStopEvent(ref, playerRef, CultivationEvents.MeditationStopReason.COMMAND))) {
                return;
            }
        }

        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        // The streak end is recorded before the meditating flag is cleared, so the manager gets
        // the state while it still reads as meditating; it is skipped without a cultivation
        // component.
        if (!newState && cultivation != null) {
            CultivationManager.recordMeditationStreakEnd(store, ref, cultivation, state);
        }
        state.setMeditating(newState);
        if (newState) {
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            // Without a transform the previous anchor stays in place.
            if (transform != null) {
                Vector3d pos = transform.getPosition();
                state.setAnchor(pos.x, pos.y, pos.z);
            }
            CultivationManager.setMeditationAnimation(store, ref, true);
            playerRef.sendMessage(Text.of("server.commands.cultivation.meditate.playerMsg.started"));
            CultivationEvents.fireMeditationStart(new CultivationEvents.MeditationStartEvent(ref, playerRef));
        } else {
            CultivationManager.setMeditationAnimation(store, ref, false);
            // The else-if allows at most one demotion: a breakthrough attempt demotes with true,
            // otherwise an advancement attempt demotes with false, and both need a cultivation
            // component.
            if (state.isBreakthroughAttempting()) {
                if (cultivation != null) {
                    CultivationManager.demoteStage(store, ref, cultivation, playerRef, true);
                }
            } else if (state.isAdvancementAttempting() && cultivation != null) {
                CultivationManager.demoteStage(store, ref, cultivation, playerRef, false);
            }
            if (state.isRefinementAttempting()) {
                playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.abandoned"));
            }
            // Retreat and ascension abandonment go to their managers only when a cultivation
            // component exists; ascension also needs its own component with an active attempt.
            if (state.isRetreatAttempting() && cultivation != null) {
                RetreatManager.onAbandonedByStanding(store, ref, cultivation, state, playerRef);
            }
            AscensionComponent ascension = store.getComponent(ref, AscensionComponent.getComponentType());
            if (ascension != null && ascension.isAttempting() && cultivation != null) {
                AscensionManager.onAbandonedByStanding(store, ref, cultivation, ascension, playerRef);
            }
            // These resets come after the demotion and abandonment calls, so the progress is still
            // in place when those calls run.
            state.resetBreakthroughProgress();
            state.resetAdvancementProgress();
            state.resetRefinementProgress();
            if (cultivation != null) {
                CultivationManager.refreshHud(store, ref, cultivation);
            }
            playerRef.sendMessage(Text.of("server.commands.cultivation.meditate.playerMsg.stopped"));
            CultivationEvents.fireMeditationStop(new CultivationEvents.MeditationStopEvent(ref, playerRef, CultivationEvents.MeditationStopReason.COMMAND));
        }
    }
}
