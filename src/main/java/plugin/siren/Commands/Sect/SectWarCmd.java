/*
 * Provides the sect war command: the bare command and status report the caller's sect siege or
 * cooldown, and declare starts a siege against another sect. declare checks, in order, that war is
 * enabled, that the caller is in a sect and leads it, and that the target sect exists, then hands
 * off to WarManager.declare. Only failures produce a reply from this class. Status text combines
 * siege state from WarManager with timings from WarConfig.
 */
package plugin.siren.Commands.Sect;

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

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.WarConfig;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.War.Siege;
import plugin.siren.Utils.War.WarManager;

/** {@code /sect war} — inspect or declare a sect-vs-sect siege. */
public class SectWarCmd extends AbstractPlayerCommand {

    /**
     * Both subcommands repeat the root's permission node and group, so access changes must be made
     * in all three constructors.
     */
    public SectWarCmd() {
        super("war", "server.commands.sect.war.desc");
        this.addSubCommand(new StatusCmd());
        this.addSubCommand(new DeclareCmd());
        this.requirePermission("cultivation.sect");
        this.setPermissionGroups("hytale:None");
    }

    // ---- /sect war [status] ------------------------------------------------------

    @Override
    protected void execute(
            @Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // With no subcommand, the same status report as war status is shown.
        status(playerRef);
    }

    // ---- /sect war status --------------------------------------------------------

    private static final class StatusCmd extends AbstractPlayerCommand {

        private StatusCmd() {
            super("status", "server.commands.sect.war.status.desc");
            this.requirePermission("cultivation.sect");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(
                @Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            SectWarCmd.status(playerRef);
        }
    }

    // ---- /sect war declare <sect> ------------------------------------------------

    private static final class DeclareCmd extends AbstractPlayerCommand {

        private final RequiredArg<String> sectArg = this.withRequiredArg(
                "sect", "server.commands.sect.war.arg.sect.desc", ArgTypes.STRING);

        private DeclareCmd() {
            super("declare", "server.commands.sect.war.declare.desc");
            this.requirePermission("cultivation.sect");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(
                @Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Each failed check sends its own message and returns, so later checks can rely on an
            // existing attacker sect led by the caller.
            if (!WarManager.isEnabled()) {
                playerRef.sendMessage(Text.of("server.cultivation.war.playerMsg.disabled"));
                return;
            }
            Sect attacker = SectManager.getSectOf(playerRef.getUuid());
            if (attacker == null) {
                SectMessages.sendError(playerRef, SectManager.Result.NOT_IN_SECT);
                return;
            }
            if (!attacker.isLeader(playerRef.getUuid())) {
                SectMessages.sendError(playerRef, SectManager.Result.NOT_LEADER);
                return;
            }
            // The target name is trimmed before lookup.
            Sect defender = SectManager.getByName(this.sectArg.get(ctx).trim());
            if (defender == null) {
                SectMessages.sendError(playerRef, SectManager.Result.NO_SUCH_SECT);
                return;
            }

            // On SUCCESS nothing is sent from here; only failure results are turned into a message
            // through sendWarError.
            WarManager.Result warResult = WarManager.declare(attacker, defender, playerRef.getUuid());
            if (warResult != WarManager.Result.SUCCESS) {
                SectMessages.sendWarError(playerRef, warResult);
            }
        }
    }

    // ---- shared renderer ---------------------------------------------------------

    private static void status(@Nonnull PlayerRef playerRef) {
        // Status requires war enabled and sect membership before any siege lookup.
        if (!WarManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.war.playerMsg.disabled"));
            return;
        }
        Sect sect = SectManager.getSectOf(playerRef.getUuid());
        if (sect == null) {
            SectMessages.sendError(playerRef, SectManager.Result.NOT_IN_SECT);
            return;
        }
        sendStatus(playerRef, sect);
    }

    private static void sendStatus(PlayerRef playerRef, Sect sect) {
        WarConfig config = Cultivation.getWarConfig().get();
        Siege siege = WarManager.getSiegeInvolving(sect);
        if (siege == null) {
            playerRef.sendMessage(Text.of("server.cultivation.war.playerMsg.statusNone"));
            // Without a siege, the cooldown in milliseconds is split into whole hours and leftover
            // minutes, with seconds dropped; for example, 5,400,000 ms gives 1 hour and 30
            // minutes. Nothing extra is sent when the cooldown is zero or less.
            long cooldown = WarManager.getCooldownRemainingMillis(sect.getName());
            if (cooldown > 0L) {
                playerRef.sendMessage(Text.of("server.cultivation.war.playerMsg.statusCooldown")
                        .param("hours", String.valueOf(cooldown / 3_600_000L))
                        .param("minutes", String.valueOf((cooldown % 3_600_000L) / 60_000L)));
            }
            return;
        }

        // Role is decided by a case-insensitive match against the attacker's name; any other
        // involved sect is reported as defending, and the opponent shown is the other side.
        boolean attacking = siege.getAttackerSect().equalsIgnoreCase(sect.getName());
        String key = attacking
                ? "server.cultivation.war.playerMsg.statusAttacking"
                : "server.cultivation.war.playerMsg.statusDefending";
        // Held and required seconds are cast to int and the window is divided by 1000, so all
        // three values are truncated, not rounded.
        playerRef.sendMessage(Text.of(key)
                .param("sect", attacking ? siege.getDefenderSect() : siege.getAttackerSect())
                .param("held", String.valueOf((int) siege.getHoldSeconds()))
                .param("required", String.valueOf((int) config.getWarRequiredHoldSeconds()))
                .param("window", String.valueOf(siege.getWindowRemainingMillis() / 1000L)));

        // The contest check uses the defender grace period, in milliseconds.
        long contestWindow = (long) (config.getWarDefenderGraceSeconds() * 1_000f);
        // The grace seconds are multiplied as a float and then truncated, so 30.5 seconds becomes
        // a 30,500 ms window; the contested line is added only when isContested reports true for
        // it.
        if (siege.isContested(contestWindow)) {
            playerRef.sendMessage(Text.of("server.cultivation.war.playerMsg.statusContested"));
        }
    }
}
