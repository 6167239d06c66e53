/*
 * Shows the rankings page. Build appends the page document and binds Refresh. It then walks the
 * whole leaderboard, adding a row for each of the first ten entries and noting where the viewer
 * stands, and finally sets the self label from that place. Refresh events decode through
 * RankingsEventData into an action string. handleDataEvent answers "refresh" by rebuilding the
 * page, so build runs again and reads the board afresh.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Utils.CultivationLeaderboard;
import plugin.siren.Utils.Text;

/**
 * The cultivation rankings ({@code /cultivation top}): the top {@value #MAX_ROWS} of the
 * leaderboard (by ascensions, then level, then Qi) with each one's realm and level, the viewer's
 * own row marked, and the viewer's place when they rank lower. Refresh reads the board again.
 */
public class CultivationRankingsUIPage extends InteractiveCustomUIPage<CultivationRankingsUIPage.RankingsEventData> {

    private static final String DOCUMENT_PATH = "Pages/Cultivation/CultivationRankingsPage.ui";
    private static final String ROW_PATH = "Pages/Cultivation/CultivationRankingRow.ui";
    /**
     * The container the rows are appended to; the i-th appended row is then addressed as
     * #RankList[i].
     */
    private static final String LIST = "#RankList";
    private static final int MAX_ROWS = 10;

    public CultivationRankingsUIPage(@Nonnull PlayerRef playerRef) {
        // The codec turns each client event into a RankingsEventData carrying the Action string.
        super(playerRef, CustomPageLifetime.CanDismiss, RankingsEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));
        // Pressing Refresh sends Action=refresh, the only action handleDataEvent acts on.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#RefreshButton",
                EventData.of(RankingsEventData.KEY_ACTION, RankingsEventData.ACTION_REFRESH));

        // The whole board is fetched, not just ten entries, so the viewer's place can be found
        // even below the table. For example, a viewer 14th of 30 gets no row but sees "14 of 30".
        List<CultivationLeaderboard.Entry> ranking = CultivationLeaderboard.top(Integer.MAX_VALUE);
        commandBuilder.set("#EmptyLabel.Visible", ranking.isEmpty());

        String rowDocument = CultivationAPI.document(palette, ROW_PATH);
        // Stays -1 when the viewer is not on the board, which selects the unranked label below.
        int ownPlace = -1;
        for (int index = 0; index < ranking.size(); index++) {
            CultivationLeaderboard.Entry entry = ranking.get(index);
            boolean own = entry.uuid().equals(playerRef.getUuid());
            // Places are 1-based: the entry at index 0 is place 1.
            if (own) ownPlace = index + 1;
            // Uses continue rather than break, so the loop goes on past the tenth entry looking
            // for the viewer's own place.
            if (index >= MAX_ROWS) continue;
            // Rows are appended in order from index 0 and stop at MAX_ROWS, so this index always
            // matches the row just appended.
            String row = LIST + "[" + index + "]";
            commandBuilder.append(LIST, rowDocument);
            commandBuilder.set(row + " #Rank.Text", String.valueOf(index + 1));
            // The viewer's own row uses a separate lang key, which is how it is marked.
            commandBuilder.set(row + " #Player.TextSpans", Text.of(own
                    ? "server.customUI.cultivation.rankings.playerSelf"
                    : "server.customUI.cultivation.rankings.player").param("player", entry.username()));
            commandBuilder.set(row + " #Realm.TextSpans", Text.of("server.customUI.cultivation.rankings.realm")
                    .param("realm", CultivationLeaderboard.rankLabelOf(entry))
                    .param("stage", CultivationLeaderboard.subRankLabelOf(entry)));
            // Shows both level and ascension count, two of the values the board is sorted by.
            commandBuilder.set(row + " #Level.TextSpans", Text.of("server.customUI.cultivation.rankings.level")
                    .param("level", entry.level()).param("ascensions", entry.ascensionCount()));
        }

        // A positive place shows "place of total", with the total being the whole board rather
        // than the ten rows shown.
        commandBuilder.set("#SelfLabel.TextSpans", ownPlace > 0
                ? Text.of("server.customUI.cultivation.rankings.self").param("place", ownPlace)
                        .param("total", ranking.size())
                : Text.of("server.customUI.cultivation.rankings.selfUnranked"));
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull RankingsEventData data) {
        // Any other or missing action is ignored; the constant is on the left, so a null action
        // simply compares false.
        if (RankingsEventData.ACTION_REFRESH.equals(data.action)) rebuild();
    }

    public static class RankingsEventData {
        static final String KEY_ACTION = "Action";
        static final String ACTION_REFRESH = "refresh";

        /**
         * Maps the "Action" key to the action field; action stays null when the event lacks it.
         */
        public static final BuilderCodec<RankingsEventData> CODEC = BuilderCodec.builder(RankingsEventData.class, RankingsEventData::new)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING), (e, s) -> e.action = s, e -> e.action)
                .build();

        private String action;
    }
}
