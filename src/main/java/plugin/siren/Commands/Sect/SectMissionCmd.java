/*
 * Player command "mission" with the subcommands list and deposit. The bare command and list both
 * call the shared static list method, which prints one line per enabled mission type: locked, on
 * cooldown, or showing progress. Deposit finds the stack the player holds and asks MissionManager
 * to credit its item id and full quantity to the named mission. The held slot is cleared only
 * after that call returns SUCCESS, so a refused deposit leaves the item in place. missionLabel
 * supplies the mission name for every message, and all three commands require the cultivation.sect
 * permission.
 */
package plugin.siren.Commands.Sect;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Config.SectMissionType;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.Mission.MissionManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * {@code mission} — shows the sect's mission board and lets a member deposit the held item
 * stack toward a mission.
 */
public class SectMissionCmd extends AbstractPlayerCommand {

    public SectMissionCmd() {
        super("mission", "server.commands.sect.mission.desc");
        // Registers the subcommands so that "mission list" and "mission deposit <id>" reach the
        // nested classes, while a bare "mission" runs execute below.
        addSubCommand(new ListCmd());
        addSubCommand(new DepositCmd());
        requirePermission("cultivation.sect");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        list(playerRef);    // bare `mission` shows the board
    }

    // ── list ───────────────────────────────────────────────────────────
    private static final class ListCmd extends AbstractPlayerCommand {
        private ListCmd() {
            super("list", "server.commands.sect.mission.list.desc");
            requirePermission("cultivation.sect");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            list(playerRef);
        }
    }

    // ── deposit <id> ────────────────────────────────────────────────
    private static final class DepositCmd extends AbstractPlayerCommand {
        /**
         * Declares the required string argument that idArg.get(context) reads in execute.
         */
        private final RequiredArg<String> idArg =
                withRequiredArg("id", "server.commands.sect.mission.arg.id.desc", ArgTypes.STRING);

        private DepositCmd() {
            super("deposit", "server.commands.sect.mission.deposit.desc");
            requirePermission("cultivation.sect");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext context, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Null means the player holds nothing, so the command stops with a message and never
            // calls the manager.
            LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(store, ref);
            if (held == null) { playerRef.sendMessage(Text.of("server.commands.sect.mission.playerMsg.nothingHeld")); return; }

            // Trimmed so surrounding spaces in the typed id do not break the mission lookup.
            String id = idArg.get(context).trim();
            // The whole stack quantity is offered; MissionManager decides whether the item and
            // mission accept it.
            MissionManager.Result res = MissionManager.depositForMission(
                    playerRef.getUuid(), id, held.stack().getItemId(), held.stack().getQuantity());
            // On any failure, return before touching the inventory so the player keeps the stack.
            if (res != MissionManager.Result.SUCCESS) { SectMessages.sendMissionError(playerRef, res); return; }

            // Quantity is read before the slot is cleared so the message reports the amount that
            // was deposited.
            int count = held.stack().getQuantity();
            // Clears the entire slot, matching the full quantity passed to depositForMission.
            held.container().removeItemStackFromSlot(held.slot());
            playerRef.sendMessage(Text.of("server.commands.sect.mission.playerMsg.deposited")
                    .param("count", String.valueOf(count))
                    .param("mission", missionLabel(id)));
        }
    }

    // ── shared board rendering ──────────────────────────────────────
    /** Shows every enabled mission's progress, marking rank-locked ones and ones on cooldown. */
    private static void list(@Nonnull PlayerRef playerRef) {
        // A disabled mission system is reported before any sect lookup.
        if (!MissionManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.commands.sect.mission.playerMsg.disabled"));
            return;
        }
        Sect sect = SectManager.getSectOf(playerRef.getUuid());
        // A player without a sect gets the sect system's NOT_IN_SECT message.
        if (sect == null) { SectMessages.sendError(playerRef, SectManager.Result.NOT_IN_SECT); return; }
        // Rank-locked missions are listed too, together with the rank they need.
        Sect.Rank rank = sect.rankOf(playerRef.getUuid());
        // Taken once so every cooldown on the board is measured against the same instant.
        long now = System.currentTimeMillis();
        playerRef.sendMessage(Text.of("server.commands.sect.mission.playerMsg.header"));
        for (SectMissionType m : MissionManager.getAllMissionTypes()) {
            // Skips null entries and mission types switched off in config, so they never appear on
            // the board.
            if (m == null || !m.isEnabled()) continue;
            // Ranks compare by declaration order. For example, a member whose rank ordinal is 0
            // sees a mission with minimum-rank ordinal 2 as locked, together with the needed
            // rank's name.
            if (rank.ordinal() < m.getMinRank().ordinal()) {
                playerRef.sendMessage(Text.of("server.commands.sect.mission.playerMsg.entryLocked")
                        .param("mission", missionLabel(m.getId()))
                        .param("rank", Text.of(m.getMinRank().getTranslationKey())));
                continue;
            }
            // Progress is looked up per player and per mission id within the sect.
            Sect.MissionProgress p = sect.getMissionProgress(playerRef.getUuid(), m.getId());
            if (p.isOnCooldown(now)) {
                // Remaining time is floored to whole minutes but kept at least 1. For example,
                // 90000 ms left gives 1, and 30000 ms gives 0, which is raised to 1 so the board
                // never shows 0 minutes.
                long mins = Math.max(1L, (p.getCooldownUntilMillis() - now) / 60000L);
                playerRef.sendMessage(Text.of("server.commands.sect.mission.playerMsg.entryCooldown")
                        .param("mission", missionLabel(m.getId()))
                        .param("minutes", String.valueOf(mins)));
            } else {
                // Unlocked entry shows progress out of the target count and the contribution
                // reward.
                playerRef.sendMessage(Text.of("server.commands.sect.mission.playerMsg.entry")
                        .param("mission", missionLabel(m.getId()))
                        .param("progress", String.valueOf(p.getProgress()))
                        .param("target", String.valueOf(m.getTargetCount()))
                        .param("cp", String.valueOf(m.getRewardContribution())));
            }
        }
    }

    /** Resolves a mission id to its localized type name, or the raw id if it isn't known. */
    @Nonnull
    private static Message missionLabel(@Nonnull String id) {
        // An unknown id, such as a mistyped deposit id, is shown as typed instead of failing.
        SectMissionType t = MissionManager.getMissionType(id);
        return t == null ? Message.raw(id) : Text.of(t.getTranslationKey());
    }
}
