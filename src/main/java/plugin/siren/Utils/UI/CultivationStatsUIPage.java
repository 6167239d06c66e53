/*
 * Renders a dismissable cultivation stats page for one player by reading that player's ECS
 * components from the store and writing label, visibility and list commands into a
 * UICommandBuilder. build appends the page document and navigation bar, then fills the realm, Qi
 * and level labels, the bonus, tempering and fist sections, and the meditation and breakthrough
 * status, stopping early if the player has no CultivationComponent. The bonusesExpanded field is
 * shared between build and handleDataEvent. A toggle event flips it and sends a small update that
 * reapplies only the toggle state. Any other event is passed to CultivationNav.open as navigation.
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.BodyTemperingComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.FistComponent;
import plugin.siren.Utils.BodyTemperingManager;
import plugin.siren.Utils.BonusSummary;
import plugin.siren.Utils.Config.BreakthroughConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.CultivationModifiers;
import plugin.siren.Utils.EndlessLevelingBridge;
import plugin.siren.Utils.FistManager;
import plugin.siren.Utils.Text;

/**
 * Player-facing cultivation stats panel. Displays realm, Qi, level and
 * meditation/breakthrough status, plus the bonus, body tempering and fist
 * sections.
 */
public class CultivationStatsUIPage extends InteractiveCustomUIPage<CultivationStatsUIPage.StatsEventData> {

    /**
     * Both paths go through CultivationAPI.document together with the player's palette before use,
     * so one base path serves whatever document that call resolves for each palette.
     */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/CultivationStatsPage.ui";
    private static final String BONUS_ROW_PATH = "Pages/Cultivation/BonusRow.ui";

    /** Session-only expansion state for the collapsible bonus section. */
    private boolean bonusesExpanded;

    /**
     * Starts with the bonus breakdown collapsed.
     */
    public CultivationStatsUIPage(@Nonnull PlayerRef playerRef) {
        this(playerRef, false);
    }

    /**
     * @param bonusesExpanded initial expansion state of the bonus breakdown.
     */
    public CultivationStatsUIPage(@Nonnull PlayerRef playerRef, boolean bonusesExpanded) {
        // StatsEventData.CODEC decodes each client event into the object that handleDataEvent
        // receives.
        super(playerRef, CustomPageLifetime.CanDismiss, StatsEventData.CODEC);
        this.bonusesExpanded = bonusesExpanded;
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        // The same palette picks the page document, the navigation styling and the bonus row
        // template, so all three match.
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));

        PlayerRef owner = store.getComponent(ref, PlayerRef.getComponentType());
        // Navigation is added only for a valid owner, but the stats below are filled either way.
        if (owner != null && owner.isValid()) {
            CultivationNav.build(commandBuilder, eventBuilder, owner, "overview", palette);
        }

        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        // The document and navigation have already been appended at this point, so the page still
        // opens with its labels unset.
        if (cultivation == null) {
            // No cultivation data - leave the stats empty.
            return;
        }

        int level = CultivationManager.getGlobalLevel(store, ref, cultivation);

        commandBuilder.set("#RealmLabel.TextSpans", Text.of("server.customUI.cultivation.stats.realm")
                .param("realm", CultivationManager.getRankLabel(store, ref, cultivation))
                .param("stage", CultivationManager.getSubRankLabel(store, ref, cultivation)));

        // At max level the Qi label shows a fixed message with no numbers, so the Qi requirement
        // is never queried.
        if (CultivationManager.isMaxLevel(store, ref, cultivation)) {
            commandBuilder.set("#QiLabel.Text", Text.of("server.customUI.cultivation.stats.qiMax"));
        } else {
            float qi = CultivationManager.getQi(store, ref, cultivation);
            int qiRequired = (int) CultivationManager.getQiRequiredForNext(store, ref, cultivation);
            // Guards against a zero or negative requirement. For example, qi 45.6 and required 120
            // give 45.6 / 120 × 100 = 38, and the label shows 45 / 120 (38%) because qi is
            // truncated for display.
            int progress = qiRequired <= 0 ? 0 : Math.round((qi / qiRequired) * 100.0f);
            commandBuilder.set("#QiLabel.TextSpans", Text.of("server.customUI.cultivation.stats.qi")
                    .param("qi", (int) qi)
                    .param("required", qiRequired)
                    .param("percent", progress));
        }

        commandBuilder.set("#LevelLabel.TextSpans", Text.of("server.customUI.cultivation.stats.level")
                .param("level", level));

        buildBonusSection(commandBuilder, eventBuilder, store, ref, palette);
        buildTemperingSection(commandBuilder, store, ref);
        buildFistSection(commandBuilder, store, ref);

        // A missing state component counts as not meditating and skips both attempt branches
        // below.
        CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
        boolean meditating = state != null && state.isMeditating();
        commandBuilder.set("#MeditatingLabel.Text", Text.of(meditating
                ? "server.customUI.cultivation.stats.meditatingYes"
                : "server.customUI.cultivation.stats.meditatingNo"));

        // The config is read before the branches, although only the two attempt branches use its
        // minimum chunk Qi values.
        BreakthroughConfig cfg = Cultivation.getBreakthroughConfig().get();
        // Branch order sets priority: an active breakthrough, then an active advancement, then
        // readiness for breakthrough, then readiness for advancement. For example, 3 of 12 needed
        // seconds shows 25%.
        if (state != null && state.isBreakthroughAttempting()) {
            float needed = CultivationManager.getBreakthroughDurationSeconds(store, ref, cultivation);
            int percent = needed <= 0.0f ? 0 : Math.round((state.getBreakthroughProgressSeconds() / needed) * 100.0f);
            commandBuilder.set("#BreakthroughLabel.TextSpans", Text.of(
                    "server.customUI.cultivation.stats.breakthroughProgress")
                    .param("percent", percent).param("minQi", (int) cfg.getBreakthroughMinChunkQi()));
        } else if (state != null && state.isAdvancementAttempting()) {
            float needed = CultivationManager.getAdvancementDurationSeconds(store, ref, cultivation);
            int percent = needed <= 0.0f ? 0 : Math.round((state.getAdvancementProgressSeconds() / needed) * 100.0f);
            commandBuilder.set("#BreakthroughLabel.TextSpans", Text.of(
                    "server.customUI.cultivation.stats.advancementProgress")
                    .param("percent", percent).param("minQi", (int) cfg.getAdvancementMinChunkQi()));
        } else if (CultivationManager.isReadyForBreakthrough(store, ref, cultivation)) {
            commandBuilder.set("#BreakthroughLabel.Text", Text.of(
                    "server.customUI.cultivation.stats.readyBreakthrough"));
        } else if (CultivationManager.isReadyForAdvancement(store, ref, cultivation)) {
            commandBuilder.set("#BreakthroughLabel.Text", Text.of(
                    "server.customUI.cultivation.stats.readyAdvancement"));
        } else {
            // Clears the label when no attempt is running and neither readiness check passes.
            commandBuilder.set("#BreakthroughLabel.Text", "");
        }
    }

    /**
     * Fills the bonus-breakdown section: always-visible summed totals plus a
     * collapsible per-bonus breakdown. Stays hidden unless the player has at
     * least one bonus.
     */
    private void buildBonusSection(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                                   @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                   @Nullable CultivationPalette palette) {
        List<BonusSummary.Bonus> bonuses = BonusSummary.collect(store, ref);
        // With no bonuses the method returns before anything else, so the trait list is also left
        // hidden even when traits exist.
        if (bonuses.isEmpty()) {
            return;
        }
        commandBuilder.set("#BonusSection.Visible", true);
        String rowPath = CultivationAPI.document(palette, BONUS_ROW_PATH);

        List<Message> traits = CultivationModifiers.traits(store, ref);
        commandBuilder.set("#TraitSection.Visible", !traits.isEmpty());
        // Each row is appended before its text is set, so index i addresses the row just added,
        // counting from zero within #TraitList.
        for (int i = 0; i < traits.size(); i++) {
            commandBuilder.append("#TraitList", rowPath);
            commandBuilder.set("#TraitList[" + i + "].TextSpans", traits.get(i));
        }

        // The totals list and the per-bonus detail list share one row template. Totals come from
        // BonusSummary.total over the same list.
        appendRows(commandBuilder, "#BonusTotalList", rowPath, BonusSummary.total(bonuses));
        appendRows(commandBuilder, "#BonusDetailList", rowPath, bonuses);

        // The literal "Action" key must match StatsEventData.KEY_ACTION, or the codec would not
        // fill action and the click would fall through to navigation.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#BonusToggleButton",
                EventData.of("Action", StatsEventData.ACTION_TOGGLE_BONUSES));
        // Applies the current state here, so a page constructed with bonusesExpanded true opens
        // already expanded.
        updateBonusToggle(commandBuilder);
    }

    /**
     * Appends one row per bonus and sets its text by position. The running index must stay in step
     * with the append calls, so rows come out in the list's iteration order.
     */
    private static void appendRows(@Nonnull UICommandBuilder commandBuilder, @Nonnull String listSelector,
                                   @Nonnull String rowPath, @Nonnull List<BonusSummary.Bonus> bonuses) {
        int index = 0;
        for (BonusSummary.Bonus bonus : bonuses) {
            commandBuilder.append(listSelector, rowPath);
            commandBuilder.set(listSelector + "[" + index + "].TextSpans", BonusSummary.describe(bonus));
            index++;
        }
    }

    /** Applies the current expansion state to the collapsible section + toggle label. */
    private void updateBonusToggle(@Nonnull UICommandBuilder commandBuilder) {
        // Only the detail section collapses. The totals list stays visible whenever the bonus
        // section is shown.
        commandBuilder.set("#BonusDetailSection.Visible", bonusesExpanded);
        commandBuilder.set("#BonusToggleButton.Text", Text.of(bonusesExpanded
                ? "server.customUI.cultivation.bonuses.showLess"
                : "server.customUI.cultivation.bonuses.showMore"));
    }

    /** Stays hidden when the player has no tempering component or body tempering is disabled. */
    private static void buildTemperingSection(@Nonnull UICommandBuilder commandBuilder,
                                              @Nonnull Store<EntityStore> store,
                                              @Nonnull Ref<EntityStore> ref) {
        BodyTemperingComponent tempering = store.getComponent(ref, BodyTemperingComponent.getComponentType());
        // The section stays hidden both when the component is missing and when the feature is
        // disabled, even if the component exists.
        if (tempering == null || !BodyTemperingManager.isEnabled()) {
            return;
        }
        commandBuilder.set("#TemperingSection.Visible", true);
        commandBuilder.set("#TemperingHeading.Text", Text.of("server.customUI.cultivation.stats.temperingHeading"));

        // maxLevel is used only in the non-max branch, where it shows as the level cap.
        int maxLevel = BodyTemperingManager.getMaxLevel();
        if (tempering.isMaxLevel()) {
            commandBuilder.set("#TemperingLevelLabel.TextSpans", Text.of(
                    "server.customUI.cultivation.stats.temperingLevelMax")
                    .param("level", tempering.getLevel()));
        } else {
            commandBuilder.set("#TemperingLevelLabel.TextSpans", Text.of(
                    "server.customUI.cultivation.stats.temperingLevel")
                    .param("level", tempering.getLevel())
                    .param("max", maxLevel)
                    .param("percent", Math.round(BodyTemperingManager.getLevelProgress(tempering) * 100.0f)));
        }

        // The protection score drives both the XP rate label and the damage reduction below. A
        // score of zero or less shows the bare-armor text, and the multiplier is computed but not
        // displayed.
        float protection = BodyTemperingManager.getProtectionScore(store, ref);
        float xpMultiplier = BodyTemperingManager.getXpMultiplier(protection);
        if (protection <= 0.0f) {
            commandBuilder.set("#TemperingArmorLabel.TextSpans", Text.of(
                    "server.customUI.cultivation.stats.temperingArmorBare"));
        } else {
            // For example, protection 0.35 shows armor 35, and a multiplier of 1.5 shows as 1.50.
            // Locale.ROOT keeps the decimal point a dot whatever the server's default locale.
            commandBuilder.set("#TemperingArmorLabel.TextSpans", Text.of(
                    "server.customUI.cultivation.stats.temperingArmor")
                    .param("armor", Math.round(protection * 100.0f))
                    .param("rate", String.format(Locale.ROOT, "%.2f", xpMultiplier)));
        }

        float reductionPercent = BodyTemperingManager.getDamageReductionPercent(tempering, protection);
        // The label key depends on EndlessLevelingBridge.handsOffProtection. Both keys take the
        // same percent parameter, formatted to one decimal place.
        String protectionKey = EndlessLevelingBridge.handsOffProtection()
                ? "server.customUI.cultivation.stats.temperingProtectionEL"
                : "server.customUI.cultivation.stats.temperingProtection";
        commandBuilder.set("#TemperingProtectionLabel.TextSpans", Text
                .of(protectionKey).param("percent", String.format(Locale.ROOT, "%.1f", reductionPercent)));
    }

    /** Stays hidden when the fist feature is off or the player has no fist component. */
    private static void buildFistSection(@Nonnull UICommandBuilder commandBuilder,
                                         @Nonnull Store<EntityStore> store,
                                         @Nonnull Ref<EntityStore> ref) {
        FistComponent fist = store.getComponent(ref, FistComponent.getComponentType());
        // Visibility is set only after both checks pass, mirroring the tempering section.
        if (fist == null || !FistManager.isEnabled()) {
            return;
        }

        commandBuilder.set("#FistSection.Visible", true);
        commandBuilder.set("#FistHeading.Text", Text.of("server.customUI.cultivation.stats.fistHeading"));

        // At max level only the current level is shown. Otherwise the level, the cap and the
        // progress toward the next level are shown, with the progress fraction scaled to a rounded
        // whole percent.
        if (fist.isMaxLevel()) {
            commandBuilder.set("#FistLevelLabel.TextSpans", Text.of(
                    "server.customUI.cultivation.stats.fistLevelMax")
                    .param("level", fist.getLevel()));
        } else {
            commandBuilder.set("#FistLevelLabel.TextSpans", Text.of(
                    "server.customUI.cultivation.stats.fistLevel")
                    .param("level", fist.getLevel())
                    .param("max", FistManager.getMaxLevel())
                    .param("percent", Math.round(FistManager.getLevelProgress(fist) * 100.0f)));
        }

        commandBuilder.set("#FistDamageLabel.TextSpans", Text.of(
                "server.customUI.cultivation.stats.fistDamage")
                .param("percent", String.format(Locale.ROOT, "%.1f", FistManager.getDamageBonusPercent(store, ref))));
        // The hand label reflects whether FistManager.isUnarmed reports the player as unarmed at
        // the moment the page is built.
        commandBuilder.set("#FistHandLabel.TextSpans", Text.of(FistManager.isUnarmed(store, ref)
                ? "server.customUI.cultivation.stats.fistHandFree"
                : "server.customUI.cultivation.stats.fistHandArmed"));
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull StatsEventData data) {
        // A toggle does not rebuild the page. It sends only the detail visibility and button text,
        // so the bonus lists already sent stay as they were.
        if (StatsEventData.ACTION_TOGGLE_BONUSES.equals(data.action)) {
            bonusesExpanded = !bonusesExpanded;
            UICommandBuilder commandBuilder = new UICommandBuilder();
            updateBonusToggle(commandBuilder);
            sendUpdate(commandBuilder, null, false);
            return;
        }
        // Any event whose action is not the toggle is treated as navigation. The decoded Nav value
        // is passed on unchanged, and nothing happens if the entity has no PlayerRef.
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null) {
            return;
        }
        CultivationNav.open(store, ref, playerRef, data.nav);
    }

    /**
     * Carries one client event. Its action field holds the value sent under the "Action" key and
     * its nav field holds the value sent under the "Nav" key.
     */
    public static class StatsEventData {
        static final String KEY_ACTION = "Action";
        static final String ACTION_TOGGLE_BONUSES = "toggleBonuses";

        /**
         * Each field's setter and getter pair lets the codec both decode and encode the event.
         */
        public static final BuilderCodec<StatsEventData> CODEC = BuilderCodec.<StatsEventData>builder(
                        StatsEventData.class, StatsEventData::new)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING), (panel, value) -> panel.action = value, panel -> panel.action)
                .addField(new KeyedCodec<>("Nav", Codec.STRING), (panel, value) -> panel.nav = value, panel -> panel.nav)
                .build();

        private String action;
        private String nav;
    }
}
