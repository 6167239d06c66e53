/*
 * Shows a dismissable page listing every active beast tide assault, the tide state of the viewer's
 * own sect and personal dwelling, and admin controls for starting or stopping tides. build appends
 * the page document, binds the buttons and fills the dynamic content through refresh. Button
 * presses come back decoded by TideEventData.CODEC into handleDataEvent, which may start or stop
 * tides and stores a status message on the page instance. sendRefresh then rebuilds the same
 * content through refresh and pushes it with sendUpdate, so the status message set by one press
 * stays visible until another press replaces it.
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

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Utils.Dwelling.Dwelling;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.Tide.BeastTideManager;
import plugin.siren.Utils.Tide.TideAssault;
import plugin.siren.Utils.Tide.TideBeacon;
import plugin.siren.Utils.Tide.TidesData;

public class TideUIPage extends InteractiveCustomUIPage<TideUIPage.TideEventData> {

    private static final String DOCUMENT_PATH = "Pages/Cultivation/TidePage.ui";
    private static final String ASSAULT_ROW_PATH = "Pages/Cultivation/TideAssaultRow.ui";
    /**
     * Fallback hex colors passed to CultivationPalette.hex next to the matching semantic, and also
     * returned by fallbackHex for the status label.
     */
    private static final String POSITIVE_COLOR = "#5FBFA0";
    private static final String NEGATIVE_COLOR = "#D65C5C";
    private static final String MUTED_COLOR = "#B9A97E";
    /**
     * Status shown in #StatusLabel; it starts as an empty muted message and is changed only by
     * setStatus, so it persists across refreshes of this page instance.
     */
    private Message statusMessage = Message.empty();
    private CultivationPalette.Semantic statusSemantic = CultivationPalette.Semantic.MUTED;

    public TideUIPage(@Nonnull PlayerRef playerRef) {
        // CanDismiss lets the player close the page; the codec turns each event payload into a
        // TideEventData for handleDataEvent.
        super(playerRef, CustomPageLifetime.CanDismiss, TideEventData.CODEC);
    }

    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        // The palette is fetched once per build and handed down to every color lookup; it may be
        // null, in which case the fallback hex strings matter.
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));

        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        // Trigger and stop-all buttons get bindings only for admins, while refresh is bound for
        // everyone; handleDataEvent checks the permission again, so a missing binding is not the
        // only guard.
        boolean admin = playerRef != null && playerRef.isValid() && playerRef.hasPermission("cultivation.admin");

        if (admin) {
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#TriggerButton",
                    new EventData().append("Action", "trigger"));
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#StopAllButton",
                    new EventData().append("Action", "stopAll"));
        }
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#RefreshButton",
                new EventData().append("Action", "refresh"));

        // The initial content comes from the same refresh used after every event, so first render
        // and later updates cannot drift apart.
        refresh(commandBuilder, eventBuilder, store, ref, palette, admin);
    }

    private void refresh(@Nonnull UICommandBuilder commandBuilder,
                         @Nonnull UIEventBuilder eventBuilder,
                         @Nonnull Store<EntityStore> store,
                         @Nonnull Ref<EntityStore> ref,
                         @Nullable CultivationPalette palette,
                         boolean admin) {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        // With no valid viewer nothing is written at all, including the admin card visibility.
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }

        // The stored status is written on every refresh, so after a trigger or stop press it
        // reappears even when the player later presses refresh.
        commandBuilder.set("#StatusLabel.TextSpans", this.statusMessage
                .color(CultivationPalette.hex(palette, statusSemantic, fallbackHex(statusSemantic))));

        List<TideAssault> assaults = BeastTideManager.activeAssaults();
        boolean active = !assaults.isEmpty();
        commandBuilder.set("#HeadlineLabel.TextSpans",
                (active ? Text.of("server.customUI.cultivation.tide.activeHeader")
                        .param("count", assaults.size())
                        : Text.of("server.customUI.cultivation.tide.noneActive"))
                        .color(CultivationPalette.hex(palette,
                                active ? CultivationPalette.Semantic.NEGATIVE : CultivationPalette.Semantic.POSITIVE,
                                active ? NEGATIVE_COLOR : POSITIVE_COLOR)));
        // The hint below the headline is shown and filled only when no assault is active.
        commandBuilder.set("#HeadlineHint.Visible", !active);
        if (!active) {
            commandBuilder.set("#HeadlineHint.TextSpans", Text.of("server.customUI.cultivation.tide.noneActiveHint"));
        }

        // Rows from the previous refresh are cleared first; each new row is then addressed by its
        // append position, so three assaults fill #AssaultList[0], [1] and [2] in list order.
        commandBuilder.clear("#AssaultList");
        commandBuilder.set("#AssaultList.Visible", active);
        if (active) {
            String rowDocument = CultivationAPI.document(palette, ASSAULT_ROW_PATH);
            int index = 0;
            for (TideAssault assault : assaults) {
                commandBuilder.append("#AssaultList", rowDocument);
                buildAssaultRow(commandBuilder, "#AssaultList[" + index + "]", assault);
                index++;
            }
        }

        // The ground section describes the viewing player's own sect and dwelling, keyed by their
        // UUID.
        buildGround(commandBuilder, playerRef.getUuid(), palette);

        commandBuilder.set("#AdminCard.Visible", admin);
    }

    private static void buildAssaultRow(@Nonnull UICommandBuilder commandBuilder,
                                        @Nonnull String rowSelector,
                                        @Nonnull TideAssault assault) {
        // The target name is sent raw rather than as a translation key.
        commandBuilder.set(rowSelector + " #Target.TextSpans", Message.raw(assault.getDisplayName()));

        Message phase = switch (assault.getPhase()) {
            case WARNING -> Text.of("server.customUI.cultivation.tide.phase.warning");
            // The wave index is zero-based and shown one-based, so index 0 of 3 waves reads as
            // wave 1 of 3.
            case WAVES -> Text.of("server.customUI.cultivation.tide.phase.waves")
                    .param("wave", assault.getCurrentWaveIndex() + 1)
                    .param("waveCount", assault.getWaveCount());
            case RESOLUTION -> {
                Message base = Text.of("server.customUI.cultivation.tide.phase.resolution");
                TideAssault.Result result = assault.getResult();
                // Without a result only the resolution text shows; otherwise " - " and the won or
                // lost text are appended, and any result other than WON reads as lost.
                yield result == null ? base
                        : base.insert(" - ").insert(Text.of(result == TideAssault.Result.WON
                                ? "server.customUI.cultivation.tide.result.won"
                                : "server.customUI.cultivation.tide.result.lost"));
            }
        };
        commandBuilder.set(rowSelector + " #Phase.TextSpans", phase);

        // The maximum is raised to at least 1 so the division never hits zero, and the ratio is
        // clamped to 0..1; integrity 45 of 60 gives 0.75 and 75%, 70 of 60 gives 1.0 and 100%, and
        // a maximum of 0 divides by 1.
        float maxIntegrity = Math.max(1f, assault.getMaxIntegrity());
        float ratio = Math.max(0f, Math.min(1f, assault.getIntegrity() / maxIntegrity));
        commandBuilder.set(rowSelector + " #IntegrityBar.Value", ratio);
        commandBuilder.set(rowSelector + " #IntegrityLabel.TextSpans",
                Text.of("server.customUI.cultivation.tide.integrity")
                        .param("percent", Math.round(ratio * 100f)));

        TideBeacon beacon = assault.getBeacon();
        // Beacon health is rounded for display, and a null beacon shows the absent text instead.
        commandBuilder.set(rowSelector + " #Beacon.TextSpans", beacon != null
                ? Text.of("server.customUI.cultivation.tide.beacon")
                .param("current", Math.round(beacon.getCurrentHealth()))
                .param("max", Math.round(beacon.getMaxHealth()))
                : Text.of("server.customUI.cultivation.tide.beaconAbsent"));
        commandBuilder.set(rowSelector + " #World.TextSpans",
                Text.of("server.customUI.cultivation.tide.world").param("world", assault.getWorldName()));
    }

    private static void buildGround(@Nonnull UICommandBuilder commandBuilder,
                                    @Nonnull UUID viewer,
                                    @Nullable CultivationPalette palette) {
        Sect sect = SectManager.getSectOf(viewer);
        Dwelling abode = DwellingManager.getPersonal(viewer);
        // One timestamp serves both the sect and the dwelling checks, so their remaining times are
        // measured from the same instant.
        long now = System.currentTimeMillis();

        boolean hasSect = sect != null;
        // Every sub-label is hidden first and buildGroundState reveals only the ones that apply,
        // so labels shown by an earlier refresh do not linger.
        commandBuilder.set("#GroundSectLabel.Visible", hasSect);
        commandBuilder.set("#GroundSectCooldownLabel.Visible", false);
        commandBuilder.set("#GroundSectSuppressedLabel.Visible", false);
        commandBuilder.set("#GroundSectOpenLabel.Visible", false);
        if (hasSect) {
            commandBuilder.set("#GroundSectLabel.TextSpans",
                    Text.of("server.customUI.cultivation.tide.groundSect").param("sect", sect.getName()));
            // The sect target key is the name lowercased with Locale.ROOT, so "Azure Peak" becomes
            // "sect:azure peak" regardless of server locale.
            buildGroundState(commandBuilder, "#GroundSect", "sect:" + sect.getName().toLowerCase(Locale.ROOT), now, palette);
        }

        boolean hasAbode = abode != null;
        commandBuilder.set("#GroundAbodeLabel.Visible", hasAbode);
        commandBuilder.set("#GroundAbodeCooldownLabel.Visible", false);
        commandBuilder.set("#GroundAbodeSuppressedLabel.Visible", false);
        commandBuilder.set("#GroundAbodeOpenLabel.Visible", false);
        if (hasAbode) {
            commandBuilder.set("#GroundAbodeLabel.TextSpans",
                    Text.of("server.customUI.cultivation.tide.groundAbode"));
            buildGroundState(commandBuilder, "#GroundAbode", DwellingManager.controllerKey(abode), now, palette);
        }

        // The fallback line appears only when the viewer has neither a sect nor a personal
        // dwelling.
        commandBuilder.set("#GroundNoneLabel.Visible", !hasSect && !hasAbode);
    }

    private static void buildGroundState(@Nonnull UICommandBuilder commandBuilder,
                                         @Nonnull String prefix,
                                         @Nonnull String targetKey,
                                         long now,
                                         @Nullable CultivationPalette palette) {
        // A null state counts as neither on cooldown nor suppressed, which leads to the open
        // label.
        TidesData.TargetState state = BeastTideManager.getTargetState(targetKey);
        boolean cooldown = state != null && state.isOnCooldown(now);
        boolean suppressed = state != null && state.isSuppressed(now);

        // Cooldown and suppression are checked independently, so both labels can show together;
        // cooldown uses the positive color and suppression the negative one.
        if (cooldown) {
            commandBuilder.set(prefix + "CooldownLabel.Visible", true);
            commandBuilder.set(prefix + "CooldownLabel.TextSpans",
                    Text.of("server.customUI.cultivation.tide.groundCooldown")
                            .param("time", formatDuration(state.getCooldownUntilMillis() - now))
                            .color(CultivationPalette.hex(palette, CultivationPalette.Semantic.POSITIVE, POSITIVE_COLOR)));
        }
        if (suppressed) {
            commandBuilder.set(prefix + "SuppressedLabel.Visible", true);
            commandBuilder.set(prefix + "SuppressedLabel.TextSpans",
                    Text.of("server.customUI.cultivation.tide.groundSuppressed")
                            .param("steps", state.getSuppressionSteps())
                            .param("time", formatDuration(state.getSuppressedUntilMillis() - now))
                            .color(CultivationPalette.hex(palette, CultivationPalette.Semantic.NEGATIVE, NEGATIVE_COLOR)));
        }
        // The open label shows only when neither restriction holds, so exactly one of the three
        // states is never absent.
        if (!cooldown && !suppressed) {
            commandBuilder.set(prefix + "OpenLabel.Visible", true);
            commandBuilder.set(prefix + "OpenLabel.TextSpans",
                    Text.of("server.customUI.cultivation.tide.groundOpen")
                            .color(CultivationPalette.hex(palette, CultivationPalette.Semantic.MUTED, MUTED_COLOR)));
        }
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                @Nonnull Store<EntityStore> store,
                                @Nonnull TideEventData data) {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }

        // The permission is rechecked here, so a trigger or stopAll action from a non-admin
        // changes nothing and only causes a refresh.
        boolean admin = playerRef.hasPermission("cultivation.admin");
        if (admin && TideEventData.ACTION_TRIGGER.equals(data.action)) {
            boolean started = BeastTideManager.startTide(null, true);
            String key = started
                    ? "server.customUI.cultivation.tide.status.triggered"
                    : "server.customUI.cultivation.tide.status.triggerFailed";
            setStatus(Text.of(key), started
                    ? CultivationPalette.Semantic.POSITIVE : CultivationPalette.Semantic.NEGATIVE);
            // The same key both sets the on-page status and is sent to the player as a chat
            // message.
            playerRef.sendMessage(Text.of(key));
        } else if (admin && TideEventData.ACTION_STOP_ALL.equals(data.action)) {
            boolean stopped = BeastTideManager.stopAll();
            String key = stopped
                    ? "server.customUI.cultivation.tide.status.stopped"
                    : "server.customUI.cultivation.tide.status.nothingToStop";
            setStatus(Text.of(key), stopped
                    ? CultivationPalette.Semantic.POSITIVE : CultivationPalette.Semantic.NEGATIVE);
            playerRef.sendMessage(Text.of(key));
        }
        // Every event ends here, including refresh and any unrecognized action, so the page is
        // always redrawn after a press.
        sendRefresh(store, ref);
    }

    private void setStatus(@Nonnull Message message, @Nonnull CultivationPalette.Semantic semantic) {
        this.statusMessage = message;
        this.statusSemantic = semantic;
    }

    @Nonnull
    private static String fallbackHex(@Nonnull CultivationPalette.Semantic semantic) {
        // MUTED and any other semantic fall to the muted color.
        return switch (semantic) {
            case POSITIVE -> POSITIVE_COLOR;
            case NEGATIVE -> NEGATIVE_COLOR;
            default -> MUTED_COLOR;
        };
    }

    @Nonnull
    private static String formatDuration(long millis) {
        // Integer division truncates and negatives clamp to zero: 3,725,000 ms is 3725 s and reads
        // 1h 2m with seconds dropped, 125,000 ms reads 2m 5s, 42,000 ms reads 42s, and -5,000 ms
        // reads 0s.
        long totalSeconds = Math.max(0L, millis / 1000L);
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;
        if (hours > 0L) {
            return hours + "h " + minutes + "m";
        }
        if (minutes > 0L) {
            return minutes + "m " + seconds + "s";
        }
        return seconds + "s";
    }

    private void sendRefresh(
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref) {
        // Fresh builders hold only this update; refresh adds no event bindings, so the event
        // builder goes out empty and the bindings from build are left as they were.
        UICommandBuilder commandBuilder = new UICommandBuilder();
        UIEventBuilder eventBuilder = new UIEventBuilder();
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        // Admin status is recomputed on each refresh so the admin card follows the current
        // permission.
        boolean admin = playerRef != null && playerRef.isValid()
                && playerRef.hasPermission("cultivation.admin");
        refresh(commandBuilder, eventBuilder, store, ref,
                CultivationAPI.getPalette(store, ref), admin);
        sendUpdate(commandBuilder, eventBuilder, false);
    }

    /**
     * Decoded payload of a button press; the Action key carries one of the action constants, and
     * refresh needs no branch because handleDataEvent refreshes after every event.
     */
    public static class TideEventData {
        static final String KEY_ACTION = "Action";
        static final String ACTION_TRIGGER = "trigger";
        static final String ACTION_STOP_ALL = "stopAll";
        static final String ACTION_REFRESH = "refresh";

        /**
         * The codec creates an instance with the no-argument constructor and copies the Action
         * string into the action field.
         */
        public static final BuilderCodec<TideEventData> CODEC = BuilderCodec
                .<TideEventData>builder(TideEventData.class, TideEventData::new)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING), (e, s) -> e.action = s, e -> e.action)
                .build();

        /**
         * The comparisons in handleDataEvent put the constant first, so a null action matches no
         * branch and only leads to a refresh.
         */
        private String action;
    }
}
