/*
 * Lets a master and a disciple form a bond, which either side can end, and lets the master pass on
 * a technique the master knows. Each player-facing subcommand reads its target from a player
 * argument and asks MasterDiscipleManager for a Result. On SUCCESS it messages both players. Any
 * other result goes through sendError, which turns it into a translation key. The offer and accept
 * steps also pass the caller's realm ordinal from realmOf. Teaching checks the bond and the
 * cooldown, then checks that the master knows the technique. It grants the technique on the
 * disciple's world thread and starts the cooldown only after the grant succeeds.
 */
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
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.MasterDisciple.MasterDiscipleManager;
import plugin.siren.Utils.TechniqueUnlockManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.QuestUiText;

// A master offers (`offer <player>`), the disciple accepts (`accept <player>`), either side may `dissolve <player>`;
// the master may `teach <disciple> <technique>` once per teach cooldown.
public class MasterDiscipleCmd extends AbstractPlayerCommand {

    /**
     * Registers the four subcommands. Each subcommand repeats the same permission settings as this
     * parent command.
     */
    public MasterDiscipleCmd() {
        super("masterdisciple", "server.commands.cultivation.masterdisciple.desc");
        addSubCommand(new OfferCmd());
        addSubCommand(new AcceptCmd());
        addSubCommand(new DissolveCmd());
        addSubCommand(new TeachCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    /**
     * Runs when no subcommand is given, so it only prints the usage text.
     */
    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        playerRef.sendMessage(Text.of("server.cultivation.masterDisciple.playerMsg.usage"));
    }

    /**
     * The caller offers to become the target's master. The target then confirms with the accept
     * subcommand.
     */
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
            // The caller's own realm is sent as the master's realm. The manager's result, such as
            // REALM_GAP_TOO_SMALL or MASTER_AT_CAPACITY, decides whether the offer is recorded.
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
            // Here the caller is the disciple, so the realm passed in is the disciple's. The
            // argument names the master whose offer is being accepted.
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
            // No realm is needed to end a bond. On success both players get the same dissolved
            // key, each naming the other.
            MasterDiscipleManager.Result result = MasterDiscipleManager.dissolve(playerRef.getUuid(), other.getUuid());
            if (result != MasterDiscipleManager.Result.SUCCESS) {
                sendError(playerRef, result);
                return;
            }
            playerRef.sendMessage(Text.of("server.cultivation.masterDisciple.playerMsg.dissolved").param("player", other.getUsername()));
            other.sendMessage(Text.of("server.cultivation.masterDisciple.playerMsg.dissolved").param("player", playerRef.getUsername()));
        }
    }

    private static final class TeachCmd extends AbstractPlayerCommand {
        private final RequiredArg<PlayerRef> playerArg =
                withRequiredArg("disciple", "server.commands.argtype.player.desc", ArgTypes.PLAYER_REF);
        private final RequiredArg<String> techniqueArg =
                withRequiredArg("technique", "server.commands.cultivation.admin.revoketechnique.arg.technique.desc", ArgTypes.STRING);

        TeachCmd() {
            super("teach", "server.commands.cultivation.masterdisciple.teach.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            PlayerRef disciple = playerArg.get(commandContext);
            // The bond and cooldown are checked before the technique argument is parsed. A
            // misspelt technique is therefore only reported once teaching is otherwise allowed.
            MasterDiscipleManager.Result result = MasterDiscipleManager.canTeach(playerRef.getUuid(), disciple.getUuid());
            if (result == MasterDiscipleManager.Result.TEACH_ON_COOLDOWN) {
                // The remaining cooldown is in seconds and is multiplied by 1000L to get
                // milliseconds; for example, 90 seconds becomes 90000. The long literal keeps the
                // product from overflowing int.
                playerRef.sendMessage(Text.of("server.cultivation.masterDisciple.playerMsg.teachOnCooldown")
                        .param("player", disciple.getUsername()).param("time", QuestUiText.formatDuration(1000L
                                * MasterDiscipleManager.getTeachCooldownRemainingSeconds(playerRef.getUuid(), disciple.getUuid()))));
                return;
            }
            if (result != MasterDiscipleManager.Result.SUCCESS) {
                sendError(playerRef, result);
                return;
            }
            Technique technique = Technique.fromId(techniqueArg.get(commandContext));
            // The master must know the technique. An unknown id and a technique the master lacks
            // get different messages, chosen by the null check.
            if (technique == null || !TechniqueUnlockManager.knows(store, ref, technique)) {
                playerRef.sendMessage(Text.of(technique == null ? "server.cultivation.technique.playerMsg.unknown"
                        : "server.cultivation.masterDisciple.playerMsg.teachUnknown"));
                return;
            }
            // The disciple's components are touched on the disciple's own world thread.
            Ref<EntityStore> discipleRef = disciple.getReference();
            // A disciple with no valid entity reference, for example one not in a world, ends the
            // command without any message to the master.
            if (discipleRef == null || !discipleRef.isValid()) return;
            // Work on the disciple's entity is queued on the disciple's world rather than run on
            // the master's thread. The grant and both follow-up messages happen after this method
            // has returned.
            discipleRef.getStore().getExternalData().getWorld().execute(() -> {
                // A false result from grant is reported as the disciple already knowing the
                // technique.
                if (!TechniqueUnlockManager.grant(discipleRef.getStore(), discipleRef, disciple, technique,
                        "server.cultivation.technique.playerMsg.taught")) {
                    playerRef.sendMessage(Text.of("server.cultivation.masterDisciple.playerMsg.discipleKnows")
                            .param("player", disciple.getUsername()).param("technique", technique.toNameMessage()));
                    return;
                }
                // The cooldown is marked only after a successful grant, so a refused teach does
                // not use up the master's teach window.
                MasterDiscipleManager.markTaught(playerRef.getUuid(), disciple.getUuid());
                playerRef.sendMessage(Text.of("server.cultivation.masterDisciple.playerMsg.taughtDisciple")
                        .param("player", disciple.getUsername()).param("technique", technique.toNameMessage()));
            });
        }
    }

    /**
     * Returns the ordinal of the player's realm. A player without a CultivationComponent counts as
     * 0, the same value as the first realm.
     */
    private static int realmOf(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        return cultivation == null ? 0 : cultivation.getRealm().ordinal();
    }

    /**
     * The default branch catches SUCCESS, TEACH_ON_COOLDOWN and any result not listed, and shows
     * the usage text for them.
     */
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
            case NOT_YOUR_DISCIPLE -> "server.cultivation.masterDisciple.playerMsg.notYourDisciple";
            default -> "server.cultivation.masterDisciple.playerMsg.usage";
        };
        playerRef.sendMessage(Text.of(key));
    }
}
