/*
 * Handles the bounty command and its list and contracts subcommands, reading board, acceptance and
 * enabled state from BountyManager and rendering it through Text localization keys. A player
 * running the bare command gets the board UI page opened on their world's executor. Console
 * callers and the list subcommand share sendBoardListing, which prints the rotation countdown and
 * one line per board entry. Contracts joins the caller's acceptances against the current board by
 * bounty id. Every path returns an already-completed future except the UI open, which completes
 * when the world task finishes.
 */
package plugin.siren.Commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Bounty.Bounty;
import plugin.siren.Utils.Bounty.BountyAcceptance;
import plugin.siren.Utils.Bounty.BountyManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.BountyUIPage;

/**
 * {@code /bounty} command group.
 *
 *   /bounty               — open the interactive bounty board UI
 *   /bounties             — alias of the above
 *   /bounty list          — chat-listed bulletin board (read-only)
 *   /bounty contracts     — list of bounties the caller has accepted but
 *                           not yet claimed
 */
public class BountyCmd extends AbstractCommand {

    public BountyCmd() {
        super("bounty", "server.commands.bounty.desc");
        addAliases("bounties");
        addSubCommand(new ListCmd());
        addSubCommand(new ContractsCmd());
        // The cultivation.bounty permission is set on the parent; the subcommands only set their
        // own permission groups.
        requirePermission("cultivation.bounty");
        setPermissionGroups(new String[] { "hytale:None" });
    }

    /** {@code /bounty} alone — opens the bounty board UI for players, lists the board for console. */
    @Override
    @Nonnull
    protected CompletableFuture<Void> execute(@Nonnull CommandContext ctx) {
        // Console has no entity to open a page for, so it gets the same chat listing as the list
        // subcommand.
        if (!ctx.isPlayer()) {
            sendBoardListing(ctx);
            return CompletableFuture.completedFuture(null);
        }
        Ref<EntityStore> ref = ctx.senderAsPlayerRef();
        // A missing or invalid entity ref ends the command silently, with no message to the
        // sender.
        if (ref == null || !ref.isValid()) return CompletableFuture.completedFuture(null);
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        // The world is passed as the Executor for runAsync, so the component reads and the page
        // opening run on that world's executor, and the returned future finishes when that task
        // does.
        return CompletableFuture.runAsync(() -> {
            PlayerRef pRef = store.getComponent(ref, PlayerRef.getComponentType());
            // The ref is rechecked inside the task because the player component may be gone by the
            // time the world runs it.
            if (pRef == null || !pRef.isValid()) return;
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player != null) {
                player.getPageManager().openCustomPage(ref, store, new BountyUIPage(pRef));
            }
        }, world);
    }

    // ===== /bounty list (chat-listed board — kept for console + read-only access) =====

    private static final class ListCmd extends AbstractCommand {
        private ListCmd() {
            super("list", "server.commands.bounty.list.desc");
            setPermissionGroups(new String[] { "hytale:None" });
        }
        @Override @Nonnull
        protected CompletableFuture<Void> execute(@Nonnull CommandContext ctx) {
            sendBoardListing(ctx);
            return CompletableFuture.completedFuture(null);
        }
    }

    // ===== /bounty contracts — own accepted-bounty list =====

    private static final class ContractsCmd extends AbstractCommand {
        private ContractsCmd() {
            super("contracts", "server.commands.bounty.contracts.desc");
            setPermissionGroups(new String[] { "hytale:None" });
        }
        @Override @Nonnull
        protected CompletableFuture<Void> execute(@Nonnull CommandContext ctx) {
            if (!ctx.isPlayer()) {
                ctx.sendMessage(Text.of("server.commands.bounty.playerMsg.consoleNoContracts"));
                return CompletableFuture.completedFuture(null);
            }
            // The sender is fetched as a PlayerRef here, unlike the bare command, which needs an
            // entity ref to open a page.
            PlayerRef pRef = (PlayerRef) ctx.senderAs(PlayerRef.class);
            if (pRef == null || !pRef.isValid()) return CompletableFuture.completedFuture(null);
            if (!BountyManager.isEnabled()) {
                ctx.sendMessage(Text.of("server.commands.bounty.playerMsg.disabled"));
                return CompletableFuture.completedFuture(null);
            }
            UUID who = pRef.getUuid();
            // Index the board for lookup; acceptances whose bounty is no longer
            // on the board are skipped.
            Map<String, Bounty> byId = new HashMap<>();
            // HashMap.put keeps only the last bounty for a repeated id; the map turns each
            // acceptance lookup into a single get.
            for (Bounty b : BountyManager.getBoard()) byId.put(b.getId(), b);
            // The header is sent lazily on the first printable contract, so a caller with nothing
            // printable sees only the empty message.
            boolean any = false;
            for (BountyAcceptance a : BountyManager.getAcceptances(who)) {
                // Zero is the "not yet" value for both timestamps: a non-zero claim time drops the
                // row, and a non-zero completion time at the next check marks it ready.
                if (a.getClaimedMillis() != 0L) continue; // already rewarded
                Bounty b = byId.get(a.getBountyId());
                if (b == null) continue;
                if (!any) {
                    ctx.sendMessage(Text.of("server.commands.bounty.playerMsg.contractsHeader"));
                    any = true;
                }
                boolean done = a.getCompletedMillis() != 0L;
                Message status = done
                        ? Text.of("server.customUI.cultivation.bounty.row.statusReady")
                        : Text.of("server.customUI.cultivation.bounty.row.statusInProgress");
                // The caller's recorded progress is passed here, whereas the board listing passes
                // 0 because no acceptance is involved there.
                Message objective = BountyUIPage.objectiveText(b, a.getProgress(), true);
                ctx.sendMessage(Text.of("server.commands.bounty.playerMsg.contractsEntry")
                        .param("status", status)
                        .param("objective", objective)
                        .param("qi", Math.round(b.getRewardQi())));
            }
            if (!any) {
                ctx.sendMessage(Text.of("server.commands.bounty.playerMsg.contractsEmpty"));
            }
            return CompletableFuture.completedFuture(null);
        }
    }

    // ===== shared helpers =====

    /** Chat-renders the board, rotation countdown, and each row via lang/. */
    private static void sendBoardListing(@Nonnull CommandContext ctx) {
        // When bounties are disabled, only the disabled message is sent, with no countdown or
        // rows.
        if (!BountyManager.isEnabled()) {
            ctx.sendMessage(Text.of("server.commands.bounty.playerMsg.disabled"));
            return;
        }
        // The clamp keeps an overdue rotation from showing a negative time; a due time already
        // passed formats as "0s".
        long remaining = Math.max(0L, BountyManager.getRotationDueMillis() - System.currentTimeMillis());
        // The countdown is sent before the emptiness check, so an empty board still reports when
        // the next rotation is due.
        ctx.sendMessage(Text.of("server.commands.bounty.playerMsg.rotation").param("time", formatDuration(remaining)));
        List<Bounty> board = BountyManager.getBoard();
        if (board.isEmpty()) {
            ctx.sendMessage(Text.of("server.commands.bounty.playerMsg.listEmpty"));
            return;
        }
        ctx.sendMessage(Text.of("server.commands.bounty.playerMsg.listHeader"));
        for (Bounty b : board) {
            // The objective Message is passed as the template's {objective} value.
            Message objective = BountyUIPage.objectiveText(b, 0, false);
            ctx.sendMessage(Text.of("server.commands.bounty.playerMsg.listEntry")
                    .param("type", BountyUIPage.typeLabel(b.getTypeId()))
                    .param("objective", objective)
                    .param("qi", Math.round(b.getRewardQi())));
        }
    }

    @Nonnull
    private static String formatDuration(long millis) {
        // Integer division drops sub-second remainders, so 999 ms gives 0 and prints "0s".
        long total = Math.max(0L, millis / 1000L);
        long h = total / 3600L;
        long m = (total % 3600L) / 60L;
        long s = total % 60L;
        // Only the two largest units are shown, e.g. 3,725,000 ms gives 3725 s, h=1, m=2, and
        // prints "1h 2m"; 125,000 ms prints "2m 5s"; 42,000 ms prints "42s".
        if (h > 0) return h + "h " + m + "m";
        if (m > 0) return m + "m " + s + "s";
        return s + "s";
    }
}
