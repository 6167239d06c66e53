/*
 * Builds a chat command group with three subcommands that read or change the world boss encounter
 * held by WorldBossManager. The status subcommand reads the current encounter and prints one
 * status line, then either up to three ranked contributor lines or a notice that no one has
 * attacked yet. The trigger and stop subcommands each make one manager call and send a success or
 * failure message chosen from its boolean result. Every execute finishes its work before returning
 * an already completed future, and all replies are localization keys filled with named parameters.
 */
package plugin.siren.Commands;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Boss.WorldBossEncounter;
import plugin.siren.Utils.Boss.WorldBossManager;
import plugin.siren.Utils.Celestial.CelestialManager;
import plugin.siren.Utils.Text;

/**
 * {@code /calamity} command group.
 *
 * <pre>
 *   /calamity status   — any player: current encounter state + top-3 contributors
 *   /calamity trigger  — admin: force-spawn the boss immediately
 *   /calamity stop     — admin: remove the active boss and end the encounter
 * </pre>
 *
 * <p>The admin sub-commands carry {@code cultivation.admin}.
 */
public class BossCmd extends AbstractCommandCollection {

    /** How many top attackers the status query lists. */
    private static final int TOP_CONTRIBUTORS_SHOWN = 3;

    /**
     * The three subcommands are attached first, then the group-level permission is set. The status
     * subcommand sets its own permission groups to the same value as the group, while trigger and
     * stop require cultivation.admin and pass an empty group array.
     */
    public BossCmd() {
        super("calamity", "server.commands.calamity.desc");
        addSubCommand(new StatusCmd());
        addSubCommand(new TriggerCmd());
        addSubCommand(new StopCmd());
        requirePermission("cultivation.calamity");
        setPermissionGroups(new String[] { "hytale:None" });
    }

    // ===== /calamity status =====

    /** Public query: current state + the contribution leaderboard. */
    private static final class StatusCmd extends AbstractCommand {

        private StatusCmd() {
            super("status", "server.commands.calamity.status.desc");
            setPermissionGroups(new String[] { "hytale:None" });
        }

        @Override
        @Nonnull
        protected CompletableFuture<Void> execute(@Nonnull CommandContext ctx) {
            // A null encounter means nothing is running, so only the idle message is sent and
            // neither report runs.
            WorldBossEncounter enc = WorldBossManager.getCurrent();
            if (enc == null) {
                ctx.sendMessage(Text.of("server.commands.calamity.playerMsg.statusIdle"));
                return CompletableFuture.completedFuture(null);
            }

            reportStatus(ctx, enc);
            reportContributors(ctx, enc);
            return CompletableFuture.completedFuture(null);
        }

        /** Line 1: phase, role, location, and the live deadline countdown. */
        private void reportStatus(@Nonnull CommandContext ctx,
                                   @Nonnull WorldBossEncounter enc) {
            Vector3d pos = enc.getPosition();
            long secsLeft;
            // The countdown depends on the phase. During OMEN it is the celestial event's
            // remaining milliseconds, and integer division truncates them: 12,999 ms shows as 12
            // seconds. The result is clamped so it never goes below zero.
            if (enc.getPhase() == WorldBossEncounter.Phase.OMEN) {
                // Omen is bounded by the celestial-event duration timer.
                secsLeft = Math.max(0L, CelestialManager.activeRemainingMillis() / 1000L);
            } else {
                // For any other phase, the configured timeout is raised to at least one minute, so
                // a zero or negative setting still gives a 60-second limit. For example, 5 minutes
                // with 130.5 seconds elapsed gives 300 - 130.5 = 169.5, and the long cast
                // truncates that to 169.
                float limitMins = Math.max(1f, Cultivation.getWorldBossConfig().get().getTimeoutMinutes());
                float active = enc.activeElapsedSeconds();
                secsLeft = Math.max(0L, (long) (limitMins * 60f - active));
            }
            // Coordinates are rounded to the nearest whole block, and the phase is sent as its
            // enum constant name.
            ctx.sendMessage(Text.of("server.commands.calamity.playerMsg.statusActive")
                    .param("phase", enc.getPhase().name())
                    .param("role", enc.getRoleId())
                    .param("world", enc.getWorldName())
                    .param("x", String.valueOf(Math.round(pos.x)))
                    .param("y", String.valueOf(Math.round(pos.y)))
                    .param("z", String.valueOf(Math.round(pos.z)))
                    .param("seconds", String.valueOf(secsLeft)));
        }

        /** Lines 2..N: ranked top-damage contributors, or a no-attacker notice. */
        private void reportContributors(@Nonnull CommandContext ctx,
                                         @Nonnull WorldBossEncounter enc) {
            // The entries are copied into a new list, so sorting below reorders only this list and
            // not the encounter's own map.
            List<Map.Entry<UUID, Float>> ranked = new ArrayList<>(enc.getContributions().entrySet());
            if (ranked.isEmpty()) {
                ctx.sendMessage(Text.of("server.commands.calamity.playerMsg.statusNoContributors"));
                return;
            }
            // This sorts by damage, highest first. List.sort is stable, so equal totals keep the
            // order in which the entry set was iterated.
            ranked.sort((a, b) -> Float.compare(b.getValue(), a.getValue()));
            // The count is capped at TOP_CONTRIBUTORS_SHOWN. With only two contributors, two lines
            // are sent and the loop never indexes past the list.
            int shown = Math.min(TOP_CONTRIBUTORS_SHOWN, ranked.size());
            for (int i = 0; i < shown; i++) {
                Map.Entry<UUID, Float> entry = ranked.get(i);
                // Prefer the live username; fall back to the uuid if the player
                // is offline.
                PlayerRef player = Universe.get().getPlayer(entry.getKey());
                // An invalid reference is treated the same as a missing one, and both print the
                // raw UUID string.
                String name = (player != null && player.isValid())
                        ? player.getUsername() : entry.getKey().toString();
                // Rank is 1-based, and the damage total is rounded to a whole number: 1234.6 is
                // shown as 1235.
                ctx.sendMessage(Text.of("server.commands.calamity.playerMsg.statusContributor")
                        .param("rank", String.valueOf(i + 1))
                        .param("player", name)
                        .param("amount", String.valueOf(Math.round(entry.getValue()))));
            }
        }
    }

    // ===== /calamity trigger =====

    /** Admin: force-spawn a boss. */
    private static final class TriggerCmd extends AbstractCommand {

        private TriggerCmd() {
            super("trigger", "server.commands.calamity.trigger.desc");
            requirePermission("cultivation.admin");
            setPermissionGroups(new String[0]);
        }

        @Override
        @Nonnull
        protected CompletableFuture<Void> execute(@Nonnull CommandContext ctx) {
            // The returned boolean only selects which message key is sent back; this command does
            // nothing else with it.
            boolean started = WorldBossManager.startBoss(true);
            ctx.sendMessage(Text.of(started
                    ? "server.commands.calamity.playerMsg.triggered"
                    : "server.commands.calamity.playerMsg.triggerFailed"));
            return CompletableFuture.completedFuture(null);
        }
    }

    // ===== /calamity stop =====

    /** Admin: stop the active boss encounter. */
    private static final class StopCmd extends AbstractCommand {

        private StopCmd() {
            super("stop", "server.commands.calamity.stop.desc");
            requirePermission("cultivation.admin");
            setPermissionGroups(new String[0]);
        }

        @Override
        @Nonnull
        protected CompletableFuture<Void> execute(@Nonnull CommandContext ctx) {
            // A false result, meaning nothing was stopped, produces the nothingToStop message
            // instead of an error.
            boolean stopped = WorldBossManager.stopCurrent();
            ctx.sendMessage(Text.of(stopped
                    ? "server.commands.calamity.playerMsg.stopped"
                    : "server.commands.calamity.playerMsg.nothingToStop"));
            return CompletableFuture.completedFuture(null);
        }
    }
}
