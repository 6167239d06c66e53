/*
 * Builds an interactive page that shows the player's personal dwelling and, when their sect holds
 * one, the sect spring, and handles three button actions: collect, abandon and refresh. build
 * appends the page document, binds each button to an Action string and fills the labels through
 * refresh. handleDataEvent runs collect or abandon, records a feedback message in pendingStatus,
 * then redraws the page. Abandon uses a two-click confirm kept in awaitingAbandonConfirm. Both
 * fields live on the page instance, so the confirm state and the last message last only as long as
 * this open page. Dwelling state is swept with the current time before each read or collect.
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
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Dwelling.Dwelling;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * The player's Abode page. Two cards:
 * <ul>
 *   <li><b>Personal</b> — shows a "no abode" line when
 *       {@link DwellingManager#getPersonal} is null; otherwise location, the
 *       spring gauge (banked / cap / rate), grace, upkeep state, a Collect
 *       button and an Abandon button with a two-click confirm.</li>
 *   <li><b>Sect</b> — shown only when the player's sect holds a sect
 *       spring. Same gauge, no buttons.</li>
 * </ul>
 * When the dwelling system is disabled only a disabled line is shown.
 * Collect deposits the banked Qi through {@link CultivationManager#addQi}.
 */
public class AbodeUIPage extends InteractiveCustomUIPage<AbodeUIPage.AbodeEventData> {

    /**
     * Path of the UI document appended in build; the selectors such as #CollectButton and
     * #SpringLabel set below refer to elements in this document.
     */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/AbodePage.ui";
    /**
     * Fallback hex colours passed to CultivationPalette.hex alongside the POSITIVE or NEGATIVE
     * semantic, for a palette that is null or gives no colour.
     */
    private static final String POSITIVE_COLOR = "#5FBFA0";
    private static final String NEGATIVE_COLOR = "#D65C5C";
    /**
     * 60 × 60 × 1000. For example, 5,400,000 ms of grace gives 1.5 hours, which Math.round shows
     * as 2.
     */
    private static final long MILLIS_PER_HOUR = 3_600_000L;

    /** Feedback line from the last action, shown on each refresh. */
    @Nullable
    private Message pendingStatus;
    /** True after the first Abandon click; the next click commits, anything else cancels. */
    private boolean awaitingAbandonConfirm = false;

    /**
     * CanDismiss lets the player close the page; the codec turns each event payload into an
     * AbodeEventData for handleDataEvent.
     */
    public AbodeUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, AbodeEventData.CODEC);
    }

    // -------------------- Build --------------------

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        // The palette is looked up once and shared by the document and the coloured labels. It may
        // be null, and every consumer below takes it as nullable.
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));

        // Each binding sends only an Action string. Refresh has no case of its own in
        // handleDataEvent and falls to the default branch, which just redraws.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#CollectButton",
                EventData.of(AbodeEventData.KEY_ACTION, AbodeEventData.ACTION_COLLECT));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#AbandonButton",
                EventData.of(AbodeEventData.KEY_ACTION, AbodeEventData.ACTION_ABANDON));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#RefreshButton",
                EventData.of(AbodeEventData.KEY_ACTION, AbodeEventData.ACTION_REFRESH));

        // The first state is written into the same builder as the document, so the page opens
        // filled in rather than blank.
        refresh(commandBuilder, store, ref, palette);
    }

    private void refresh(@Nonnull UICommandBuilder commandBuilder, @Nonnull Store<EntityStore> store,
                         @Nonnull Ref<EntityStore> ref, @Nullable CultivationPalette palette) {
        // With no valid player, refresh sets nothing, and the document's own defaults stay on
        // screen.
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return;

        // The status line is written on every refresh, and an empty raw message blanks it.
        // pendingStatus is never reset here, so a Refresh click keeps showing the last action's
        // message.
        commandBuilder.set("#StatusLabel.TextSpans",
                pendingStatus == null ? Message.raw("") : pendingStatus);

        // When disabled, both cards are hidden and the method returns before any sweep or dwelling
        // lookup.
        boolean enabled = DwellingManager.isEnabled();
        commandBuilder.set("#DisabledLabel.Visible", !enabled);
        commandBuilder.set("#PersonalCard.Visible", enabled);

        if (!enabled) {
            commandBuilder.set("#DisabledLabel.TextSpans",
                    Text.of("server.customUI.cultivation.abode.disabled"));
            commandBuilder.set("#SectCard.Visible", false);
            return;
        }

        // Sweep before reading dwelling state.
        long now = System.currentTimeMillis();
        // The same now is passed to the card builders, so upkeep and grace countdowns are worked
        // out at the instant of the sweep.
        DwellingManager.sweep(now);

        CultivationComponent cultivation =
                store.getComponent(ref, CultivationComponent.getComponentType());
        Dwelling personal = DwellingManager.getPersonal(playerRef.getUuid());
        // The realm ordinal is recorded only when both the dwelling and the cultivation component
        // exist. Without the component the touch is skipped, but the card is still drawn.
        if (personal != null && cultivation != null) {
            DwellingManager.touchRealm(personal, cultivation.getRealm().ordinal());
        }

        // This is called even when personal is null, so the card switches to its no-abode branch.
        buildPersonalCard(commandBuilder, personal, now, palette, awaitingAbandonConfirm);

        // The sect card shows only when the player's sect holds a spring,
        // regardless of the personal card.
        Sect sect = SectManager.getSectOf(playerRef.getUuid());
        // A player with no sect, or whose sect holds no spring, gets a hidden sect card.
        Dwelling sectSpring = sect == null ? null : DwellingManager.getSectSpring(sect.getName());
        commandBuilder.set("#SectCard.Visible", sectSpring != null);
        if (sectSpring != null) {
            buildSectCard(commandBuilder, sectSpring, now, palette);
        }
    }

    private static void buildPersonalCard(@Nonnull UICommandBuilder commandBuilder,
                                          @Nullable Dwelling abode, long now,
                                          @Nullable CultivationPalette palette,
                                          boolean confirmAbandon) {
        // Both buttons are disabled without an abode. applyCollect and applyAbandon still check
        // for a null dwelling themselves.
        boolean hasAbode = abode != null;
        commandBuilder.set("#NoAbodeLabel.Visible", !hasAbode);
        commandBuilder.set("#AbodeDetails.Visible", hasAbode);
        commandBuilder.set("#CollectButton.Disabled", !hasAbode);
        commandBuilder.set("#AbandonButton.Disabled", !hasAbode);

        if (!hasAbode) {
            commandBuilder.set("#NoAbodeLabel.TextSpans",
                    Text.of("server.customUI.cultivation.abode.noAbode"));
            // The button text is reset to the plain label, so a confirm label written by an
            // earlier update does not stay after the abode is gone.
            commandBuilder.set("#AbandonButton.Text",
                    Text.of("server.customUI.cultivation.abode.abandon"));
            return;
        }

        commandBuilder.set("#LocationLabel.TextSpans",
                Text.of("server.customUI.cultivation.abode.location")
                        .param("world", abode.getWorld())
                        .param("chunkX", abode.getChunkX())
                        .param("chunkZ", abode.getChunkZ())
                        .param("radius", abode.getRadiusChunks()));
        // Qi, cap and rate are rounded to whole numbers for display; for example, a spring of 12.6
        // shows as 13.
        commandBuilder.set("#SpringLabel.TextSpans",
                Text.of("server.customUI.cultivation.abode.spring")
                        .param("qi", Math.round(abode.getSpringQi()))
                        .param("cap", Math.round(DwellingManager.getPoolCap(abode)))
                        .param("rate", Math.round(DwellingManager.getRatePerHour(abode))));

        long grace = abode.getGraceBankedMillis();
        // The grace line shows only for a positive banked amount, and zero or negative hides it.
        boolean hasGrace = grace > 0L;
        commandBuilder.set("#GraceLabel.Visible", hasGrace);
        if (hasGrace) {
            commandBuilder.set("#GraceLabel.TextSpans",
                    Text.of("server.customUI.cultivation.abode.grace")
                            .param("hours", Math.round(grace / (float) MILLIS_PER_HOUR)));
        }

        buildUpkeepLine(commandBuilder, "#UpkeepLabel", abode, now, palette);

        // The label follows the page's confirm flag, so after a first Abandon click the same
        // button reads as the confirm prompt.
        commandBuilder.set("#AbandonButton.Text", Text.of(confirmAbandon
                ? "server.customUI.cultivation.abode.confirmAbandon"
                : "server.customUI.cultivation.abode.abandon"));
    }

    private static void buildSectCard(@Nonnull UICommandBuilder commandBuilder,
                                      @Nonnull Dwelling spring, long now,
                                      @Nullable CultivationPalette palette) {
        // The header names the sect from the spring itself, not from the player's Sect object.
        commandBuilder.set("#SectCardHeaderLabel.TextSpans",
                Text.of("server.customUI.cultivation.abode.sectHeader")
                        .param("sect", spring.getSectName()));
        commandBuilder.set("#SectLocationLabel.TextSpans",
                Text.of("server.customUI.cultivation.abode.location")
                        .param("world", spring.getWorld())
                        .param("chunkX", spring.getChunkX())
                        .param("chunkZ", spring.getChunkZ())
                        .param("radius", spring.getRadiusChunks()));
        commandBuilder.set("#SectSpringLabel.TextSpans",
                Text.of("server.customUI.cultivation.abode.spring")
                        .param("qi", Math.round(spring.getSpringQi()))
                        .param("cap", Math.round(DwellingManager.getPoolCap(spring)))
                        .param("rate", Math.round(DwellingManager.getRatePerHour(spring))));
        buildUpkeepLine(commandBuilder, "#SectUpkeepLabel", spring, now, palette);
    }

    /** The upkeep state line: sustained countdown vs lapsed grace. */
    private static void buildUpkeepLine(@Nonnull UICommandBuilder commandBuilder,
                                        @Nonnull String labelId, @Nonnull Dwelling dwelling,
                                        long now, @Nullable CultivationPalette palette) {
        // With upkeep turned off in the dwelling config, the line shows a plain disabled message
        // and no countdown is computed.
        if (!Cultivation.getDwellingConfig().get().isUpkeepEnabled()) {
            commandBuilder.set(labelId + ".TextSpans",
                    Text.of("server.customUI.cultivation.abode.upkeepDisabled"));
            return;
        }
        // A sustained dwelling shows the remaining upkeep hours in the positive colour. Otherwise
        // the remaining grace hours are shown in the negative colour. Both are rounded to whole
        // hours.
        if (DwellingManager.isSustained(dwelling, now)) {
            commandBuilder.set(labelId + ".TextSpans",
                    Text.of("server.customUI.cultivation.abode.upkeep")
                            .param("hours", Math.round(
                                    DwellingManager.getRemainingUpkeepHours(dwelling, now)))
                            .color(CultivationPalette.hex(palette,
                                    CultivationPalette.Semantic.POSITIVE, POSITIVE_COLOR)));
        } else {
            commandBuilder.set(labelId + ".TextSpans",
                    Text.of("server.customUI.cultivation.abode.upkeepLapsed")
                            .param("hours", Math.round(
                                    DwellingManager.getRemainingGraceHours(dwelling, now)))
                            .color(CultivationPalette.hex(palette,
                                    CultivationPalette.Semantic.NEGATIVE, NEGATIVE_COLOR)));
        }
    }

    private void sendRefresh(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        // A fresh builder holds only the set commands from refresh. The document is not appended
        // again, and null is passed for events, so the bindings made in build are not rebuilt.
        UICommandBuilder commandBuilder = new UICommandBuilder();
        refresh(commandBuilder, store, ref, CultivationAPI.getPalette(store, ref));
        sendUpdate(commandBuilder, null, false);
    }

    // -------------------- Event Handling --------------------

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull AbodeEventData data) {
        // A payload without an action is ignored, and no redraw is sent.
        if (data.action == null) return;

        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        CultivationComponent cultivation =
                store.getComponent(ref, CultivationComponent.getComponentType());
        // A missing cultivation component also drops the event, even for Refresh.
        if (playerRef == null || !playerRef.isValid() || cultivation == null) return;

        switch (data.action) {
            case AbodeEventData.ACTION_COLLECT -> applyCollect(store, ref, cultivation, playerRef);
            case AbodeEventData.ACTION_ABANDON -> applyAbandon(store, ref, playerRef);
            // Refresh and any unrecognised action string change nothing and only redraw.
            default -> { /* refresh */ }
        }
        // Any action other than abandon disarms the confirm state.
        if (!AbodeEventData.ACTION_ABANDON.equals(data.action)) {
            // A Collect or Refresh click between the two Abandon clicks means abandoning again
            // needs two fresh clicks.
            awaitingAbandonConfirm = false;
        }
        // Every handled action ends in a redraw, so the new pendingStatus and button label appear
        // at once.
        sendRefresh(store, ref);
    }

    private void applyCollect(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                              @Nonnull CultivationComponent cultivation,
                              @Nonnull PlayerRef playerRef) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        long now = System.currentTimeMillis();
        // The sweep runs again at action time, because time has passed since the page was last
        // drawn.
        DwellingManager.sweep(now);

        Dwelling personal = DwellingManager.getPersonal(playerRef.getUuid());
        if (personal == null) {
            pendingStatus = Text.of("server.cultivation.dwelling.playerMsg.noAbode")
                    .color(CultivationPalette.hex(palette,
                            CultivationPalette.Semantic.NEGATIVE, NEGATIVE_COLOR));
            return;
        }
        // The realm is recorded before collecting, in the same order refresh uses.
        DwellingManager.touchRealm(personal, cultivation.getRealm().ordinal());
        // collect returns the amount taken from the spring. Zero or less is reported as an empty
        // spring, and no Qi is added.
        float banked = DwellingManager.collect(personal);
        if (banked <= 0f) {
            pendingStatus = Text.of("server.cultivation.dwelling.playerMsg.springEmpty")
                    .color(CultivationPalette.hex(palette,
                            CultivationPalette.Semantic.NEGATIVE, NEGATIVE_COLOR));
            return;
        }
        // The full float amount is credited, while the message below shows it rounded.
        CultivationManager.addQi(store, ref, cultivation, banked, playerRef);
        pendingStatus = Text.of("server.cultivation.dwelling.playerMsg.collected")
                .param("qi", Math.round(banked))
                .color(CultivationPalette.hex(palette,
                        CultivationPalette.Semantic.POSITIVE, POSITIVE_COLOR));
    }

    private void applyAbandon(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                              @Nonnull PlayerRef playerRef) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        Dwelling personal = DwellingManager.getPersonal(playerRef.getUuid());
        if (personal == null) {
            // Without an abode the confirm is disarmed, so a later abode cannot be abandoned by a
            // single click.
            awaitingAbandonConfirm = false;
            pendingStatus = Text.of("server.cultivation.dwelling.playerMsg.noAbode")
                    .color(CultivationPalette.hex(palette,
                            CultivationPalette.Semantic.NEGATIVE, NEGATIVE_COLOR));
            return;
        }
        // The first click only arms the confirm and shows the banked Qi cut down by the int cast.
        // For example, 99.9 shows as 99 here, while the spring gauge rounds it to 100.
        if (!awaitingAbandonConfirm) {
            awaitingAbandonConfirm = true;
            pendingStatus = Text.of("server.cultivation.dwelling.playerMsg.abandonConfirm")
                    .param("banked", (int) personal.getSpringQi())
                    .color(CultivationPalette.hex(palette,
                            CultivationPalette.Semantic.NEGATIVE, NEGATIVE_COLOR));
            return;
        }
        // The flag is cleared before calling abandon, so it ends up disarmed whatever the result.
        awaitingAbandonConfirm = false;
        DwellingManager.Result result = DwellingManager.abandon(playerRef.getUuid());
        // On any result other than ABANDONED, pendingStatus keeps the confirm prompt from the
        // first click.
        if (result != DwellingManager.Result.ABANDONED) return;
        pendingStatus = Text.of("server.cultivation.dwelling.playerMsg.abandoned")
                .color(CultivationPalette.hex(palette,
                        CultivationPalette.Semantic.POSITIVE, POSITIVE_COLOR));
    }

    // -------------------- Event Data --------------------

    public static class AbodeEventData {
        /**
         * This key must match the one used in the EventData.of bindings and in the codec field
         * below, or action is never filled in.
         */
        static final String KEY_ACTION = "Action";
        static final String ACTION_COLLECT = "collect";
        static final String ACTION_ABANDON = "abandon";
        static final String ACTION_REFRESH = "refresh";

        /**
         * The codec maps the Action string field onto action. When no value is decoded, action
         * stays null and handleDataEvent ignores the event.
         */
        public static final BuilderCodec<AbodeEventData> CODEC = BuilderCodec
                .builder(AbodeEventData.class, AbodeEventData::new)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING),
                        (e, s) -> e.action = s, e -> e.action)
                .build();

        /**
         * Holds one of the ACTION_ constants, or another string that handleDataEvent treats as a
         * refresh.
         */
        private String action;
    }
}
