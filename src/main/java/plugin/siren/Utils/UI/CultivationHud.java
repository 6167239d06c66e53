/*
 * Builds and refreshes a per-player cultivation panel on the custom HUD. build appends the UI
 * document once, themed by the player's palette when an entity reference exists. refresh takes the
 * caller's accessor, entity ref, cultivation component and optional state, reads components and
 * managers, and writes label text, visibility flags and bar values into one fresh
 * UICommandBuilder. Each optional row's visibility is kept in a local and reused at the end to sum
 * the panel height, which anchors the root element before the whole batch goes to update(false,
 * ...). Static helpers map sensed verdicts, tiers and ratios to localisation keys and colours, and
 * clamp progress fractions.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Compatibility.Marriage.MarriageCompat;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationQuestComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.MeridianInjuryComponent;
import plugin.siren.ECS.Components.TechniqueChargeComponent;
import plugin.siren.ECS.HudPosition;
import plugin.siren.ECS.Meridian.MeridianInjury;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.Config.BreakthroughConfig;
import plugin.siren.Utils.Config.DreamTrialConfig;
import plugin.siren.Utils.Config.MeridianConfig;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Meridian.MeridianInjuryManager;
import plugin.siren.Utils.Quest.QuestChain;
import plugin.siren.Utils.Quest.QuestManager;
import plugin.siren.Utils.Quest.QuestProgress;
import plugin.siren.Utils.Quest.QuestRegistry;
import plugin.siren.Utils.Quest.QuestStep;
import plugin.siren.Utils.Refinement.RefinementManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.TechniqueChargeManager;
import plugin.siren.Utils.TechniqueManager;
import plugin.siren.Utils.Text;

/**
 * A HUD bound to one PlayerRef; it holds no fields of its own, so every refresh recomputes the
 * whole panel from the components passed in or looked up through the accessor.
 */
public class CultivationHud extends CustomUIHud {

    /**
     * Identifier handed to the CustomUIHud constructor for this HUD.
     */
    public static final String KEY = "plugin.siren:cultivation_hud";

    /**
     * UI document that build appends; every "#CultivationHud ..." and "#HudRoot" selector in
     * refresh addresses an element inside it.
     */
    private static final String DOCUMENT_PATH = "Hud/Cultivation/CultivationHud.ui";

    /**
     * Registers the HUD under KEY for the given player; no UI commands are sent here.
     */
    public CultivationHud(@Nonnull PlayerRef playerRef) {
        super(playerRef, KEY);
    }

    /**
     * When the player has no live entity reference the palette stays null and the document is
     * requested with a null palette rather than skipped.
     */
    @Override
    protected void build(@Nonnull UICommandBuilder commandBuilder) {
        Ref<EntityStore> ref = this.getPlayerRef().getReference();
        CultivationPalette palette = ref != null
                ? CultivationAPI.getPalette(ref.getStore(), ref)
                : null;
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));
    }

    /**
     * All writes go into a local builder and reach the client only through the final update call,
     * so an exception part-way through sends nothing. Every optional row has its Visible flag set
     * on each call, but its text is written only when shown, so a hidden row keeps its old text
     * until it is shown again and overwritten.
     */
    public void refresh(
            @Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull CultivationComponent cultivation,
            @Nullable CultivationStateComponent state
    ) {
        // A new builder per call, so commands from earlier refreshes are never resent.
        UICommandBuilder commandBuilder = new UICommandBuilder();

        commandBuilder.set(
                "#CultivationHud #RealmLabel.TextSpans",
                Text.of("server.customUI.cultivation.hud.realm")
                        .param("realm", CultivationManager.getRankLabel(accessor, ref, cultivation))
                        .param("stage", CultivationManager.getSubRankLabel(accessor, ref, cultivation)));

        // While Qi is spilling, show progress against the injury's Qi ceiling, in the warning colour.
        MeridianInjuryComponent meridianInjury = MeridianInjuryManager.getIfPresent(accessor, ref);
        // Computed once and reused by the Qi label below and by the injury row near the end, so
        // both agree on whether Qi is spilling.
        boolean spilling = meridianInjury != null && meridianInjury.isSpilling();

        // At max level there is nothing left to fill, so show a MAX label instead of a gauge.
        if (CultivationManager.isMaxLevel(accessor, ref, cultivation)) {
            // Max level wins over spilling: a max-level player sees the MAX label even while an
            // injury is spilling Qi. This branch sets .Text, while the other two set .TextSpans.
            commandBuilder.set("#CultivationHud #QiLabel.Text", Text.of("server.customUI.cultivation.hud.qiMax"));
        } else if (spilling) {
            float qi = CultivationManager.getQi(accessor, ref, cultivation);
            // The shown Qi is truncated but the percent uses the unrounded float: qi 45.6 against
            // a ceiling of 100 shows 45 and 46 percent.
            int current = (int) qi;
            int ceiling = (int) MeridianInjuryManager.getQiCeiling(accessor, ref, cultivation);
            // The zero guard avoids dividing by a non-positive ceiling. The percent is not
            // clamped, so a pool above the ceiling reads over 100, e.g. qi 130 against 100 gives
            // 130.
            int percent = ceiling <= 0 ? 0 : Math.round((qi / ceiling) * 100f);
            commandBuilder.set(
                    "#CultivationHud #QiLabel.TextSpans",
                    Text.of("server.customUI.cultivation.hud.qiCeiling")
                            .param("qi", current)
                            .param("ceiling", ceiling)
                            .param("percent", percent)
                            .color(CultivationPalette.hex(
                                    CultivationAPI.getPalette(accessor, ref),
                                    CultivationPalette.Semantic.NEGATIVE, "#E88A7A")));
        } else {
            float qi = CultivationManager.getQi(accessor, ref, cultivation);
            int current = (int) qi;
            // The requirement is truncated to an int for display and for the zero check, so a
            // requirement below 1 counts as zero and gives 0 percent.
            int required = (int) CultivationManager.getQiRequiredForNext(accessor, ref, cultivation);
            // Example: qi 72.4 and required 150 give 72 shown and Math.round(48.27) = 48 percent;
            // this value is not clamped either.
            int percent = required <= 0 ? 0 : Math.round((qi / required) * 100f);

            commandBuilder.set(
                    "#CultivationHud #QiLabel.TextSpans",
                    Text.of("server.customUI.cultivation.hud.qi")
                            .param("qi", current)
                            .param("required", required)
                            .param("percent", percent));
        }

        // -1 marks "no ritual"; fractionOf returns only values from 0 to 1, so any running ritual,
        // even at zero progress, yields a ratio of at least 0.
        float ritualRatio = -1f;
        String ritualKey = null;

        // The branches set precedence: if several attempt flags are set at once, breakthrough
        // beats advancement, which beats refinement, and only one ritual bar is shown.
        if (state != null && state.isBreakthroughAttempting()) {
            ritualKey = "server.customUI.cultivation.hud.breakthroughProgress";
            ritualRatio = fractionOf(
                    state.getBreakthroughProgressSeconds(),
                    CultivationManager.getBreakthroughDurationSeconds(accessor, ref, cultivation));
        } else if (state != null && state.isAdvancementAttempting()) {
            ritualKey = "server.customUI.cultivation.hud.advancementProgress";
            ritualRatio = fractionOf(
                    state.getAdvancementProgressSeconds(),
                    CultivationManager.getAdvancementDurationSeconds(accessor, ref, cultivation));
        } else if (state != null && state.isRefinementAttempting()) {
            ritualKey = "server.customUI.cultivation.hud.refinementProgress";
            // Refinement duration comes from the target tier stored on the state rather than from
            // the cultivation component.
            ritualRatio = fractionOf(
                    state.getRefinementProgressSeconds(),
                    RefinementManager.getDurationSeconds(state.getRefinementTargetTier()));
        }

        // Also reused further down as ritualRunning and in the panel height sum.
        boolean ritualVisible = ritualRatio >= 0f;
        commandBuilder.set("#CultivationHud #RitualBlock.Visible", ritualVisible);

        // ritualKey is non-null here, since every branch that sets a ratio also sets a key.
        if (ritualVisible) {
            commandBuilder.set(
                    "#CultivationHud #RitualLabel.TextSpans",
                    Text.of(ritualKey).param("percent", Math.round(ritualRatio * 100f)));
            commandBuilder.set("#CultivationHud #RitualBar.Value", ritualRatio);
        }

        // Charge-to-release technique: only while a charge is actually held. Shows which technique is
        // winding up and how far along the charge is.
        TechniqueChargeComponent chargeComponent = accessor.getComponent(ref, TechniqueChargeComponent.getComponentType());
        // A held charge whose id Technique.fromId maps to null is treated as not charging, so the
        // block stays hidden.
        Technique charging = chargeComponent != null && chargeComponent.isCharging()
                ? Technique.fromId(chargeComponent.getTechniqueId())
                : null;
        boolean chargeVisible = charging != null;
        commandBuilder.set("#CultivationHud #ChargeBlock.Visible", chargeVisible);

        if (chargeVisible) {
            TechniqueRule chargeRule = TechniqueManager.getRule(charging);
            // Elapsed charge time is measured against the current wall clock at the moment of this
            // refresh, so the bar advances only as often as refresh is called.
            float chargeSeconds = chargeComponent.getChargeSeconds(System.currentTimeMillis());
            // Past full charge: show how deep the overcharge has run as a warning with a full bar.
            float overcharge = TechniqueChargeManager.getOverchargeDepth(chargeRule, accessor, ref, chargeSeconds);
            // Overcharge is checked before the normal ratio; while it is positive the label shows
            // the overcharge depth instead of the charge percent.
            boolean overcharging = overcharge > 0f;
            if (overcharging) {
                commandBuilder.set(
                        "#CultivationHud #ChargeLabel.TextSpans",
                        Text.of("server.customUI.cultivation.hud.chargeOvercharge")
                                .param("technique", charging.toNameMessage())
                                .param("percent", Math.round(overcharge * 100f))
                                .color(CultivationPalette.hex(
                                        CultivationAPI.getPalette(accessor, ref),
                                        CultivationPalette.Semantic.NEGATIVE, "#E88A7A")));
                // The bar is pinned full while overcharging, since the label carries the depth.
                commandBuilder.set("#CultivationHud #ChargeBar.Value", 1f);
            } else {
                // Example: a ratio of 0.6 shows the plain charge key at 60 percent; any ratio of 1
                // or more switches to the full-charge key.
                float chargeRatio = TechniqueChargeManager.ratioOf(chargeRule, chargeSeconds, accessor, ref);
                commandBuilder.set(
                        "#CultivationHud #ChargeLabel.TextSpans",
                        Text.of(chargeRatio >= 1f
                                        ? "server.customUI.cultivation.hud.chargeFull"
                                        : "server.customUI.cultivation.hud.charge")
                                .param("technique", charging.toNameMessage())
                                .param("percent", Math.round(chargeRatio * 100f)));
                commandBuilder.set("#CultivationHud #ChargeBar.Value", chargeRatio);
            }
        }

        // Optional rows gated by the player's per-feature display toggles. Each row shows only when its
        // feature is both toggled on and actually present (in a sect / producing flow / ready to act).
        CultivationSettingsComponent settings =
                accessor.getComponent(ref, CultivationSettingsComponent.getComponentType());
        // The PlayerRef component supplies the UUID used for both the sect and the partner lookups
        // below.
        PlayerRef playerRef = accessor.getComponent(ref, PlayerRef.getComponentType());
        // An absent or invalid PlayerRef skips the sect lookup and hides the sect row.
        Sect sect = (playerRef != null && playerRef.isValid())
                ? SectManager.getSectOf(playerRef.getUuid())
                : null;

        // A missing settings component counts as every toggle on; the same rule applies to each
        // row below.
        boolean sectVisible = (settings == null || settings.isHudSectEnabled()) && sect != null;
        commandBuilder.set("#CultivationHud #SectLabel.Visible", sectVisible);
        if (sectVisible) {
            commandBuilder.set(
                    "#CultivationHud #SectLabel.TextSpans",
                    Text.of("server.customUI.cultivation.hud.sect").param("sect", sect.getName()));
        }

        // Only a strictly positive flow rate shows the row; zero or negative hides it.
        boolean flowVisible = (settings == null || settings.isHudQiFlowEnabled())
                && state != null
                && state.getQiFlowPerSecond() > 0f;
        commandBuilder.set("#CultivationHud #QiFlowLabel.Visible", flowVisible);
        if (flowVisible) {
            commandBuilder.set(
                    "#CultivationHud #QiFlowLabel.TextSpans",
                    Text.of("server.customUI.cultivation.hud.qiFlow")
                            .param("rate", String.format(Locale.ROOT, "%.1f", state.getQiFlowPerSecond())));
        }

        // Only surface a ready breakthrough/advancement when no ritual is already running (the progress
        // bar above covers that case).
        boolean ritualRunning = ritualRatio >= 0f;
        // Max level hides readiness outright, matching the Qi label's MAX state.
        boolean readinessVisible = (settings == null || settings.isHudReadinessEnabled())
                && !ritualRunning
                && !CultivationManager.isMaxLevel(accessor, ref, cultivation);
        String readinessKey = null;
        if (readinessVisible) {
            // Breakthrough is checked first, so a player ready for both sees only the breakthrough
            // prompt.
            if (CultivationManager.isReadyForBreakthrough(accessor, ref, cultivation)) {
                readinessKey = "server.customUI.cultivation.hud.readyBreakthrough";
            } else if (CultivationManager.isReadyForAdvancement(accessor, ref, cultivation)) {
                readinessKey = "server.customUI.cultivation.hud.readyAdvancement";
            } else {
                // Cleared so that the Visible flag and the panel height sum both treat the row as
                // absent when nothing is ready.
                readinessVisible = false;
            }
        }
        commandBuilder.set("#CultivationHud #ReadyLabel.Visible", readinessVisible);
        if (readinessVisible) {
            commandBuilder.set("#CultivationHud #ReadyLabel.Text", Text.of(readinessKey));
        }

        // "Partnered" — shown while the player is partnered with someone.
        boolean partneredVisible = (state != null && state.getPartneredWith() != null);
        // Visibility depends only on the state's partner field and not on the settings toggles.
        commandBuilder.set("#CultivationHud #PartnerLabel.Visible", partneredVisible);
        if (partneredVisible) {
            // Name the companion when Marriage is available; otherwise the anonymous string.
            String partnerName = (playerRef != null && Cultivation.ifMarriage())
                    ? MarriageCompat.getPartnerName(playerRef.getUuid())
                    : null;
            // A blank name is treated like a missing one and also falls back to the anonymous
            // string.
            commandBuilder.set(
                    "#CultivationHud #PartnerLabel.TextSpans",
                    partnerName != null && !partnerName.isBlank()
                            ? Text.of("server.customUI.cultivation.hud.partneredWith")
                            .param("name", partnerName)
                            : Text.of("server.customUI.cultivation.hud.partnered"));
        }

        // Show the current step of the most recently accepted active quest chain; the "+N" badge counts
        // the other active chains.
        QuestProgress questProgress = null;
        QuestChain questChain = null;
        QuestStep questStep = null;
        // Counts the other active chains, not all of them; set only once a displayable chain is
        // found.
        int extraQuests = 0;
        if (settings == null || settings.isHudQuestEnabled()) {
            CultivationQuestComponent questComponent = QuestManager.getIfPresent(accessor, ref);
            if (questComponent != null) {
                QuestProgress best = null;
                int active = 0;
                // Non-active chains are skipped before counting, so finished or other-state chains
                // never add to the badge.
                for (QuestProgress progress : questComponent.getChains()) {
                    // State 1 is an active chain.
                    if (progress.getState() != QuestProgress.STATE_ACTIVE) continue;
                    active++;
                    // Strictly greater keeps the first chain seen among equal accept times.
                    if (best == null || progress.getAcceptedMillis() > best.getAcceptedMillis()) {
                        best = progress;
                    }
                }
                if (best != null) {
                    QuestChain chain = QuestRegistry.get(best.getChainId());
                    QuestStep step = chain != null ? chain.getStep(best.getStepIndex()) : null;
                    // If the best chain is unregistered or its step index yields no step, the row
                    // is hidden even though active chains exist; it does not fall back to the next
                    // most recent chain.
                    if (chain != null && step != null) {
                        questProgress = best;
                        questChain = chain;
                        questStep = step;
                        extraQuests = active - 1;
                    }
                }
            }
        }
        boolean questVisible = questProgress != null;
        commandBuilder.set("#CultivationHud #QuestLabel.Visible", questVisible);
        if (questVisible) {
            // Example: three active chains give extraQuests 2 and the suffix " (+2)"; a single
            // chain gives an empty suffix.
            String extra = extraQuests > 0 ? " (+" + extraQuests + ")" : "";
            commandBuilder.set(
                    "#CultivationHud #QuestLabel.TextSpans",
                    Text.of("server.customUI.cultivation.hud.questBlock")
                            .param("chain", Text.of(questChain.getNameKey()))
                            .param("objective", QuestUiText.stepSummary(questStep))
                            .param("progress", questProgress.getStepProgress())
                            .param("target", questStep.target())
                            .param("extra", extra));
        }

        // Strongest live meridian injury, shown as a recovery percentage (or, for a spilling cracked
        // dantian, as a drain readout). When several injuries are carried, show the one with the most
        // time left and badge the rest.
        boolean injuryVisible = (settings == null || settings.isHudInjuryEnabled())
                && MeridianInjuryManager.isEnabled();
        // Together with worstRemaining this tracks the injury with the most time left, not the
        // most severe kind.
        MeridianInjury worstInjury = null;
        float worstRemaining = 0f;
        // Counts every injury with time remaining, including the one chosen as worst.
        int activeInjuries = 0;
        // The loop runs only when the player has the injury component; otherwise worstInjury stays
        // null and the row is hidden.
        if (injuryVisible && meridianInjury != null) {
            // Every injury kind is checked against the one component; on equal remaining time the
            // earlier enum constant wins because the comparison is strict.
            for (MeridianInjury injury : MeridianInjury.values()) {
                float remaining = MeridianInjuryManager.remainingSecondsOf(meridianInjury, injury);
                // Zero or negative remaining time means the injury has healed and it is not
                // counted.
                if (remaining <= 0f) continue;
                activeInjuries++;
                if (worstInjury == null || remaining > worstRemaining) {
                    worstInjury = injury;
                    worstRemaining = remaining;
                }
            }
        }
        // Reassigned so the flag means "row actually shown", which the panel height sum relies on.
        injuryVisible = worstInjury != null;
        commandBuilder.set("#CultivationHud #InjuryLabel.Visible", injuryVisible);
        if (injuryVisible) {
            // Example: three live injuries show the worst plus " (+2)".
            String extraInjuries = activeInjuries > 1 ? " (+" + (activeInjuries - 1) + ")" : "";
            // Only a cracked dantian as the worst injury gets the drain readout; if another injury
            // has more time left, the recovery percentage is shown even while Qi spills.
            if (spilling
                    && worstInjury == MeridianInjury.CRACKED_DANTIAN) {
                // Qi is actively leaking: show the loss rate and how far over the ceiling the pool is.
                float ceiling = MeridianInjuryManager.getQiCeiling(accessor, ref, cultivation);
                float qi = CultivationManager.getQi(accessor, ref, cultivation);
                // Clamped at zero: qi 130 over a ceiling of 100 gives 30, while qi at or below the
                // ceiling gives 0.
                int excess = (int) Math.max(0f, qi - ceiling);
                commandBuilder.set(
                        "#CultivationHud #InjuryLabel.TextSpans",
                        Text.of("server.customUI.cultivation.hud.injurySpilling")
                                .param("injury", Text.of(worstInjury.getNameKey()))
                                .param("rate", String.format(Locale.ROOT, "%.1f", meridianInjury.getSpillRatePerSecond()))
                                .param("excess", excess)
                                .param("extra", extraInjuries));
            } else {
                // Recovery as a percentage — the same mental model as the Qi bar above.
                MeridianConfig meridianConfig = Cultivation.getMeridianConfig().get();
                float max = meridianConfig.getRecoveryMaxSeconds(worstInjury);
                // Example: max 600 s with 150 s left gives 1 - 0.25 = 0.75, shown as 75 percent. A
                // non-positive max reads as fully recovered, and the clamp keeps remaining time
                // above max from going negative.
                float recovered = max <= 0f ? 1f : 1f - Math.max(0f, Math.min(1f, worstRemaining / max));
                commandBuilder.set(
                        "#CultivationHud #InjuryLabel.TextSpans",
                        Text.of("server.customUI.cultivation.hud.injury")
                                .param("injury", Text.of(worstInjury.getNameKey()))
                                .param("percent", Math.round(recovered * 100f))
                                .param("extra", extraInjuries));
            }
        }

        // Qi Sense: a headline reading (tier and quality word, turbid variant when alignment is 1), an
        // optional ritual verdict line, and an optional precise gauge with the raw Qi figure. Hidden when
        // the read is off or the player disabled the Sense HUD.
        boolean senseVisible = state != null && state.isSenseActive()
                && (settings == null || settings.isHudSenseEnabled());
        // Both sub-rows depend on senseVisible, so neither can show while the Sense block itself
        // is hidden.
        boolean sensePrecise = senseVisible && state.isSensePrecise();
        // The ritual verdict line shows only while the ritual requirement is above zero.
        boolean senseRitual = senseVisible && state.getSenseRitualRequired() > 0f;
        // All three visibility flags are written even when Sense is off, so stale rows are hidden.
        commandBuilder.set("#CultivationHud #SenseBlock.Visible", senseVisible);
        commandBuilder.set("#CultivationHud #SenseRitualLabel.Visible", senseRitual);
        commandBuilder.set("#CultivationHud #SensePreciseBlock.Visible", sensePrecise);
        if (senseRitual) {
            // Verdict 1 and 2 select the shallow and depleted texts; any other value falls to
            // ready in both helper switches.
            int verdict = state.getSenseRitualVerdict();
            commandBuilder.set(
                    "#CultivationHud #SenseRitualLabel.TextSpans",
                    Text.of(senseRitualKey(verdict, state.isSensePrecise()))
                            .param("required", (int) state.getSenseRitualRequired())
                            .param("qi", (int) state.getSenseQi())
                            .color(senseRitualColour(
                                    CultivationAPI.getPalette(accessor, ref), verdict)));
        }
        if (senseVisible) {
            commandBuilder.set(
                    "#CultivationHud #SenseLabel.TextSpans",
                    Text.of(state.getSenseAlignment() == 1
                                    ? "server.customUI.cultivation.hud.senseTurbid"
                                    : "server.customUI.cultivation.hud.sense")
                            .param("tier", Text.of(senseTierKey(state.getSenseTier())))
                            .param("quality", Text.of(senseQualityKey(state.getSenseRatio()))));
            if (sensePrecise) {
                commandBuilder.set(
                        "#CultivationHud #SenseQiLabel.TextSpans",
                        Text.of("server.customUI.cultivation.hud.senseQi")
                                .param("qi", (int) state.getSenseQi())
                                .param("maxQi", (int) state.getSenseMaxQi())
                                .param("percent", Math.round(state.getSenseRatio() * 100f)));
                // The raw sensed ratio is passed to the bar without clamping, unlike the ritual
                // and composure bars, which go through fractionOf.
                commandBuilder.set("#CultivationHud #SenseBar.Value", state.getSenseRatio());
            }
        }

        // Treasure scry: a one-line find with its distance in chunks, shown only while a find is live and
        // the player has the Sense HUD on. Text-only — no bar.
        boolean treasureVisible = state != null && state.isSenseTreasureActive()
                && (settings == null || settings.isHudSenseEnabled());
        // Shares the Sense HUD toggle but not the sense-active flag, so a live find can show while
        // the Sense block is hidden.
        commandBuilder.set("#CultivationHud #TreasureLabel.Visible", treasureVisible);
        if (treasureVisible) {
            commandBuilder.set(
                    "#CultivationHud #TreasureLabel.TextSpans",
                    Text.of(state.isSenseTreasureVault()
                                    ? "server.customUI.cultivation.hud.treasureVault"
                                    : "server.customUI.cultivation.hud.treasureCache")
                            .param("distance", String.valueOf(state.getSenseTreasureDistanceChunks())));
        }

        // Heart-devil composure — only while armed.
        boolean composureVisible = state != null && state.isHeartDevilComposureArmed();
        // Visibility depends only on the armed flag, with no settings toggle.
        commandBuilder.set("#CultivationHud #ComposureBlock.Visible", composureVisible);
        if (composureVisible) {
            // Example: composure 30 against a configured max of 120 gives 0.25; a non-positive max
            // gives 0, showing an empty bar.
            float useful = fractionOf(state.getHeartDevilComposure(),
                    Cultivation.getBreakthroughConfig().get().getHeartDevilMaxComposure());
            commandBuilder.set(
                    "#CultivationHud #ComposureLabel.TextSpans",
                    Text.of("server.customUI.cultivation.hud.composure")
                            .param("percent", Math.round(useful * 100f)));
            commandBuilder.set("#CultivationHud #ComposureBar.Value", useful);
        }

        // Dream-trial composure — a separate pool from the Heart-Devil gauge above, shown only while armed.
        boolean dreamComposureVisible = state != null && state.isDreamTrialComposureArmed();
        commandBuilder.set("#CultivationHud #DreamComposureBlock.Visible", dreamComposureVisible);
        if (dreamComposureVisible) {
            // Reads its maximum from the dream-trial config, not the breakthrough config used
            // above.
            float useful = fractionOf(state.getDreamTrialComposure(),
                    Cultivation.getDreamTrialConfig().get().getDreamTrialMaxComposure());
            commandBuilder.set(
                    "#CultivationHud #DreamComposureLabel.TextSpans",
                    Text.of("server.customUI.cultivation.hud.dreamComposure")
                            .param("percent", Math.round(useful * 100f)));
            commandBuilder.set("#CultivationHud #DreamComposureBar.Value", useful);
        }

        // Where the panel sits comes from the player's settings (position and offset). Height is the base
        // panel plus the height of each optional row actually shown, so the panel resizes as they come
        // and go.
        HudPosition hudPosition = settings != null ? settings.getHudPosition() : HudPosition.TOP_RIGHT;
        // Starts from the base panel and adds a fixed height per visible row, so this sum must
        // list every row whose Visible flag is set above; a row shown but left out here would
        // overflow the panel. The ritual, charge and composure blocks add a block height, the
        // sense headline a line height, and the precise gauge its own height.
        int panelHeight = HudPosition.BASE_HEIGHT
                + (sectVisible ? HudPosition.TIGHT_LINE_HEIGHT : 0)
                + (flowVisible ? HudPosition.TIGHT_LINE_HEIGHT : 0)
                + (readinessVisible ? HudPosition.TIGHT_LINE_HEIGHT : 0)
                + (partneredVisible ? HudPosition.TIGHT_LINE_HEIGHT : 0)
                + (questVisible ? HudPosition.TIGHT_LINE_HEIGHT : 0)
                + (injuryVisible ? HudPosition.TIGHT_LINE_HEIGHT : 0)
                + (ritualVisible ? HudPosition.BLOCK_HEIGHT : 0)
                + (chargeVisible ? HudPosition.BLOCK_HEIGHT : 0)
                + (senseVisible ? HudPosition.LINE_HEIGHT : 0)
                + (senseRitual ? HudPosition.TIGHT_LINE_HEIGHT : 0)
                + (sensePrecise ? HudPosition.SENSE_PRECISE_HEIGHT : 0)
                + (treasureVisible ? HudPosition.TIGHT_LINE_HEIGHT : 0)
                + (composureVisible ? HudPosition.BLOCK_HEIGHT : 0)
                + (dreamComposureVisible ? HudPosition.BLOCK_HEIGHT : 0);
        // With no settings component the offset-free overload is used, with TOP_RIGHT as the
        // position from the line above.
        commandBuilder.setObject(
                "#HudRoot.Anchor",
                settings != null
                        ? hudPosition.toAnchor(panelHeight, settings.getHudOffsetX(), settings.getHudOffsetY())
                        : hudPosition.toAnchor(panelHeight));

        // Sends every command gathered in this call as one batch.
        this.update(false, commandBuilder);
    }

    /**
     * Localisation key for the ritual verdict line (ready / shallow / depleted), with a precise variant
     * of each.
     */
    private static String senseRitualKey(int verdict, boolean precise) {
        // Any verdict other than 1 or 2, including unexpected values, maps to the ready key.
        return switch (verdict) {
            case 1 -> precise
                    ? "server.customUI.cultivation.hud.senseRitual.shallow.precise"
                    : "server.customUI.cultivation.hud.senseRitual.shallow";
            case 2 -> precise
                    ? "server.customUI.cultivation.hud.senseRitual.depleted.precise"
                    : "server.customUI.cultivation.hud.senseRitual.depleted";
            default -> precise
                    ? "server.customUI.cultivation.hud.senseRitual.ready.precise"
                    : "server.customUI.cultivation.hud.senseRitual.ready";
        };
    }

    /** Verdict colour: ready positive, shallow negative, depleted neutral. */
    private static String senseRitualColour(@Nullable CultivationPalette palette, int verdict) {
        // Each branch passes the possibly null palette, a semantic slot and a literal colour
        // string; the unknown-verdict default takes the positive colour, like ready.
        return switch (verdict) {
            case 1 -> CultivationPalette.hex(palette, CultivationPalette.Semantic.NEGATIVE, "#E88A7A");
            case 2 -> CultivationPalette.hex(palette, CultivationPalette.Semantic.NEUTRAL, "#E4D6B0");
            default -> CultivationPalette.hex(palette, CultivationPalette.Semantic.POSITIVE, "#7DFFC2");
        };
    }

    /** Localisation key for the sensed tier. */
    private static String senseTierKey(int tier) {
        // Tiers other than 1 and 2, including 0 and negatives, read as normal.
        return switch (tier) {
            case 1 -> "server.customUI.cultivation.hud.sense.tier.rich";
            case 2 -> "server.customUI.cultivation.hud.sense.tier.dragon";
            default -> "server.customUI.cultivation.hud.sense.tier.normal";
        };
    }

    /** Buckets the sensed Qi ratio into a quality word. */
    private static String senseQualityKey(float ratio) {
        // Lower bounds are inclusive: 0.15 is thin, 0.35 steady, 0.60 ample and 0.85 or more
        // overflowing; negative ratios read as barren.
        if (ratio < 0.15F) {
            return "server.customUI.cultivation.hud.sense.quality.barren";
        }
        if (ratio < 0.35F) {
            return "server.customUI.cultivation.hud.sense.quality.thin";
        }
        if (ratio < 0.60F) {
            return "server.customUI.cultivation.hud.sense.quality.steady";
        }
        if (ratio < 0.85F) {
            return "server.customUI.cultivation.hud.sense.quality.ample";
        }
        return "server.customUI.cultivation.hud.sense.quality.overflowing";
    }

    /** A 0..1 fill, clamped; zero when the duration is not positive. */
    private static float fractionOf(float progressSeconds, float durationSeconds) {
        // Guards against a zero or negative duration, which would otherwise divide by zero or
        // invert the sign.
        if (durationSeconds <= 0f) {
            return 0f;
        }
        // Example: 3 of 12 seconds gives 0.25; 15 of 12 clamps to 1; a negative progress clamps to
        // 0.
        return Math.max(0f, Math.min(1f, progressSeconds / durationSeconds));
    }
}
