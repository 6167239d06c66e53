/*
 * Registers five crafting codex entries in the craft category, with sort orders 100 to 500 in
 * steps of 100. register calls one private method per entry, and each method hands a single
 * builder chain to CultivationAPI.registerCodexEntry. Every body callback fetches its own config
 * when it runs, then appends paragraphs, headings, stats, recipes and notes in page order.
 * Refinement, manuals and talismans check an enabled flag first and show only a note when it is
 * off. Alchemy and treasures always render in full.
 */
package plugin.siren.Utils.Codex;

import plugin.siren.API.CodexEntry;
import plugin.siren.API.CodexPage;
import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.AlchemyConfig;
import plugin.siren.Utils.Config.ManualConfig;
import plugin.siren.Utils.Config.RefinementConfig;
import plugin.siren.Utils.Config.SpiritCoreConfig;
import plugin.siren.Utils.Config.TalismanConfig;
import plugin.siren.Utils.Text;

/**
 * Crafting-facing codex entries: alchemy, refinement, manuals, treasures and talismans.
 */
final class CodexCraftEntries {

    /**
     * Every key is this prefix plus "<entry>.<part>", so each entry's text shares the prefix and
     * differs only by the entry name.
     */
    private static final String KEY = "server.customUI.cultivation.codex.";

    /**
     * Holds only static registration, so the constructor is private.
     */
    private CodexCraftEntries() {
    }

    /**
     * Each of the five calls registers its own independent entry. Their call order does not set
     * their position; the sortOrder values 100 to 500 each builder passes do.
     */
    static void register() {
        alchemy();
        refinement();
        manuals();
        treasures();
        talismans();
    }

    /**
     * No enabled flag is checked here, so the alchemy page always lists its four pills.
     */
    private static void alchemy() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:alchemy")
                .category("craft").sortOrder(100)
                .title(KEY + "alchemy.title")
                .summary(KEY + "alchemy.summary")
                .body(page -> {
                    // The alchemy config is read on every invocation of the callback, not when the
                    // entry is registered.
                    AlchemyConfig config = Cultivation.getAlchemyConfig().get();
                    // Each pill block follows the same shape: a heading, a paragraph, two config
                    // stats, then the pill's recipe by item id.
                    page.paragraph(KEY + "alchemy.body1")
                            .paragraph(KEY + "alchemy.body2")
                            .heading(KEY + "alchemy.qiGathering")
                            .paragraph(KEY + "alchemy.qiGatheringBody")
                            .stat(KEY + "alchemy.qiMultiplier", config.getQiPillGainMultiplier())
                            .stat(KEY + "alchemy.qiDuration", config.getQiPillDurationSeconds())
                            .recipe("Cultivation_QiGatheringPill")
                            .heading(KEY + "alchemy.clarity")
                            .paragraph(KEY + "alchemy.clarityBody")
                            .stat(KEY + "alchemy.claritySpeed", config.getClarityPillRitualSpeedMultiplier())
                            .stat(KEY + "alchemy.clarityDuration", config.getClarityPillDurationSeconds())
                            .recipe("Cultivation_ClarityPill")
                            .heading(KEY + "alchemy.ward")
                            .paragraph(KEY + "alchemy.wardBody")
                            .stat(KEY + "alchemy.wardCharges", config.getWardPillShieldCharges())
                            .stat(KEY + "alchemy.wardMax", config.getWardPillMaxStoredCharges())
                            .recipe("Cultivation_TribulationWardPill")
                            .heading(KEY + "alchemy.clearMind")
                            .paragraph(KEY + "alchemy.clearMindBody")
                            .stat(KEY + "alchemy.clearMindCharges", config.getClearMindPillCharges())
                            .stat(KEY + "alchemy.clearMindMax", config.getClearMindPillMaxStoredCharges())
                            .recipe("Cultivation_ClearMindPill");
                })
                .build());
    }

    /**
     * The page moves through three sections, how to refine, the risk and the reward, and skips all
     * of them when refinement is off.
     */
    private static void refinement() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:refinement")
                .category("craft").sortOrder(200)
                .title(KEY + "refinement.title")
                .summary(KEY + "refinement.summary")
                .body(page -> {
                    // The config is read each time the body is built, so the disabled check and
                    // every stat use the same snapshot.
                    RefinementConfig config = Cultivation.getRefinementConfig().get();
                    // The early return leaves only the disabled note on the page.
                    if (!config.isRefinementEnabled()) {
                        page.note(KEY + "refinement.disabled");
                        return;
                    }
                    // The configured realm name is converted to a realm. When fromName gives null,
                    // the unlock stat shows the anyRealm text instead of a realm translation key.
                    CultivationRealm unlock = CultivationRealm.fromName(config.getRefinementUnlockRealm());
                    // The chance, damage and bonus values get a literal "%" after formatNumber,
                    // while other entries pass chances to formatPercent. Check the unit a getter
                    // returns before switching its formatter. The destroy and demote noteIf calls
                    // use opposite conditions, so a given config shows one of the two notes.
                    page.paragraph(KEY + "refinement.body1")
                            .paragraph(KEY + "refinement.body2")
                            .heading(KEY + "refinement.doing")
                            .stat(KEY + "refinement.unlockRealm",
                                    unlock != null
                                            ? Text.of(unlock.getTranslationKey())
                                            : Text.of(KEY + "refinement.anyRealm"))
                            .stat(KEY + "refinement.maxTier", config.getRefinementMaxTier())
                            .stat(KEY + "refinement.minChunkQi", config.getRefinementMinChunkQi())
                            .stat(KEY + "refinement.baseDuration", config.getRefinementBaseDurationSeconds())
                            .stat(KEY + "refinement.baseQiCost", config.getRefinementBaseQiCost())
                            .paragraph(KEY + "refinement.doingBody")
                            .heading(KEY + "refinement.risk")
                            .stat(KEY + "refinement.baseChance",
                                    CodexPage.formatNumber(config.getRefinementBaseSuccessChance()) + "%")
                            .stat(KEY + "refinement.chanceLoss",
                                    CodexPage.formatNumber(config.getRefinementSuccessChanceLossPerTier()) + "%")
                            .stat(KEY + "refinement.minChance",
                                    CodexPage.formatNumber(config.getRefinementMinSuccessChance()) + "%")
                            .stat(KEY + "refinement.tribulationDamage",
                                    CodexPage.formatNumber(config.getRefinementTribulationDamagePercentOfMaxHealth()) + "%")
                            .paragraph(KEY + "refinement.riskBody")
                            .noteIf(config.isRefinementDestroyOnFail(), KEY + "refinement.destroyNote")
                            .noteIf(!config.isRefinementDestroyOnFail(), KEY + "refinement.demoteNote")
                            .heading(KEY + "refinement.reward")
                            .stat(KEY + "refinement.damagePerTier",
                                    CodexPage.formatNumber(config.getRefinementDamageBonusPercentPerTier()) + "%")
                            .stat(KEY + "refinement.resonance",
                                    CodexPage.formatNumber(config.getRefinementResonanceBonusPercent()) + "%")
                            .paragraph(KEY + "refinement.rewardBody");
                })
                .build());
    }

    /**
     * Drop chances and use behaviour come from the manual config, and the page shows only a note
     * when manuals are off.
     */
    private static void manuals() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:manuals")
                .category("craft").sortOrder(300)
                .title(KEY + "manuals.title")
                .summary(KEY + "manuals.summary")
                .body(page -> {
                    // The config is read each time the body is built, so the disabled check and
                    // the drop stats come from the same read.
                    ManualConfig config = Cultivation.getManualConfig().get();
                    // The early return stops before any drop stat is added.
                    if (!config.isManualsEnabled()) {
                        page.note(KEY + "manuals.disabled");
                        return;
                    }
                    // The three drop chances go through formatPercent. The consumed and kept notes
                    // depend on opposite values of one flag, so the page carries one of them.
                    page.paragraph(KEY + "manuals.body1")
                            .paragraph(KEY + "manuals.body2")
                            .heading(KEY + "manuals.finding")
                            .stat(KEY + "manuals.tribulationDrop",
                                    CodexPage.formatPercent(config.getManualTribulationDropChance()))
                            .stat(KEY + "manuals.cultivatorDrop",
                                    CodexPage.formatPercent(config.getManualDemonicCultivatorDropChance()))
                            .stat(KEY + "manuals.playerKillDrop",
                                    CodexPage.formatPercent(config.getManualPlayerKillDropChance()))
                            .paragraph(KEY + "manuals.findingBody")
                            .noteIf(config.isManualConsumedOnUse(), KEY + "manuals.consumedNote")
                            .noteIf(!config.isManualConsumedOnUse(), KEY + "manuals.keptNote");
                })
                .build());
    }

    /**
     * The page always renders, covering spirit cores from the core config, then talisman, flag and
     * stone text with recipes.
     */
    private static void treasures() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:treasures")
                .category("craft").sortOrder(400)
                .title(KEY + "treasures.title")
                .summary(KEY + "treasures.summary")
                .body(page -> {
                    // One config read supplies every core value, drop chance and the meditation
                    // multiplier shown below.
                    SpiritCoreConfig config = Cultivation.getSpiritCoreConfig().get();
                    // The three core stats share one layout through coreLine, in spirit, profound
                    // and divine order, each pairing a qi value with its drop chance.
                    page.paragraph(KEY + "treasures.body1")
                            .heading(KEY + "treasures.cores")
                            .paragraph(KEY + "treasures.coresBody")
                            .stat(KEY + "treasures.spiritCore", coreLine(config.getSpiritCoreQiValue(),
                                    config.getSpiritCoreDropChance()))
                            .stat(KEY + "treasures.profoundCore", coreLine(config.getProfoundCoreQiValue(),
                                    config.getProfoundCoreDropChance()))
                            .stat(KEY + "treasures.divineCore", coreLine(config.getDivineCoreQiValue(),
                                    config.getDivineCoreDropChance()))
                            .stat(KEY + "treasures.meditationBonus", config.getMeditationCoreBonusMultiplier())
                            .note(KEY + "treasures.coresNote")
                            .heading(KEY + "treasures.talismans")
                            .paragraph(KEY + "treasures.talismansBody")
                            .recipe("Cultivation_QiGatheringTalisman")
                            .recipe("Cultivation_BeastTamingTalisman")
                            .heading(KEY + "treasures.flags")
                            .paragraph(KEY + "treasures.flagsBody")
                            .recipe("Cultivation_SpiritGatheringFlag")
                            .recipe("Cultivation_MountainGuardingFlag")
                            .recipe("Cultivation_ImmortalBindingFlag")
                            .heading(KEY + "treasures.stones")
                            .paragraph(KEY + "treasures.stonesBody");
                })
                .build());
    }

    /**
     * Builds a core stat as the formatted qi value, the literal " Qi / ", then the drop chance
     * through formatPercent. For example, a value of 50 gives "50 Qi / " followed by the percent
     * text.
     */
    private static String coreLine(float qiValue, float dropChance) {
        return CodexPage.formatNumber(qiValue) + " Qi / " + CodexPage.formatPercent(dropChance);
    }

    /** Always registered; the page shows only a note when talismans are disabled. */
    private static void talismans() {
        // The entry's id, category and sort order are fixed, so only the body depends on config.
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:talismans")
                .category("craft").sortOrder(500)
                .title(KEY + "talismans.title")
                .summary(KEY + "talismans.summary")
                .body(page -> {
                    // The config is read each time the body is built, so toggling talismans
                    // changes the next rendering of this page.
                    TalismanConfig config = Cultivation.getTalismanConfig().get();
                    // The early return means no desk or talisman stats appear while talismans are
                    // disabled.
                    if (!config.isTalismanEnabled()) {
                        page.note(KEY + "talismans.disabled");
                        return;
                    }
                    // The desk stats, materials per inscription, duration and interaction radius,
                    // come before the grade text and the two talisman kinds. Each kind shows its
                    // base duration, and the concealing caveat note closes the page.
                    page.paragraph(KEY + "talismans.body1")
                            .paragraph(KEY + "talismans.body2")
                            .heading(KEY + "talismans.desk")
                            .stat(KEY + "talismans.materialsRequired",
                                    config.getMaterialsRequiredPerInscribe())
                            .stat(KEY + "talismans.inscribeDuration",
                                    config.getInscribeDurationSeconds())
                            .stat(KEY + "talismans.deskRadius",
                                    config.getDeskInteractionRadiusBlocks())
                            .paragraph(KEY + "talismans.deskBody")
                            .heading(KEY + "talismans.grade")
                            .paragraph(KEY + "talismans.gradeBody")
                            .heading(KEY + "talismans.breathConcealing")
                            .paragraph(KEY + "talismans.breathConcealingBody")
                            .stat(KEY + "talismans.breathConcealingDuration",
                                    config.getBreathConcealingBaseDurationSeconds())
                            .heading(KEY + "talismans.concealing")
                            .paragraph(KEY + "talismans.concealingBody")
                            .stat(KEY + "talismans.concealingDuration",
                                    config.getConcealingBaseDurationSeconds())
                            .note(KEY + "talismans.concealingCaveat");
                })
                .build());
    }
}
