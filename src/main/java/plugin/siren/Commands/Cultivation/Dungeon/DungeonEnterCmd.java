/*
 * Handles `dungeon enter` by asking `DungeonManager.requestEntry` to try to start entry for the
 * player. It then turns the returned `Result` into a chat message explaining a refusal. This
 * command performs none of the checks itself: the party, leader, size, online, world and distance
 * rules all live behind `requestEntry`, and this class only picks the matching translation key.
 * Any result not listed in the switch sends nothing.
 */
package plugin.siren.Commands.Cultivation.Dungeon;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Dungeon.DungeonManager;
import plugin.siren.Utils.Text;

/**
 * {@code /dungeon enter}: asks {@link DungeonManager} to start dungeon entry for the player's
 * party and reports why entry was refused.
 */
public class DungeonEnterCmd extends AbstractPlayerCommand {

    public DungeonEnterCmd() {
        super("enter", "server.commands.cultivation.dungeon.enter.desc");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {

        // `requestEntry` receives the store and the player ref, and its outcome is fully described
        // by the returned enum value.
        DungeonManager.Result result = DungeonManager.requestEntry(store, playerRef);
        switch (result) {
            case DISABLED -> playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.disabled"));
            case NOT_CONFIGURED -> playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.notConfigured"));
            case NOT_IN_PARTY -> playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.notInParty"));
            case NOT_LEADER -> playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.notLeader"));
            // The minimum party size in the message is read from the current config when the
            // message is built, not taken from the result.
            case PARTY_TOO_SMALL -> playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.partyTooSmall")
                    .param("min", String.valueOf(Cultivation.getDungeonConfig().get().getPartyMinSize())));
            // The maximum party size is read from the current config in the same way.
            case PARTY_TOO_LARGE -> playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.partyTooLarge")
                    .param("max", String.valueOf(Cultivation.getDungeonConfig().get().getPartyMaxSize())));
            case MEMBER_OFFLINE -> playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.memberOffline"));
            case MEMBER_WRONG_WORLD -> playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.memberWrongWorld"));
            case MEMBER_TOO_FAR -> playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.memberTooFar"));
            // Each refusal result has its own key, so adding a new refusal value means adding a
            // case here, or it will fall into the silent default.
            case ALREADY_ACTIVE -> playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.alreadyActive"));
            // Other results send no message here.
            default -> { }
        }
    }
}
