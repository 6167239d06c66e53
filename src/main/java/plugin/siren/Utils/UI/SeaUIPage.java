/*
 * Builds and serves the interactive page for the Sea of Consciousness, showing the entry gate,
 * whether the player is in a sea world, the explorable radius, landmark progress and the chosen
 * Dao element. build appends the palette-themed document, binds three buttons to an Action string
 * and fills the readouts through refresh. Each client event is decoded by SeaEventData.CODEC into
 * handleDataEvent, which may run applyEnter or applyLeave and then always pushes a new refresh
 * snapshot. The page only sets visibility, text and disabled flags; travel is handed to
 * SeaOfConsciousnessManager.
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
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.SeaComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Systems.SeaBoundarySystem;
import plugin.siren.Utils.Config.SeaOfConsciousnessConfig;
import plugin.siren.Utils.Sea.SeaNotices;
import plugin.siren.Utils.Sea.SeaOfConsciousnessManager;
import plugin.siren.Utils.Text;

/** Custom UI page for the Sea of Consciousness: enter/leave actions plus landmark and explorable-radius displays. */
public class SeaUIPage extends InteractiveCustomUIPage<SeaUIPage.SeaEventData> {

    /**
     * Layout resource that CultivationAPI.document themes with the player's palette before build
     * appends it.
     */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/SeaPage.ui";

    /** Fixed realm ↔ landmark-row pairing (see {@link plugin.siren.ECS.Components.SeaComponent}). */
    private record LandmarkStage(@Nonnull CultivationRealm realm, @Nonnull String rowSelector) {}

    /**
     * Each rowSelector is a prefix, not a full selector: refresh adds "Carved.Visible" and
     * "Locked.Visible", giving for example "#LandmarkHomeIslet" + "Carved.Visible". The realm's
     * ordinal is the stage index passed to SeaComponent.isStageCarved.
     */
    private static final LandmarkStage[] LANDMARK_STAGES = {
            new LandmarkStage(CultivationRealm.QI_CONDENSATION, "#LandmarkHomeIslet"),
            new LandmarkStage(CultivationRealm.FOUNDATION_ESTABLISHMENT, "#LandmarkCoralReef"),
            new LandmarkStage(CultivationRealm.GOLDEN_CORE_FORMATION, "#LandmarkDrownedShrine"),
            new LandmarkStage(CultivationRealm.NASCENT_SOUL, "#LandmarkMoonTerrace"),
            new LandmarkStage(CultivationRealm.SOUL_FORMATION, "#LandmarkAbyssalGate"),
            new LandmarkStage(CultivationRealm.VOID_REFINEMENT, "#LandmarkStillPoint"),
    };

    public SeaUIPage(@Nonnull PlayerRef playerRef) {
        // The codec turns each client event payload into the SeaEventData that handleDataEvent
        // receives.
        super(playerRef, CustomPageLifetime.CanDismiss, SeaEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
            @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        // The document is appended first, so the bindings and the set calls in refresh target
        // elements that already exist in this builder.
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));

        // All three buttons send the same "Action" key and differ only in its value, which
        // handleDataEvent switches on.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#EnterButton",
                EventData.of(SeaEventData.KEY_ACTION, SeaEventData.ACTION_ENTER));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#LeaveButton",
                EventData.of(SeaEventData.KEY_ACTION, SeaEventData.ACTION_LEAVE));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#RefreshButton",
                EventData.of(SeaEventData.KEY_ACTION, SeaEventData.ACTION_REFRESH));

        // The first status fill goes into the same builder as the document, so the page opens
        // already populated.
        refresh(commandBuilder, store, ref);
    }

    /** Rebuilds every status label and enablement flag from live config + player state. */
    private void refresh(@Nonnull UICommandBuilder commandBuilder, @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref) {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        World world = store.getExternalData().getWorld();
        // Returning early sets nothing, so every element keeps the document's default state.
        if (playerRef == null || !playerRef.isValid() || world == null) {
            return;
        }

        SeaOfConsciousnessConfig config = Cultivation.getSeaOfConsciousnessConfig().get();
        boolean enabled = config.isEnabled();
        commandBuilder.set("#DisabledLabel.Visible", !enabled);

        // Hide the info cards/actions entirely while the feature is force-disabled.
        commandBuilder.set("#GateCard.Visible", enabled);
        // These six flags are written before the enabled check, so a later refresh after
        // re-enabling shows the cards again.
        commandBuilder.set("#ExplorationCard.Visible", enabled);
        commandBuilder.set("#LandmarksCard.Visible", enabled);
        commandBuilder.set("#SkyCard.Visible", enabled);
        commandBuilder.set("#ActionRow.Visible", enabled);
        commandBuilder.set("#RefreshRow.Visible", enabled);
        if (!enabled) {
            return;
        }

        // --- Entry gate readout
        CultivationRealm required = CultivationRealm.fromName(config.getSeaUnlockRealm());
        CultivationRealm current = CultivationAPI.getRealm(store, ref);
        // An empty current realm always fails; a null required realm lets any current realm pass;
        // otherwise ordinals are compared, so a current ordinal of 3 against a required 2 passes
        // and 1 against 2 fails. applyEnter repeats this same test.
        boolean gateMet = current != null && (required == null || current.ordinal() >= required.ordinal());
        // Missing realms are shown as "?" rather than left blank.
        commandBuilder.set("#GateLabel.TextSpans", Text.of(gateMet
                ? "server.customUI.cultivation.sea.gateMet"
                : "server.customUI.cultivation.sea.gateNotMet")
                .param("required", required != null ? required.getDisplayName() : "?")
                .param("current", current != null ? current.getDisplayName() : "?"));

        // --- World standing readout
        boolean standingIn = SeaOfConsciousnessManager.isSeaWorld(world.getName());
        // Being in the sea is judged only by the current world's name.
        commandBuilder.set("#StandingLabel.TextSpans", Text.of(standingIn
                ? "server.customUI.cultivation.sea.standingYes"
                : "server.customUI.cultivation.sea.standingNo"));

        // --- Bounded-exploration radius (same as the boundary system)
        double radius = SeaBoundarySystem.explorableRadiusBlocks(store, ref, config);
        // The radius comes from the same helper the boundary system uses and is rounded half up
        // for display, so 127.5 shows as 128 and 127.4 as 127.
        commandBuilder.set("#RadiusLabel.TextSpans", Text.of("server.customUI.cultivation.sea.radius")
                .param("radius", Math.round(radius)));

        // --- Landmark discovery state
        SeaComponent sea = store.getComponent(ref, SeaComponent.getComponentType());
        for (LandmarkStage stage : LANDMARK_STAGES) {
            // Without a SeaComponent every row shows its locked variant.
            boolean carved = sea != null && sea.isStageCarved(stage.realm().ordinal());
            // Carved and Locked are set together as opposites, so exactly one variant of each row
            // is visible.
            commandBuilder.set(stage.rowSelector() + "Carved.Visible", carved);
            commandBuilder.set(stage.rowSelector() + "Locked.Visible", !carved);
        }

        // --- Sky shard readout
        DaoComponent dao = store.getComponent(ref, DaoComponent.getComponentType());
        DaoElement element = dao != null ? dao.getChosenElement() : null;
        // Exactly one of the two sky labels is visible; the element text is only written when an
        // element exists.
        commandBuilder.set("#SkyElementLabel.Visible", element != null);
        commandBuilder.set("#SkyEmptyLabel.Visible", element == null);
        if (element != null) {
            commandBuilder.set("#SkyElementLabel.TextSpans", Text.of("server.customUI.cultivation.sea.skyElement")
                    .param("element", Text.of(element.getTranslationKey())));
        }

        // Disable (rather than hide) the action buttons for states that make them no-ops.
        commandBuilder.set("#EnterButton.Disabled", !gateMet || standingIn);
        commandBuilder.set("#LeaveButton.Disabled", !standingIn);
    }

    /** Pushes a refreshed status snapshot to the already-open page. */
    private void sendRefresh(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        // A fresh builder carries only the refreshed values, not the document or its bindings.
        UICommandBuilder commandBuilder = new UICommandBuilder();
        refresh(commandBuilder, store, ref);
        // No event builder is passed with this update.
        sendUpdate(commandBuilder, null, false);
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
            @Nonnull SeaEventData data) {
        // A payload without the Action field is dropped with no refresh sent back.
        if (data.action == null) {
            return;
        }
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }
        // "refresh" and any unknown action both hit the default branch, so they only rebuild the
        // status.
        switch (data.action) {
            case SeaEventData.ACTION_ENTER -> applyEnter(store, ref, playerRef);
            case SeaEventData.ACTION_LEAVE -> applyLeave(store, ref, playerRef);
            default -> {
                // Refresh falls through to the status rebuild below.
            }
        }
        // Runs after every handled action, so the buttons and labels show the state as read after
        // the enter or exit request.
        sendRefresh(store, ref);
    }

    /** Sends the matching entry notice, then requests entry. */
    private static void applyEnter(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef) {
        World world = store.getExternalData().getWorld();
        // A player already in a sea world gets a notice and no entry request.
        if (world != null && SeaOfConsciousnessManager.isSeaWorld(world.getName())) {
            SeaNotices.alreadyThere(playerRef);
            return;
        }
        SeaOfConsciousnessConfig config = Cultivation.getSeaOfConsciousnessConfig().get();
        CultivationRealm required = CultivationRealm.fromName(config.getSeaUnlockRealm());
        CultivationRealm current = CultivationAPI.getRealm(store, ref);
        boolean gateMet = current != null && (required == null || current.ordinal() >= required.ordinal());
        // Notices are only sent when the feature is enabled and the gate is met. A positive
        // last-entered time picks the normal entering notice; a zero time or no SeaComponent picks
        // the first-opening notice.
        if (config.isEnabled() && gateMet) {
            SeaComponent sea = store.getComponent(ref, SeaComponent.getComponentType());
            if (sea != null && sea.getLastEnteredMillis() > 0L) {
                SeaNotices.entering(playerRef);
            } else {
                SeaNotices.firstEverOpening(playerRef);
            }
        }
        // Entry is requested on every path that is not already in a sea world, including a
        // disabled feature or a failed gate, where no notice is sent from here.
        SeaOfConsciousnessManager.requestEntry(ref, store);
    }

    /** Re-checks the leave precondition, then requests exit. */
    private static void applyLeave(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef) {
        World world = store.getExternalData().getWorld();
        // The world is re-checked at click time; only inside a sea world are the leaving notice
        // and the exit request sent, otherwise just the not-there notice.
        if (world != null && SeaOfConsciousnessManager.isSeaWorld(world.getName())) {
            SeaNotices.leaving(playerRef);
            SeaOfConsciousnessManager.requestExit(ref, store);
        } else {
            SeaNotices.notThere(playerRef);
        }
    }

    /** Carries which button the player pressed back from the client event. */
    public static class SeaEventData {

        static final String KEY_ACTION = "Action";

        static final String ACTION_ENTER = "enter";
        static final String ACTION_LEAVE = "leave";
        static final String ACTION_REFRESH = "refresh";

        /**
         * Maps the "Action" key to the action field in both directions through the setter and
         * getter lambdas.
         */
        public static final BuilderCodec<SeaEventData> CODEC = BuilderCodec
                .builder(SeaEventData.class, SeaEventData::new)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING),
                        (e, s) -> e.action = s, e -> e.action)
                .build();

        /**
         * Stays null when the payload has no Action value, which handleDataEvent treats as nothing
         * to do.
         */
        private String action;
    }
}
