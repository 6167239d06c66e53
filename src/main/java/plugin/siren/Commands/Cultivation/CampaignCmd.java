/*
 * Runs the campaign command. Run alone, it opens the campaign log page. Its choose sub-command
 * passes the typed option, the world name and the player's position to the campaign manager, which
 * decides whether a choice is open near the player and itself tells them the outcome on success.
 * The command only turns the other results into one of two messages.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Utils.Campaign.CampaignManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.CampaignLogUIPage;

/**
 * {@code /cultivation campaign} opens the campaign log; {@code /cultivation campaign choose <option>}
 * answers the choice a chapter's figure puts to the player standing by them.
 */
public class CampaignCmd extends AbstractPlayerCommand {

    public CampaignCmd() {
        super("campaign", "server.commands.cultivation.campaign.desc");
        // Choose is the only sub-command.
        addSubCommand(new ChooseCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        CultivationAPI.openMenuPage(store, ref, new CampaignLogUIPage(playerRef));
    }

    private static final class ChooseCmd extends AbstractPlayerCommand {
        private final RequiredArg<String> optionArg =
                withRequiredArg("option", "server.commands.cultivation.campaign.choose.arg.option.desc", ArgTypes.STRING);

        private ChooseCmd() {
            super("choose", "server.commands.cultivation.campaign.choose.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            // Without a transform there is no position to test nearness with, so the command stops
            // silently.
            if (transform == null) return;
            // The option is passed exactly as typed; any matching of option text happens in the
            // manager.
            CampaignManager.Result result = CampaignManager.choose(store, ref, optionArg.get(commandContext),
                    world.getName(), transform.getPosition());
            // Shared prefix of this sub-command's message keys.
            String prefix = "server.commands.cultivation.campaign.choose.playerMsg.";
            switch (result) {
                case SUCCESS -> { /* the manager told the player what was chosen */ }
                case DISABLED -> playerRef.sendMessage(Text.of(prefix + "disabled"));
                // Every result other than SUCCESS and DISABLED falls to the nothing-to-do message,
                // so such results need no extra case here.
                default -> playerRef.sendMessage(Text.of(prefix + "nothingToDo"));
            }
        }
    }
}
