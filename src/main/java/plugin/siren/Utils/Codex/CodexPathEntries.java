/*
 * Registers the cultivation-path pages of the codex: realms, qi, breakthrough, tribulation, heart
 * devils, qi deviation and retreat, all in the "path" category. Each private method builds one
 * CodexEntry with title and summary keys, a sortOrder, and a body callback that fills a page with
 * translated paragraphs, headings and stat rows read from the current config objects. Several
 * bodies then look up the viewing player's CultivationComponent through the page's accessor and
 * ref and, when one exists, add a personal note or stats computed by CultivationManager. Nothing
 * is shown until register() runs, which CultivationCodex.registerBuiltins calls.
 */
package plugin.siren.Utils.Codex;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CodexEntry;
import plugin.siren.API.CodexPage;
import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.Config.BreakthroughConfig;
import plugin.siren.Utils.Config.CultivationConfig;
import plugin.siren.Utils.Config.RetreatConfig;
import plugin.siren.Utils.Config.SpiritVeinConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Text;

/** The cultivation path itself: realms, qi, breakthroughs, tribulation, heart devils, qi deviation, and retreat. */
final class CodexPathEntries {

    /**
     * Shared prefix for every translation key in this file, so a suffix such as "realms.title"
     * resolves to server.customUI.cultivation.codex.realms.title.
     */
    private static final String KEY = "server.customUI.cultivation.codex.";

    private CodexPathEntries() {
    }

    /**
     * Each call registers exactly one entry; the sortOrder values rise 100, 200 … 700 in the same
     * order as these calls.
     */
    static void register() {
        realms();
        qi();
        breakthrough();
        tribulation();
        heartDevil();
        qiDeviation();
        retreat();
    }

    private static void realms() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:realms")
                .category("path")
                .sortOrder(100)
                .title(KEY + "realms.title")
                .summary(KEY + "realms.summary")
                .body(page -> {
                    // Config is read inside the body callback rather than at registration, so the
                    // page shows whatever values the config holds each time the body runs.
                    CultivationConfig config = Cultivation.getCultivationConfig().get();
                    page.paragraph(KEY + "realms.body1")
                            .paragraph(KEY + "realms.body2")
                            .heading(KEY + "realms.ladder");

                    // Each realm is listed with its 1-based position on the ladder.
                    for (CultivationRealm realm : CultivationRealm.values()) {
                        page.stat(Text.of(realm.getTranslationKey()),
                                Text.of(KEY + "realms.realmIndex").param("index", realm.ordinal() + 1));
                    }

                    page.heading(KEY + "realms.stages")
                            .paragraph(KEY + "realms.stagesBody");
                    // The separator is appended only once the builder is non-empty, so stages A,
                    // B, C give "A > B > C" with no leading " > "; with no stages the stat value
                    // is an empty string.
                    StringBuilder stages = new StringBuilder();
                    for (CultivationStage stage : CultivationStage.values()) {
                        if (stages.length() > 0) {
                            stages.append(" > ");
                        }
                        stages.append(stage.getDisplayName());
                    }
                    page.stat(KEY + "realms.stageOrder", stages.toString());

                    // Damage per level goes through formatNumber with a "%" suffix, so the config
                    // value itself is shown as the percent figure, while health per level is
                    // passed in raw.
                    page.heading(KEY + "realms.rewards")
                            .stat(KEY + "realms.healthPerLevel", config.getHealthPerLevel())
                            .stat(KEY + "realms.damagePerLevel",
                                    CodexPage.formatNumber(config.getDamagePercentPerLevel()) + "%")
                            .paragraph(KEY + "realms.rewardsBody");

                    // The personal section is added only when the viewer has a cultivation
                    // component; without one the page ends after the rewards text.
                    CultivationComponent cultivation = CultivationAPI.getCultivationComponent(
                            page.getAccessor(), page.getRef());
                    if (cultivation != null) {
                        CultivationRealm realm = CultivationManager.getEffectiveRealm(
                                page.getAccessor(), page.getRef(), cultivation);
                        // A null effective realm falls back to the Body Refinement label, so the
                        // note always names a realm; the level parameter is the global level, not
                        // a stage within the realm.
                        page.divider().note(Text.of(KEY + "realms.you")
                                .param("realm", Text.of(realm == null
                                        ? CultivationRealm.BODY_REFINEMENT.getTranslationKey()
                                        : realm.getTranslationKey()))
                                .param("level", CultivationManager.getGlobalLevel(
                                        page.getAccessor(), page.getRef(), cultivation)));
                    }
                })
                .build());
    }

    private static void qi() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:qi")
                .category("path")
                .sortOrder(200)
                .title(KEY + "qi.title")
                .summary(KEY + "qi.summary")
                .body(page -> {
                    // Two configs feed this page: spirit-vein values for meditation drain, radius
                    // and movement cancel, and cultivation values for the qi requirement curve.
                    CultivationConfig config = Cultivation.getCultivationConfig().get();
                    SpiritVeinConfig veinConfig = Cultivation.getSpiritVeinConfig().get();
                    page.paragraph(KEY + "qi.body1")
                            .paragraph(KEY + "qi.body2")
                            .heading(KEY + "qi.meditating")
                            .paragraph(KEY + "qi.meditatingBody")
                            .stat(KEY + "qi.drainPerSecond", veinConfig.getSpiritVeinDrainPerSecond())
                            .stat(KEY + "qi.drainRadius", veinConfig.getSpiritVeinDrainRadiusChunks())
                            .stat(KEY + "qi.moveThreshold", veinConfig.getMeditationMovementCancelThreshold())
                            .heading(KEY + "qi.curve")
                            .paragraph(KEY + "qi.curveBody")
                            .stat(KEY + "qi.base", config.getBaseQiRequirement())
                            .stat(KEY + "qi.substageGrowth", config.getSubstageGrowthRate())
                            .stat(KEY + "qi.realmBase", config.getRealmBaseMultiplier())
                            .stat(KEY + "qi.realmBreakthrough", config.getRealmBreakthroughMultiplier())
                            .heading(KEY + "qi.other")
                            .paragraph(KEY + "qi.otherBody");

                    CultivationComponent cultivation = CultivationAPI.getCultivationComponent(
                            page.getAccessor(), page.getRef());
                    if (cultivation != null) {
                        page.divider();
                        // At max level there is no next requirement to show, so a fixed note
                        // replaces the qi/required pair.
                        if (CultivationManager.isMaxLevel(page.getAccessor(), page.getRef(), cultivation)) {
                            page.note(KEY + "qi.youMax");
                        } else {
                            // Both values are cast to int, which truncates fractions: 37.9 qi
                            // against 100.4 required shows as 37 and 100.
                            page.note(Text.of(KEY + "qi.you")
                                    .param("qi", (int) CultivationManager.getQi(page.getAccessor(), page.getRef(), cultivation))
                                    .param("required", (int) CultivationManager.getQiRequiredForNext(
                                            page.getAccessor(), page.getRef(), cultivation)));
                        }
                    }
                })
                .build());
    }

    private static void breakthrough() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:breakthrough")
                .category("path")
                .sortOrder(300)
                .title(KEY + "breakthrough.title")
                .summary(KEY + "breakthrough.summary")
                .body(page -> {
                    BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
                    // The advancement and realm-break sections reuse the same three stat labels
                    // (minChunkQi, baseSeconds, realmMultiplier); only the heading above them and
                    // the config getters behind them differ.
                    page.paragraph(KEY + "breakthrough.body1")
                            .paragraph(KEY + "breakthrough.body2")
                            .heading(KEY + "breakthrough.advancement")
                            .paragraph(KEY + "breakthrough.advancementBody")
                            .stat(KEY + "breakthrough.minChunkQi", config.getAdvancementMinChunkQi())
                            .stat(KEY + "breakthrough.baseSeconds", config.getAdvancementBaseSeconds())
                            .stat(KEY + "breakthrough.realmMultiplier", config.getAdvancementDurationRealmMultiplier())
                            .heading(KEY + "breakthrough.realmBreak")
                            .paragraph(KEY + "breakthrough.realmBreakBody")
                            .stat(KEY + "breakthrough.minChunkQi", config.getBreakthroughMinChunkQi())
                            .stat(KEY + "breakthrough.baseSeconds", config.getBreakthroughBaseSeconds())
                            .stat(KEY + "breakthrough.realmMultiplier", config.getBreakthroughDurationRealmMultiplier())
                            .heading(KEY + "breakthrough.failing")
                            .paragraph(KEY + "breakthrough.failingBody")
                            .note(KEY + "breakthrough.failingNote");

                    CultivationComponent cultivation = CultivationAPI.getCultivationComponent(
                            page.getAccessor(), page.getRef());
                    // Returning here keeps the general text already added and skips the divider
                    // when the viewer has no cultivation component.
                    if (cultivation == null) {
                        return;
                    }
                    page.divider();
                    // Checks run in priority order: max level, then realm breakthrough, then stage
                    // advancement, so a player who is ready for both sees only the realm-break
                    // note with the breakthrough minimum chunk qi.
                    if (CultivationManager.isMaxLevel(page.getAccessor(), page.getRef(), cultivation)) {
                        page.note(KEY + "breakthrough.youMax");
                    } else if (CultivationManager.isReadyForBreakthrough(page.getAccessor(), page.getRef(), cultivation)) {
                        page.note(Text.of(KEY + "breakthrough.youReadyRealm")
                                .param("minQi", (int) config.getBreakthroughMinChunkQi()));
                    } else if (CultivationManager.isReadyForAdvancement(page.getAccessor(), page.getRef(), cultivation)) {
                        page.note(Text.of(KEY + "breakthrough.youReadyStage")
                                .param("minQi", (int) config.getAdvancementMinChunkQi()));
                    } else {
                        // Remaining qi is required minus current, clamped at zero and truncated:
                        // 100 required and 37.5 held gives 62, while 100 required and 130 held
                        // gives 0 instead of a negative number.
                        page.note(Text.of(KEY + "breakthrough.youNotReady")
                                .param("remaining", (int) Math.max(0f,
                                        CultivationManager.getQiRequiredForNext(
                                                page.getAccessor(), page.getRef(), cultivation)
                                                - CultivationManager.getQi(page.getAccessor(), page.getRef(), cultivation))));
                    }
                })
                .build());
    }

    private static void tribulation() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:tribulation")
                .category("path")
                .sortOrder(400)
                .title(KEY + "tribulation.title")
                .summary(KEY + "tribulation.summary")
                .body(page -> {
                    BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
                    // Percent-of-max-health values are formatted with formatNumber plus "%", so
                    // the config number is displayed unchanged as a percent.
                    page.paragraph(KEY + "tribulation.body1")
                            .paragraph(KEY + "tribulation.body2")
                            .heading(KEY + "tribulation.numbers")
                            .stat(KEY + "tribulation.interval", config.getTribulationStrikeIntervalSeconds())
                            .stat(KEY + "tribulation.damage",
                                    CodexPage.formatNumber(config.getTribulationDamagePercentOfMaxHealth()) + "%")
                            .stat(KEY + "tribulation.realmMultiplier", config.getTribulationDamageRealmMultiplier())
                            .stat(KEY + "tribulation.advancementDamage",
                                    CodexPage.formatNumber(config.getAdvancementTribulationDamagePercentOfMaxHealth()) + "%");

                    // Estimate rows sit under the numbers heading only when the viewer has a
                    // cultivation component; the estimate combines the viewer's state with the
                    // same BreakthroughConfig whose values are listed above.
                    CultivationComponent cultivation = CultivationAPI.getCultivationComponent(
                            page.getAccessor(), page.getRef());
                    if (cultivation != null) {
                        CultivationManager.TribulationEstimate estimate = CultivationManager.estimateTribulationOutcome(
                                page.getAccessor(), page.getRef(), cultivation, config);
                        page.stat(KEY + "tribulation.estimatedStrikes", estimate.expectedStrikes())
                                .stat(KEY + "tribulation.estimatedTotal",
                                        CodexPage.formatNumber(estimate.totalPercent()) + "%");
                    }

                    // The surviving section is added whether or not the estimate rows were.
                    page.heading(KEY + "tribulation.surviving")
                            .paragraph(KEY + "tribulation.survivingBody")
                            .note(KEY + "tribulation.karmaNote");
                })
                .build());
    }

    private static void heartDevil() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:heartDevil")
                .category("path")
                .sortOrder(500)
                .title(KEY + "heartDevil.title")
                .summary(KEY + "heartDevil.summary")
                .body(page -> {
                    BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
                    // The heart-devil page is built only from config values and has no per-player
                    // section.
                    page.paragraph(KEY + "heartDevil.body1")
                            .paragraph(KEY + "heartDevil.body2")
                            .heading(KEY + "heartDevil.composure")
                            .paragraph(KEY + "heartDevil.composureBody")
                            .stat(KEY + "heartDevil.leanThreshold",
                                    CodexPage.formatNumber(config.getHeartDevilLeanThreshold()) + "%")
                            .stat(KEY + "heartDevil.maxComposure", config.getHeartDevilMaxComposure())
                            .stat(KEY + "heartDevil.drainPerPulse", config.getHeartDevilComposureDrainPerPulse())
                            .stat(KEY + "heartDevil.debuffDuration", config.getHeartDevilDebuffDurationSeconds())
                            .heading(KEY + "heartDevil.breaking")
                            .paragraph(KEY + "heartDevil.breakingBody")
                            .stat(KEY + "heartDevil.deviationLoss",
                                    CodexPage.formatNumber(config.getHeartDevilDeviationQiLossPercent()) + "%")
                            .note(KEY + "heartDevil.wardNote");
                })
                .build());
    }

    private static void qiDeviation() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:qiDeviation")
                .category("path")
                .sortOrder(600)
                .title(KEY + "qiDeviation.title")
                .summary(KEY + "qiDeviation.summary")
                .body(page -> {
                    // The loss stat reads the heart-devil deviation qi-loss percent, the same
                    // getter the heart-devil page uses, so both entries show the same figure.
                    BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
                    page.paragraph(KEY + "qiDeviation.body1")
                            .heading(KEY + "qiDeviation.causes")
                            .paragraph(KEY + "qiDeviation.causesBody")
                            .stat(KEY + "qiDeviation.loss",
                                    CodexPage.formatNumber(config.getHeartDevilDeviationQiLossPercent()) + "%")
                            .heading(KEY + "qiDeviation.avoiding")
                            .paragraph(KEY + "qiDeviation.avoidingBody");
                })
                .build());
    }

    private static void retreat() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:retreat")
                .category("path")
                .sortOrder(700)
                .title(KEY + "retreat.title")
                .summary(KEY + "retreat.summary")
                .body(page -> {
                    RetreatConfig config = Cultivation.getRetreatConfig().get();
                    // When retreat is disabled the page holds only this single note, and none of
                    // the retreat numbers are shown.
                    if (!config.isRetreatEnabled()) {
                        page.note(KEY + "retreat.disabled");
                        return;
                    }
                    // Only the chance values (enlightenment, trial check fraction, trial chance)
                    // go through formatPercent; durations, payouts and insight gain are passed
                    // raw.
                    page.paragraph(KEY + "retreat.body1")
                            .paragraph(KEY + "retreat.body2")
                            .heading(KEY + "retreat.sitting")
                            .stat(KEY + "retreat.duration", config.getRetreatDurationMinutes())
                            .paragraph(KEY + "retreat.sittingBody")
                            .heading(KEY + "retreat.payout")
                            .stat(KEY + "retreat.qiBase", config.getRetreatQiPayoutBase())
                            .stat(KEY + "retreat.qiRealmMultiplier", config.getRetreatQiPayoutRealmMultiplier())
                            .stat(KEY + "retreat.insightGain", config.getRetreatHeavenlyDaoInsightGain())
                            .stat(KEY + "retreat.enlightenmentChance",
                                    CodexPage.formatPercent(config.getRetreatGuaranteedEnlightenmentChance()))
                            .paragraph(KEY + "retreat.payoutBody");

                    // Trial rows depend on their own flag, so retreat can be enabled with the
                    // trial section left out.
                    if (config.isRetreatTrialEnabled()) {
                        page.heading(KEY + "retreat.trial")
                                .paragraph(KEY + "retreat.trialBody")
                                .stat(KEY + "retreat.trialCheckFraction",
                                        CodexPage.formatPercent(config.getRetreatTrialCheckFraction()))
                                .stat(KEY + "retreat.trialChance",
                                        CodexPage.formatPercent(config.getRetreatTrialChance()));
                    }

                    // The cooldown stat comes after the forfeit note, closing the page.
                    page.heading(KEY + "retreat.interruption")
                            .paragraph(KEY + "retreat.interruptionBody")
                            .note(KEY + "retreat.forfeitNote")
                            .stat(KEY + "retreat.cooldown", config.getRetreatCooldownSecondsAfterSuccess());
                })
                .build());
    }

    /**
     * Looks a configured realm name up with CultivationRealm.fromName; the result is nullable, so
     * callers must handle a name that matches no realm.
     */
    @Nullable
    static CultivationRealm realmFromConfig(@Nonnull String configured) {
        return CultivationRealm.fromName(configured);
    }
}
