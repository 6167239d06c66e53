/*
 * Player command with no arguments that opens the quest log page through
 * CultivationAPI.openMenuPage. It does no checks of its own beyond the cultivation permission set
 * in the constructor.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Utils.UI.QuestLogUIPage;

/**
 * {@code /cultivation quests} opens the quest log.
 */
public class QuestsCmd extends AbstractPlayerCommand {

    public QuestsCmd() {
        super("quests", "server.commands.cultivation.quests.desc");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // A new page object is built on every run from the player reference, so this command
        // carries no page state from one invocation to the next.
        CultivationAPI.openMenuPage(store, ref, new QuestLogUIPage(playerRef));
    }
}
