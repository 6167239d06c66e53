/*
 * Shows and drives the player's Depths run. Build appends the document, binds Refresh, Push Deeper
 * and Extract to Action values, and calls refresh to fill the labels from the player's active run.
 * handleDataEvent carries out push or extract through DepthsManager and stores the result in the
 * statusMessage and statusSemantic fields. It then re-runs refresh into a new command builder and
 * sends that as an update. Because the status lives on the page instance, it stays visible across
 * later refreshes until another action replaces it.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Depths.DepthsManager;
import plugin.siren.Utils.Depths.DepthsRun;
import plugin.siren.Utils.Text;

/**
 * The player's Deeper-Depths run: its depth, the floor's state and time, the manuals held in
 * escrow, and - once a floor is cleared - the choice to push deeper or extract.
 */
public class DepthsUIPage extends InteractiveCustomUIPage<DepthsUIPage.DepthsEventData> {

    /**
     * These three colours are passed as fallbacks to CultivationPalette.hex when colouring the
     * status line.
     */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/DepthsPage.ui";
    private static final String POSITIVE_COLOR = "#5FBFA0";
    private static final String NEGATIVE_COLOR = "#D65C5C";
    private static final String MUTED_COLOR = "#B9A97E";

    /**
     * Starts empty and muted, so a fresh page shows no result until push or extract is pressed.
     */
    private Message statusMessage = Message.empty();
    private CultivationPalette.Semantic statusSemantic = CultivationPalette.Semantic.MUTED;

    public DepthsUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, DepthsEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));
        // "refresh" has no branch of its own in handleDataEvent; it only triggers the shared
        // redraw at the end.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#RefreshButton",
                new EventData().append(DepthsEventData.KEY_ACTION, DepthsEventData.ACTION_REFRESH));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#PushDeeperButton",
                new EventData().append(DepthsEventData.KEY_ACTION, DepthsEventData.ACTION_PUSH));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#ExtractButton",
                new EventData().append(DepthsEventData.KEY_ACTION, DepthsEventData.ACTION_EXTRACT));
        // Uses the same fill as handleDataEvent, so a first build and a later update show
        // identical labels.
        refresh(commandBuilder, store, ref, palette);
    }

    private void refresh(@Nonnull UICommandBuilder commandBuilder, @Nonnull Store<EntityStore> store,
                         @Nonnull Ref<EntityStore> ref, @Nullable CultivationPalette palette) {
        // The player is read from the store; without a valid one, nothing but the appended
        // document is set.
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return;

        // The last action's status is drawn first, even when no run is active.
        commandBuilder.set("#StatusLabel.TextSpans", statusMessage.color(CultivationPalette.hex(palette,
                statusSemantic, fallbackHex(statusSemantic))));

        DepthsRun run = DepthsManager.getActiveRun(playerRef.getUuid());
        // A run that has an end reason counts as over, so its card is hidden like a missing run.
        boolean active = run != null && run.getEndReason() == null;
        commandBuilder.set("#NoRunLabel.Visible", !active);
        commandBuilder.set("#RunCard.Visible", active);
        // Returns early with both choice buttons hidden, leaving the run card's labels unset.
        if (!active) {
            commandBuilder.set("#NoRunLabel.TextSpans", Text.of("server.customUI.cultivation.depths.noRun"));
            commandBuilder.set("#PushDeeperButton.Visible", false);
            commandBuilder.set("#ExtractButton.Visible", false);
            return;
        }

        commandBuilder.set("#DepthLabel.TextSpans", Text.of("server.customUI.cultivation.depths.depth")
                .param("depth", run.getDepth()));
        // The switch expression must cover every phase; a phase added to DepthsRun without a case
        // here will not compile.
        commandBuilder.set("#PhaseLabel.TextSpans", switch (run.getPhase()) {
            case SPAWNING -> Text.of("server.customUI.cultivation.depths.phase.spawning");
            case IN_FLOOR -> Text.of("server.customUI.cultivation.depths.phase.inFloor")
                    .param("beasts", run.getSpawnedThisFloor());
            case CHOOSING -> Text.of("server.customUI.cultivation.depths.phase.choosing");
        });
        float limit = Cultivation.getDepthsConfig().get().getFloorTimeLimitSeconds();
        // The timer shows only inside a floor and only when the limit is above zero; a limit of 0
        // turns it off.
        boolean timed = run.getPhase() == DepthsRun.Phase.IN_FLOOR && limit > 0f;
        commandBuilder.set("#TimerLabel.Visible", timed);
        if (timed) {
            // Rounds the remaining time up and clamps it at zero. With a limit of 120 s: 37.2 s
            // elapsed gives ceil(82.8) = 83, and 130 s elapsed gives 0.
            int left = (int) Math.max(0f, Math.ceil(limit - run.getFloorElapsedSeconds()));
            commandBuilder.set("#TimerLabel.TextSpans", Text.of("server.customUI.cultivation.depths.timer")
                    .param("seconds", left));
        }
        // The escrow chance is a fraction shown as a whole percent. For example, 0.355 becomes
        // 35.5 and rounds to 36.
        commandBuilder.set("#EscrowLabel.TextSpans", Text.of("server.customUI.cultivation.depths.escrow")
                .param("count", run.getEscrow().size())
                .param("chance", Math.round(DepthsManager.escrowChanceForFloor(run.getDepth()) * 100f)));
        // Previews the floor after the current one (depth + 1). The elite scale is shown as a
        // percent, so 1.25 becomes 125.
        commandBuilder.set("#NextFloorLabel.TextSpans", Text.of("server.customUI.cultivation.depths.nextFloor")
                .param("beasts", DepthsManager.beastCountForFloor(run.getDepth() + 1))
                .param("scale", Math.round(DepthsManager.eliteScaleForFloor(run.getDepth() + 1) * 100f)));

        // The push and extract buttons appear only while the run waits for that choice.
        boolean choosing = run.getPhase() == DepthsRun.Phase.CHOOSING;
        commandBuilder.set("#PushDeeperButton.Visible", choosing);
        commandBuilder.set("#ExtractButton.Visible", choosing);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull DepthsEventData data) {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return;
        // The run is looked up before the action. A missing run short-circuits to false and shows
        // the "not choosing" message.
        DepthsRun run = DepthsManager.getActiveRun(playerRef.getUuid());
        if (DepthsEventData.ACTION_PUSH.equals(data.action)) {
            boolean ok = run != null && DepthsManager.pushDeeper(run.getId());
            // The success message reads the run's depth after pushDeeper has returned.
            setStatus(ok ? Text.of("server.customUI.cultivation.depths.result.pushed").param("depth", run.getDepth())
                            : Text.of("server.customUI.cultivation.depths.result.notChoosing"),
                    ok ? CultivationPalette.Semantic.POSITIVE : CultivationPalette.Semantic.NEGATIVE);
        } else if (DepthsEventData.ACTION_EXTRACT.equals(data.action)) {
            boolean ok = run != null && DepthsManager.extract(run.getId());
            setStatus(ok ? Text.of("server.customUI.cultivation.depths.result.extracting")
                            : Text.of("server.customUI.cultivation.depths.result.notChoosing"),
                    ok ? CultivationPalette.Semantic.POSITIVE : CultivationPalette.Semantic.NEGATIVE);
        }
        // A new builder carries only the relabelled values; an empty event builder is sent, so no
        // bindings are added beyond those from build.
        UICommandBuilder commandBuilder = new UICommandBuilder();
        refresh(commandBuilder, store, ref, CultivationAPI.getPalette(store, ref));
        sendUpdate(commandBuilder, new UIEventBuilder(), false);
    }

    private void setStatus(@Nonnull Message message, @Nonnull CultivationPalette.Semantic semantic) {
        this.statusMessage = message;
        this.statusSemantic = semantic;
    }

    @Nonnull
    private static String fallbackHex(@Nonnull CultivationPalette.Semantic semantic) {
        // Any semantic other than POSITIVE or NEGATIVE falls back to the muted colour.
        return switch (semantic) {
            case POSITIVE -> POSITIVE_COLOR;
            case NEGATIVE -> NEGATIVE_COLOR;
            default -> MUTED_COLOR;
        };
    }

    public static class DepthsEventData {
        static final String KEY_ACTION = "Action";
        static final String ACTION_REFRESH = "refresh";
        static final String ACTION_PUSH = "push";
        static final String ACTION_EXTRACT = "extract";

        /**
         * Decodes the "Action" key into action; an event without it leaves action null, and then
         * neither push nor extract runs.
         */
        public static final BuilderCodec<DepthsEventData> CODEC = BuilderCodec.<DepthsEventData>builder(
                        DepthsEventData.class, DepthsEventData::new)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING), (e, s) -> e.action = s, e -> e.action)
                .build();

        private String action;
    }
}
