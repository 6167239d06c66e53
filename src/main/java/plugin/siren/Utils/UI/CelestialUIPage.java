/*
 * Builds an interactive custom UI page that shows the current celestial sky state and one row per
 * celestial event type, with admin-only controls to start or stop events. build appends the page
 * document, binds the Refresh button (and Stop for admins), then calls refresh to fill the dynamic
 * content. Button clicks come back through handleDataEvent as CelestialEventData decoded by its
 * CODEC. Start and stop actions go to handleStart or handleStop, and then sendRefresh rebuilds the
 * content and pushes it as an update. The pendingStatus field carries the outcome of the last
 * admin action into the status label on the following refresh.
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

import java.util.Collection;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Celestial.CelestialEventType;
import plugin.siren.Utils.Celestial.CelestialManager;
import plugin.siren.Utils.Config.CelestialConfig;
import plugin.siren.Utils.Text;

/** Celestial-events console: live sky status and (admin-only) manual event control. */
public class CelestialUIPage extends InteractiveCustomUIPage<CelestialUIPage.CelestialEventData> {

    private static final String DOCUMENT_PATH = "Pages/Cultivation/CelestialPage.ui";
    /**
     * Appended once into #EventList for every event type on each refresh, so each row gets its own
     * copy of this template.
     */
    private static final String ROW_PATH = "Pages/Cultivation/CelestialEventRow.ui";

    /**
     * Fallback colours passed to CultivationPalette.hex alongside a semantic role, so text still
     * gets a colour when the palette supplies none for that role.
     */
    private static final String JADE_COLOR = "#5FBFA0";
    private static final String NEGATIVE_COLOR = "#D65C5C";
    private static final String MUTED_COLOR = "#B9A97E";
    private static final String HEADING_COLOR = "#F6D77B";

    /** Result of the last admin action, shown in the status label on each refresh. */
    @Nullable private Message pendingStatus;

    public CelestialUIPage(@Nonnull PlayerRef playerRef) {
        // The codec turns each client event payload into a CelestialEventData before
        // handleDataEvent sees it.
        super(playerRef, CustomPageLifetime.CanDismiss, CelestialEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref,
                      @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder,
                      @Nonnull Store<EntityStore> store) {
        // playerRef may be null here; the admin test below then yields false, so a missing player
        // is treated as a non-admin.
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        CultivationPalette pal = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(pal, DOCUMENT_PATH));

        // Every viewer gets the Refresh binding, which sends Action=refresh and leads to a plain
        // re-render in handleDataEvent.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#RefreshButton",
            EventData.of(CelestialEventData.KEY_ACTION, CelestialEventData.ACTION_REFRESH));

        boolean isAdmin = playerRef != null && playerRef.isValid()
            && playerRef.hasPermission("cultivation.admin");
        // Stop is bound only for admins, but handleStop checks the permission again, so the
        // binding alone grants nothing.
        if (isAdmin) {
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#StopButton",
                EventData.of(CelestialEventData.KEY_ACTION, CelestialEventData.ACTION_STOP));
        }

        // The same refresh routine fills the page here and on every later update, so the initial
        // render and later renders follow one layout.
        refresh(commandBuilder, eventBuilder, store, ref, pal, isAdmin);
    }

    private void refresh(@Nonnull UICommandBuilder commandBuilder,
                         @Nonnull UIEventBuilder eventBuilder,
                         @Nonnull Store<EntityStore> store,
                         @Nonnull Ref<EntityStore> ref,
                         @Nullable CultivationPalette pal,
                         boolean isAdmin) {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        // Without a valid player the routine returns before writing anything, leaving the appended
        // document unfilled.
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }

        // An empty raw message clears the label when no admin action has happened yet on this
        // page.
        commandBuilder.set("#StatusLabel.TextSpans",
            pendingStatus != null ? pendingStatus : Message.raw(""));

        CelestialConfig config = Cultivation.getCelestialConfig().get();
        // Config and the active event are read once per refresh, so the sky block and every row
        // reflect the same snapshot.
        CelestialEventType active = CelestialManager.active();

        buildSkyBlock(commandBuilder, config, active, pal);

        // Clearing first keeps repeated refreshes from stacking duplicate rows and makes the row
        // indices below start at 0 again.
        commandBuilder.clear("#EventList");
        Collection<CelestialEventType> types = CelestialManager.allTypes();
        commandBuilder.set("#EventsEmptyLabel.Visible", types.isEmpty());

        // Sums weights using the same enabled-and-positive test that buildRow uses for inRotation,
        // so the odds percentages of rotating events add up to about 100; weights 3 and 1 give 75%
        // and 25%.
        float totalWeight = 0f;
        for (CelestialEventType type : types) {
            if (type.enabled() && type.weight() > 0f) {
                totalWeight += type.weight();
            }
        }

        // Resolved once and reused for every row, since the palette does not change within a
        // refresh.
        String rowDocument = CultivationAPI.document(pal, ROW_PATH);
        int index = 0;
        for (CelestialEventType type : types) {
            commandBuilder.append("#EventList", rowDocument);
            // Addresses the row just appended by its position; this only lines up because the list
            // was cleared and index counts every appended row.
            String rowSelector = "#EventList[" + index + "]";
            buildRow(commandBuilder, eventBuilder, rowSelector, type, active, totalWeight, config, isAdmin, pal);
            index++;
        }

        // Non-admins get the admin card hidden on every refresh, so it follows the permission
        // state at the time of each render.
        commandBuilder.set("#AdminCard.Visible", isAdmin);
        if (isAdmin) {
            commandBuilder.set("#AdminHint.Text", Text.of("server.customUI.cultivation.celestial.adminHint"));
        }
    }

    /** The current-sky status block. */
    private static void buildSkyBlock(@Nonnull UICommandBuilder commandBuilder,
                                      @Nonnull CelestialConfig config,
                                      @Nullable CelestialEventType active,
                                      @Nullable CultivationPalette pal) {
        // When celestial events are disabled, this branch wins even if an event is still reported
        // active, and it shows the quiet sky with the disabled hint.
        if (!config.isCelestialEnabled()) {
            commandBuilder.set("#SkyLabel.TextSpans", Text.of("server.customUI.cultivation.celestial.skyQuiet"));
            commandBuilder.set("#SkyHint.TextSpans", Text.of("server.customUI.cultivation.celestial.hintDisabled"));
            return;
        }
        if (active != null) {
            // Integer division floors to whole minutes, and the max keeps a running event from
            // reading 0; 90,000 ms shows 1 and 30,000 ms also shows 1.
            long remainingMinutes = Math.max(1, CelestialManager.activeRemainingMillis() / 60_000L);
            commandBuilder.set("#SkyLabel.TextSpans",
                Text.of(active.nameKey())
                    .color(CultivationPalette.hex(pal, CultivationPalette.Semantic.POSITIVE, JADE_COLOR)));
            commandBuilder.set("#SkyHint.TextSpans",
                Text.of("server.customUI.cultivation.celestial.hintActive")
                    .param("minutes", remainingMinutes));
            return;
        }
        // Clamped at 0 so an overdue or negative countdown never shows a negative number; anything
        // under a minute also reads 0.
        long nextMinutes = Math.max(0, CelestialManager.nextEventInMillis() / 60_000L);
        commandBuilder.set("#SkyLabel.TextSpans", Text.of("server.customUI.cultivation.celestial.skyQuiet"));
        commandBuilder.set("#SkyHint.TextSpans",
            Text.of("server.customUI.cultivation.celestial.hintIdle").param("minutes", nextMinutes));
    }

    /** One event row: title + state + effect blurb, odds, and a start button (admins only). */
    private static void buildRow(@Nonnull UICommandBuilder commandBuilder,
                                 @Nonnull UIEventBuilder eventBuilder,
                                 @Nonnull String rowSelector,
                                 @Nonnull CelestialEventType type,
                                 @Nullable CelestialEventType active,
                                 float totalWeight,
                                 @Nonnull CelestialConfig config,
                                 boolean isAdmin,
                                 @Nullable CultivationPalette pal) {
        commandBuilder.set(rowSelector + " #Name.TextSpans",
            Text.of(type.nameKey())
                .color(CultivationPalette.hex(pal, CultivationPalette.Semantic.HEADING, HEADING_COLOR)));

        // Matches by id rather than by object identity, so a row counts as running whenever its id
        // equals the active event's id.
        boolean running = active != null && type.id().equals(active.id());
        boolean inRotation = type.enabled() && type.weight() > 0f;
        Message state;
        // Running takes precedence, so an event that was force-started while out of rotation still
        // shows as running.
        if (running) {
            state = Text.of("server.customUI.cultivation.celestial.state.running")
                .color(CultivationPalette.hex(pal, CultivationPalette.Semantic.POSITIVE, JADE_COLOR));
        } else if (inRotation) {
            state = Text.of("server.customUI.cultivation.celestial.state.inRotation")
                .color(CultivationPalette.hex(pal, CultivationPalette.Semantic.SECONDARY, JADE_COLOR));
        } else {
            state = Text.of("server.customUI.cultivation.celestial.state.outOfRotation")
                .color(CultivationPalette.hex(pal, CultivationPalette.Semantic.MUTED, MUTED_COLOR));
        }
        commandBuilder.set(rowSelector + " #State.TextSpans", state);

        commandBuilder.set(rowSelector + " #Effect.TextSpans", effectText(type, config));

        Message odds;
        // Events out of rotation show only their duration, because they have no share of the
        // weighted draw.
        if (!inRotation) {
            odds = Text.of("server.customUI.cultivation.celestial.oddsNone")
                .param("minutes", Math.round(type.durationMinutes()));
        } else {
            // Rounds this type's share of the rotation weight; weight 1 out of a total of 3 gives
            // 33.33, which rounds to 33. The zero check avoids dividing by zero.
            int percent = totalWeight <= 0f ? 0 : Math.round(100f * type.weight() / totalWeight);
            odds = Text.of("server.customUI.cultivation.celestial.odds")
                .param("percent", percent)
                .param("minutes", Math.round(type.durationMinutes()));
        }
        commandBuilder.set(rowSelector + " #Odds.TextSpans", odds);

        // Visibility is set on every row so the button hides for non-admins; only admins get a
        // binding, and it carries this type's id as the target.
        commandBuilder.set(rowSelector + " #StartButton.Visible", isAdmin);
        if (isAdmin) {
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating,
                rowSelector + " #StartButton",
                new EventData()
                    .append(CelestialEventData.KEY_ACTION, CelestialEventData.ACTION_START)
                    .append(CelestialEventData.KEY_TARGET, type.id()));
        }
    }

    /** The in-world effect as a player-facing sentence, with the live tuning values filled in. */
    @Nonnull
    private static Message effectText(@Nonnull CelestialEventType type, @Nonnull CelestialConfig config) {
        // Effect text is chosen by exact id string, with the current config values filled in; any
        // unlisted id falls back to the generic unknown-effect text.
        return switch (type.id()) {
            case "spirit_tide" -> Text.of("server.customUI.cultivation.celestial.effect.spiritTide")
                .param("multiplier", oneDecimal(config.getSpiritTideVeinRegenMultiplier()));
            case "starfall_convergence" -> Text.of("server.customUI.cultivation.celestial.effect.starfallConvergence")
                .param("multiplier", oneDecimal(config.getStarfallConvergenceEnlightenmentChanceMultiplier()));
            case "blood_moon" -> Text.of("server.customUI.cultivation.celestial.effect.bloodMoon")
                .param("devil", Math.round(config.getBloodMoonDevilDamageBonusPercent()))
                .param("righteous", Math.round(config.getBloodMoonRighteousDamagePenaltyPercent()));
            case "meteor_shower" -> Text.of("server.customUI.cultivation.celestial.effect.meteorShower")
                .param("percent", Math.round(config.getMeteorShowerSiteDensityPercent()))
                .param("qi", Math.round(config.getMeteorShowerVeinQi()));
            default -> Text.of("server.customUI.cultivation.celestial.effect.unknown");
        };
    }

    @Nonnull
    private static String oneDecimal(float value) {
        // Locale.ROOT keeps a period as the decimal separator whatever the server locale is, so
        // 2.0f always renders as "2.0".
        return String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * Re-checks the admin permission and builds fresh command and event builders, so controls
     * follow the player's current permissions rather than those at build time.
     */
    private void sendRefresh(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        boolean isAdmin = playerRef != null && playerRef.isValid()
            && playerRef.hasPermission("cultivation.admin");
        UICommandBuilder commandBuilder = new UICommandBuilder();
        UIEventBuilder eventBuilder = new UIEventBuilder();
        CultivationPalette pal = CultivationAPI.getPalette(store, ref);
        refresh(commandBuilder, eventBuilder, store, ref, pal, isAdmin);
        sendUpdate(commandBuilder, eventBuilder, false);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                @Nonnull Store<EntityStore> store,
                                @Nonnull CelestialEventData data) {
        String action = data.action;
        // A payload without an action is ignored entirely, and no refresh is sent for it.
        if (action == null) {
            return;
        }
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }
        CultivationPalette pal = CultivationAPI.getPalette(store, ref);

        // Refresh and unrecognised actions skip straight to the re-render, while start and stop
        // run first so their status shows up in that same refresh.
        switch (action) {
            case CelestialEventData.ACTION_STOP -> handleStop(playerRef, pal);
            case CelestialEventData.ACTION_START -> handleStart(playerRef, data.target, pal);
            default -> {
                // ACTION_REFRESH and unknown actions: fall through to plain refresh
            }
        }
        sendRefresh(store, ref);
    }

    private void handleStart(@Nonnull PlayerRef playerRef, @Nullable String targetId,
                             @Nullable CultivationPalette pal) {
        // The permission is checked at handling time, so a Start binding left from before a
        // permission loss does nothing.
        if (!playerRef.hasPermission("cultivation.admin") || targetId == null) {
            return; // only admins may start events
        }
        CelestialEventType type = CelestialManager.getType(targetId);
        if (type == null) {
            return;
        }
        // A false result is reported as vetoed; the colour set on pendingStatus follows the same
        // outcome.
        boolean started = CelestialManager.startEvent(type, true);
        Message status = started
            ? Text.of("server.customUI.cultivation.celestial.status.summoned")
                .param("event", Text.of(type.nameKey()))
            : Text.of("server.customUI.cultivation.celestial.status.vetoed");
        // The outcome goes to the player's chat and is also kept, coloured, as pendingStatus for
        // the label on the refresh that follows.
        playerRef.sendMessage(status);
        pendingStatus = status.color(CultivationPalette.hex(pal,
            started ? CultivationPalette.Semantic.POSITIVE : CultivationPalette.Semantic.NEGATIVE,
            started ? JADE_COLOR : NEGATIVE_COLOR));
    }

    private void handleStop(@Nonnull PlayerRef playerRef, @Nullable CultivationPalette pal) {
        if (!playerRef.hasPermission("cultivation.admin")) {
            return;
        }
        CelestialEventType active = CelestialManager.active();
        // The && short-circuits, so endActiveEvent is only called when something is active;
        // otherwise the nothing-to-disperse message is used.
        boolean stopped = active != null && CelestialManager.endActiveEvent(true);
        Message status = Text.of(stopped
            ? "server.customUI.cultivation.celestial.status.dispersed"
            : "server.customUI.cultivation.celestial.status.nothingToDisperse");
        playerRef.sendMessage(status);
        pendingStatus = status.color(CultivationPalette.hex(pal,
            stopped ? CultivationPalette.Semantic.POSITIVE : CultivationPalette.Semantic.NEGATIVE,
            stopped ? JADE_COLOR : NEGATIVE_COLOR));
    }

    /**
     * Client event payload holding an action name and, for start, the target event id.
     */
    public static class CelestialEventData {

        static final String KEY_ACTION = "Action";
        static final String KEY_TARGET = "Target";
        static final String ACTION_START = "start";
        static final String ACTION_STOP = "stop";
        static final String ACTION_REFRESH = "refresh";

        /**
         * Maps the "Action" and "Target" payload keys onto the two fields; the handlers treat a
         * null action, or a null target on start, as a no-op.
         */
        public static final BuilderCodec<CelestialEventData> CODEC = BuilderCodec.builder(
            CelestialEventData.class,
            CelestialEventData::new
        )
        .addField(
            new KeyedCodec<>(KEY_ACTION, Codec.STRING),
            (data, value) -> data.action = value,
            data -> data.action
        )
        .addField(
            new KeyedCodec<>(KEY_TARGET, Codec.STRING),
            (data, value) -> data.target = value,
            data -> data.target
        )
        .build();

        private String action;
        private String target;
    }
}
