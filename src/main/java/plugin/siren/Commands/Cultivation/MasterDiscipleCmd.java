package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.MasterDisciple.MasterDiscipleManager;
import plugin.siren.Utils.Text;

// A master offers (`offer <player>`), the disciple accepts (`accept <player>`), either side may `dissolve <player>`.
public class MasterDiscipleCmd extends AbstractPlayerCommand {

    public MasterDiscipleCmd() {
        super("masterdisciple", "server.commands.cultivation.masterdisciple.desc");
        addSubCommand(new OfferCmd());
        addSubCommand(new AcceptCmd());
        addSubCommand(new DissolveCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        playerRef.sendMessage(Text.of("server.cultivation.masterDisciple.playerMsg.usage"));
    }

    private static final class OfferCmd extends AbstractPlayerCommand {
        private final RequiredArg<PlayerRef> playerArg =
                withRequiredArg("player", "server.commands.argtype.player.desc", ArgTypes.PLAYER_REF);

        OfferCmd() {
            super("offer", "server.commands.cultivation.masterdisciple.offer.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            PlayerRef target = playerArg.get(commandContext);
            MasterDiscipleManager.Result result = MasterDiscipleManager.offer(playerRef.getUuid(), realmOf(store, ref), target.getUuid());
            if (result != MasterDiscipleManager.Result.SUCCESS) {
                sendError(playerRef, result);
                return;
            }
            playerRef.sendMessage(Text.of("server.cultivation.masterDisciple.playerMsg.offerSent").param("player", target.getUsername()));
            target.sendMessage(Text.of("server.cultivation.masterDisciple.playerMsg.offerReceived").param("player", playerRef.getUsername()));
        }
    }

    private static final class AcceptCmd extends AbstractPlayerCommand {
        private final RequiredArg<PlayerRef> playerArg =
                withRequiredArg("player", "server.commands.argtype.player.desc", ArgTypes.PLAYER_REF);

        AcceptCmd() {
            super("accept", "server.commands.cultivation.masterdisciple.accept.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            PlayerRef master = playerArg.get(commandContext);
            MasterDiscipleManager.Result result = MasterDiscipleManager.accept(playerRef.getUuid(), realmOf(store, ref), master.getUuid());
            if (result != MasterDiscipleManager.Result.SUCCESS) {
                sendError(playerRef, result);
                return;
            }
            playerRef.sendMessage(Text.of("server.cultivation.masterDisciple.playerMsg.bondedToMaster").param("player", master.getUsername()));
            master.sendMessage(Text.of("server.cultivation.masterDisciple.playerMsg.bondedToDisciple").param("player", playerRef.getUsername()));
        }
    }

    private static final class DissolveCmd extends AbstractPlayerCommand {
        private final RequiredArg<PlayerRef> playerArg =
                withRequiredArg("player", "server.commands.argtype.player.desc", ArgTypes.PLAYER_REF);

        DissolveCmd() {
            super("dissolve", "server.commands.cultivation.masterdisciple.dissolve.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            PlayerRef other = playerArg.get(commandContext);
            MasterDiscipleManager.Result result = MasterDiscipleManager.dissolve(playerRef.getUuid(), other.getUuid());
            if (result != MasterDiscipleManager.Result.SUCCESS) {
                sendError(playerRef, result);
                return;
            }
            playerRef.sendMessage(Text.of("server.cultivation.masterDisciple.playerMsg.dissolved").param("player", other.getUsername()));
            other.sendMessage(Text.of("server.cultivation.masterDisciple.playerMsg.dissolved").param("player", playerRef.getUsername()));
        }
    }

    private static int realmOf(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        return cultivation == null ? 0 : cultivation.getRealm().ordinal();
    }

    private static void sendError(@Nonnull PlayerRef playerRef, @Nonnull MasterDiscipleManager.Result result) {
        String key = switch (result) {
            case DISABLED -> "server.cultivation.masterDisciple.playerMsg.disabled";
            case SELF -> "server.cultivation.masterDisciple.playerMsg.self";
            case WOULD_CREATE_CYCLE -> "server.cultivation.masterDisciple.playerMsg.cycle";
            case ALREADY_HAS_MASTER -> "server.cultivation.masterDisciple.playerMsg.alreadyHasMaster";
            case ALREADY_YOUR_DISCIPLE -> "server.cultivation.masterDisciple.playerMsg.alreadyYourDisciple";
            case REALM_GAP_TOO_SMALL -> "server.cultivation.masterDisciple.playerMsg.realmGapTooSmall";
            case MASTER_AT_CAPACITY -> "server.cultivation.masterDisciple.playerMsg.masterAtCapacity";
            case NO_OFFER -> "server.cultivation.masterDisciple.playerMsg.noOffer";
            case RECENTLY_DISSOLVED -> "server.cultivation.masterDisciple.playerMsg.recentlyDissolved";
            case NOT_BONDED -> "server.cultivation.masterDisciple.playerMsg.notBonded";
            default -> "server.cultivation.masterDisciple.playerMsg.usage";
        };
        playerRef.sendMessage(Text.of(key));
    }
}
