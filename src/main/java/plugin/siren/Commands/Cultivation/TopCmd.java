/*
 * Handles a chat command that shows cultivation rankings and then opens a rankings UI page. When
 * the online player count is at or below the configured solo threshold, it sends the caller's own
 * records from their CultivationComponent and AscensionComponent instead. Otherwise it sends up to
 * MAX_ROWS leaderboard rows, or an empty notice. Every path through execute ends by opening the
 * rankings page, even when no records were sent.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.AscensionComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.CultivationLeaderboard;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.CultivationRankingsUIPage;

public class TopCmd extends AbstractPlayerCommand {

    /**
     * Caps how many leaderboard rows are sent to chat; the list returned may be shorter.
     */
    private static final int MAX_ROWS = 10;

    /**
     * Registers the command as top with the alias leaderboard and requires the cultivation
     * permission.
     */
    public TopCmd() {
        super("top", "server.commands.cultivation.top.desc");
        addAliases("leaderboard");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        // With few players online, show the player's own records instead of a ranking.
        if (Universe.get().getPlayerCount() <=
                Cultivation.getLeaderboardConfig().get().getSoloThreshold()) {
            // In solo mode the chat shows personal bests, but the full rankings page still opens
            // afterwards.
            sendPersonalBests(store, ref, playerRef);
            openRankingsPage(store, ref, playerRef);
            return;
        }

        List<CultivationLeaderboard.Entry> entries = CultivationLeaderboard.top(MAX_ROWS);
        // An empty leaderboard sends a single notice, yet the rankings page is still opened.
        if (entries.isEmpty()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.top.playerMsg.empty"));
            openRankingsPage(store, ref, playerRef);
            return;
        }

        playerRef.sendMessage(Text.of("server.commands.cultivation.top.playerMsg.header")
                .color("#F6D77B").bold(true));
        // Rank is simply the position in the list returned by top, starting at 1, so tied entries
        // still get consecutive numbers.
        int rank = 1;
        for (CultivationLeaderboard.Entry entry : entries) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.top.playerMsg.entry")
                    .param("rank", String.valueOf(rank))
                    .param("player", entry.username())
                    .param("realm", CultivationLeaderboard.rankLabelOf(entry))
                    .param("stage", CultivationLeaderboard.subRankLabelOf(entry))
                    .color("#E4D6B0"));
            rank++;
        }
        openRankingsPage(store, ref, playerRef);
    }

    private static void sendPersonalBests(@Nonnull Store<EntityStore> store,
                                          @Nonnull Ref<EntityStore> ref,
                                          @Nonnull PlayerRef playerRef) {
        // Without a cultivation component there are no records to show, so the same empty notice
        // as an empty leaderboard is sent and no other lines follow.
        CultivationComponent ccomp = store.getComponent(ref, CultivationComponent.getComponentType());
        if (ccomp == null) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.top.playerMsg.empty"));
            return;
        }

        playerRef.sendMessage(Text.of("server.commands.cultivation.top.playerMsg.soloHeader")
                .color("#F6D77B").bold(true));
        playerRef.sendMessage(Text.of("server.commands.cultivation.top.playerMsg.soloRealm")
                .param("realm", CultivationManager.getRankLabel(store, ref, ccomp))
                .param("stage", CultivationManager.getSubRankLabel(store, ref, ccomp))
                .color("#E4D6B0"));

        // A negative value marks that no breakthrough time has been recorded yet, and selects the
        // none line instead of a formatted time.
        float fastest = ccomp.getFastestBreakthroughSeconds();
        playerRef.sendMessage((fastest >= 0
                ? Text.of("server.commands.cultivation.top.playerMsg.soloBreakthrough")
                .param("time", formatDuration(fastest))
                : Text.of("server.commands.cultivation.top.playerMsg.soloBreakthroughNone"))
                .color("#E4D6B0"));

        playerRef.sendMessage(Text.of("server.commands.cultivation.top.playerMsg.soloStreak")
                .param("time", formatDuration(ccomp.getLongestMeditationStreakSeconds()))
                .color("#E4D6B0"));

        AscensionComponent acomp =
                store.getComponent(ref, AscensionComponent.getComponentType());
        // The ascensions line appears only after at least one ascension; a missing component or a
        // count of zero sends nothing.
        if (acomp != null && acomp.getAscensionCount() > 0) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.top.playerMsg.soloAscensions")
                    .param("count", acomp.getAscensionCount())
                    .color("#E4D6B0"));
        }
    }

    /**
     * Seconds → "8m 40s" or "3s"; negative values count as zero.
     */
    @Nonnull
    private static String formatDuration(float totalSeconds) {
        // Rounds to whole seconds and clamps to zero before splitting: 520.4 becomes 520, which is
        // 8m 40s; 59.6 rounds to 60, which is 1m 0s; and -3 becomes 0s.
        long seconds = Math.max(0L, Math.round(totalSeconds));
        long minutes = seconds / 60L;
        long remainder = seconds % 60L;

        return minutes > 0L ? minutes + "m " + remainder + "s" : remainder + "s";
    }

    private static void openRankingsPage(@Nonnull Store<EntityStore> store,
                                         @Nonnull Ref<EntityStore> ref,
                                         @Nonnull PlayerRef playerRef) {
        // The page opens only if the entity carries a Player component; otherwise the chat output
        // stands alone.
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player != null) {
            player.getPageManager().openCustomPage(ref, store, new CultivationRankingsUIPage(playerRef));
        }
    }
}
