/*
 * Builds the world-category Cultivation Codex entries and registers each one through
 * CultivationAPI.registerCodexEntry. register() calls thirteen private builders in turn. Each
 * builder sets a fixed id, the "world" category, a sort order, and title and summary keys under
 * the shared KEY prefix, then supplies a body callback that fills a CodexPage. Every callback
 * fetches its config from Cultivation when it runs. All but the spirit vein callback first check
 * an enable flag and show only a disabled note when it is off. The spirit sense page also reads
 * the viewing player's cultivation component to add a line about that player.
 */
package plugin.siren.Utils.Codex;

import com.hypixel.hytale.server.core.Message;

import plugin.siren.API.CodexEntry;
import plugin.siren.API.CodexPage;
import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.Config.DaoConfig;
import plugin.siren.Utils.Config.DuelConfig;
import plugin.siren.Utils.Config.DwellingConfig;
import plugin.siren.Utils.Config.FormationConfig;
import plugin.siren.Utils.Config.MarketConfig;
import plugin.siren.Utils.Config.OathConfig;
import plugin.siren.Utils.Config.ReclusiveConfig;
import plugin.siren.Utils.Config.SectConfig;
import plugin.siren.Utils.Config.SpiritVeinConfig;
import plugin.siren.Utils.Config.TideConfig;
import plugin.siren.Utils.Config.WarConfig;
import plugin.siren.Utils.Config.WorldBossConfig;
import plugin.siren.Utils.Fields.HerbVariety;
import plugin.siren.Utils.SpiritSenseRange;
import plugin.siren.Utils.SpiritSenseStage;
import plugin.siren.Utils.Text;

/**
 * Cultivation Codex pages for the world-systems group:
 *
 * <ul>
 *   <li>{@code cultivation:spiritVeins} -- veins, drain/regen, chunk alignment</li>
 *   <li>{@code cultivation:spiritSense} -- realm/stage-gated perception</li>
 *   <li>{@code cultivation:formations} -- ward, trap, gather</li>
 *   <li>{@code cultivation:dwelling} -- dwellings spring, upkeep, seclusion</li>
 *   <li>{@code cultivation:sects} -- sect halls, membership, territory inscription</li>
 *   <li>{@code cultivation:wars} -- sect wars: siege, hold, cooldown</li>
 *   <li>{@code cultivation:duels} -- duels: rules, wagers, expiry</li>
 *   <li>{@code cultivation:oath} -- oaths: kinds, swearing, breach, flaw</li>
 *   <li>{@code cultivation:market} -- the auction and the traveling merchant</li>
 *   <li>{@code cultivation:beastTide} -- the beast tide: warnings, waves, abodes</li>
 *   <li>{@code cultivation:calamityBeast} -- the world boss: omen, prowl, fall</li>
 *   <li>{@code cultivation:spiritFields} -- herb fields and their varieties</li>
 *   <li>{@code cultivation:reclusive} -- reclusive mode: tribulation, veins, enlightenment</li>
 * </ul>
 */
final class CodexWorldEntries {

    /** Custom-UI key prefix; each entry appends its own sub-key. */
    private static final String KEY = "server.customUI.cultivation.codex.";

    /**
     * The class holds only static registration code, so the private constructor keeps it from
     * being instantiated.
     */
    private CodexWorldEntries() {
    }

    /**
     * Registers every world entry by calling each builder exactly once. The sortOrder values they
     * set rise in the same order as these calls, from 100 for spirit veins to 1200 for reclusive
     * mode, with the calamity beast at 1050 so it falls between the beast tide (1000) and spirit
     * fields (1100).
     */
    static void register() {
        spiritVeins();
        spiritSense();
        formations();
        dwelling();
        sects();
        wars();
        duels();
        oath();
        market();
        beastTide();
        calamityBeast();
        spiritFields();
        reclusive();
    }

    /**
     * Builds the spirit vein entry. It is the only page in this group with no enable check, so it
     * always lists the three vein tiers, the flow rates and the chunk alignment chance.
     */
    private static void spiritVeins() {
        // Every builder below follows the same chain: entry id, category, sort order, title and
        // summary keys, then a body callback, then build(), with the result passed to
        // registerCodexEntry.
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:spiritVeins")
                .category("world")
                .sortOrder(100)
                .title(KEY + "spiritVeins.title")
                .summary(KEY + "spiritVeins.summary")
                .body(page -> {
                    // The config is fetched inside the callback rather than once at registration,
                    // so the figures come from whatever config Cultivation holds when the body
                    // runs.
                    SpiritVeinConfig veins = Cultivation.getSpiritVeinConfig().get();
                    // The normal, rich and dragon tiers each show a Qi pool range through range().
                    // Rich and dragon also show a spawn chance through formatPercent and their
                    // regen multiplier as the raw value. The final alignment stat reads the evil
                    // Qi chance from DaoConfig rather than SpiritVeinConfig, so this page depends
                    // on two configs.
                    page
                            .paragraph(KEY + "spiritVeins.body1")
                            .paragraph(KEY + "spiritVeins.body2")

                            .heading(KEY + "spiritVeins.tiers")
                            .stat(KEY + "spiritVeins.normalPool",
                                    range(veins.getSpiritVeinMinQi(), veins.getSpiritVeinMaxQi()))
                            .stat(KEY + "spiritVeins.richPool",
                                    range(veins.getSpiritVeinRichMinQi(), veins.getSpiritVeinRichMaxQi()))
                            .stat(KEY + "spiritVeins.richChance",
                                    CodexPage.formatPercent(veins.getSpiritVeinRichChance()))
                            .stat(KEY + "spiritVeins.richRegen", veins.getSpiritVeinRichRegenMultiplier())
                            .stat(KEY + "spiritVeins.dragonPool",
                                    range(veins.getSpiritVeinDragonMinQi(), veins.getSpiritVeinDragonMaxQi()))
                            .stat(KEY + "spiritVeins.dragonChance",
                                    CodexPage.formatPercent(veins.getSpiritVeinDragonChance()))
                            .stat(KEY + "spiritVeins.dragonRegen", veins.getSpiritVeinDragonRegenMultiplier())

                            .heading(KEY + "spiritVeins.flow")
                            .paragraph(KEY + "spiritVeins.flowBody")
                            .stat(KEY + "spiritVeins.regenPerSecond", veins.getSpiritVeinRegenPerSecond())
                            .stat(KEY + "spiritVeins.drainPerSecond", veins.getSpiritVeinDrainPerSecond())
                            .note(KEY + "spiritVeins.drainNote")

                            .heading(KEY + "spiritVeins.alignment")
                            .paragraph(KEY + "spiritVeins.alignmentBody")
                            .stat(KEY + "spiritVeins.evilChance",
                                    CodexPage.formatPercent(Cultivation.getDaoConfig().get()
                                            .getChunkEvilQiChance()));
                })
                .build());
    }

    /**
     * Builds the spirit sense entry. The page holds general text about the perception stages and
     * reach, followed by a personal line for the viewing player when a cultivation component
     * exists for them.
     */
    private static void spiritSense() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:spiritSense")
                .category("world")
                .sortOrder(200)
                .title(KEY + "spiritSense.title")
                .summary(KEY + "spiritSense.summary")
                .body(page -> {
                    // When spirit sense is off, the page holds only the disabled note, and none of
                    // the rank or reach values below are read.
                    SpiritVeinConfig veins = Cultivation.getSpiritVeinConfig().get();
                    if (!veins.isSpiritSenseEnabled()) {
                        page.note(KEY + "spiritSense.disabled");
                        return;
                    }

                    // The four config values are turned into realm and stage enums so their
                    // translation keys can be shown. The qualitative pair is the unlock rank, and
                    // the precise pair is the rank for precise readings. The qualitative pair is
                    // reused later in the note shown to a locked viewer.
                    CultivationRealm qualMin = CultivationRealm.get(veins.getSpiritSenseQualitativeMinRealm());
                    CultivationStage qualMinStage = CultivationStage.get(veins.getSpiritSenseQualitativeMinStage());
                    CultivationRealm preciseMin = CultivationRealm.get(veins.getSpiritSensePreciseMinRealm());
                    CultivationStage preciseMinStage = CultivationStage.get(veins.getSpiritSensePreciseMinStage());

                    // Converts a radius in chunks into the width of the square it covers: the
                    // centre chunk plus that radius on each side. A radius of 2 gives 2 * 2 + 1 =
                    // 5 and shows as 5x5, and a radius of 0 shows as 1x1.
                    int baseTiles = veins.getSpiritSenseBaseRadiusChunks() * 2 + 1;
                    int maxTiles = veins.getSpiritSenseMaxRadiusChunks() * 2 + 1;

                    // Both rank stats fill the same rankValue template with realm and stage
                    // parameters. Growth per realm is shown as the raw config value, while base
                    // and max reach use the square widths computed above.
                    page
                            .paragraph(KEY + "spiritSense.body1")
                            .paragraph(KEY + "spiritSense.body2")

                            .heading(KEY + "spiritSense.stages")
                            .stat(KEY + "spiritSense.unlockRank",
                                    Text.of(KEY + "spiritSense.rankValue")
                                            .param("realm", Text.of(qualMin.getTranslationKey()))
                                            .param("stage", Text.of(qualMinStage.getTranslationKey())))
                            .stat(KEY + "spiritSense.preciseRank",
                                    Text.of(KEY + "spiritSense.rankValue")
                                            .param("realm", Text.of(preciseMin.getTranslationKey()))
                                            .param("stage", Text.of(preciseMinStage.getTranslationKey())))
                            .paragraph(KEY + "spiritSense.stagesBody")

                            .heading(KEY + "spiritSense.verdict")
                            .paragraph(KEY + "spiritSense.verdictBody")

                            .heading(KEY + "spiritSense.reach")
                            .stat(KEY + "spiritSense.baseSpan", baseTiles + "x" + baseTiles)
                            .stat(KEY + "spiritSense.perRealm", veins.getSpiritSenseRadiusPerRealm())
                            .stat(KEY + "spiritSense.maxSpan", maxTiles + "x" + maxTiles)
                            .paragraph(KEY + "spiritSense.reachBody")

                            .heading(KEY + "spiritSense.aura")
                            .paragraph(KEY + "spiritSense.auraBody")
                            .note(KEY + "spiritSense.toggleNote");

                    // The page's accessor and ref identify the viewer. Everything appended before
                    // this point appears the same for every viewer.
                    CultivationComponent self = CultivationAPI.getCultivationComponent(
                            page.getAccessor(), page.getRef());
                    // With no cultivation component, the page ends after the general sections,
                    // with no divider and no personal line.
                    if (self == null) return;

                    // The viewer's sense stage is computed from the same config object, so the
                    // personal line agrees with the thresholds listed above.
                    SpiritSenseStage stage = SpiritSenseRange.stageOf(
                            page.getAccessor(), page.getRef(), self, veins);
                    // The divider separates the shared text from the viewer-specific note that
                    // follows in both branches.
                    page.divider();
                    // A locked viewer is told the unlock rank, built from the same qualitative
                    // realm and stage shown in the stages section.
                    if (!stage.isUnlocked()) {
                        page.note(Text.of(KEY + "spiritSense.youLocked")
                                .param("realm", Text.of(qualMin.getTranslationKey()))
                                .param("stage", Text.of(qualMinStage.getTranslationKey())));
                    } else {
                        // Uses the viewer's own radius rather than the base or max radius, through
                        // the same 2r + 1 rule, so a radius of 3 chunks shows as 7x7.
                        int span = SpiritSenseRange.radiusChunks(
                                page.getAccessor(), page.getRef(), self, veins) * 2 + 1;
                        // The precise and vague stages use different translation keys but fill the
                        // same span parameter.
                        page.note(Text.of(stage.isPrecise()
                                ? KEY + "spiritSense.youPrecise"
                                : KEY + "spiritSense.youVague")
                                .param("span", span + "x" + span));
                    }
                })
                .build());
    }

    /**
     * Builds the formations entry. It has gathering, warding and trapping sections, each with its
     * own radius stat under the shared formations.radius label, followed by the per-controller cap
     * after a divider.
     */
    private static void formations() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:formations")
                .category("world")
                .sortOrder(300)
                .title(KEY + "formations.title")
                .summary(KEY + "formations.summary")
                .body(page -> {
                    // When formations are disabled, only the note is shown and the return skips
                    // every section and stat.
                    FormationConfig formations = Cultivation.getFormationConfig().get();
                    if (!formations.isFormationsEnabled()) {
                        page.note(KEY + "formations.disabled");
                        return;
                    }
                    // Trap damage is a percent of max health, formatted with formatNumber and a
                    // literal "%" appended rather than through formatPercent. The lethal and
                    // non-lethal notes use opposite conditions, so exactly one of them appears.
                    // The gathering note appears only when gathering benefits everyone.
                    page
                            .paragraph(KEY + "formations.body1")

                            .heading(KEY + "formations.gathering")
                            .paragraph(KEY + "formations.gatheringBody")
                            .stat(KEY + "formations.radius", formations.getQiGatheringRadiusChunks())
                            .stat(KEY + "formations.gatheringMultiplier",
                                    formations.getQiGatheringRegenMultiplier())
                            .noteIf(formations.isQiGatheringBenefitsEveryone(),
                                    KEY + "formations.gatheringOpen")

                            .heading(KEY + "formations.warding")
                            .paragraph(KEY + "formations.wardingBody")
                            .stat(KEY + "formations.radius", formations.getWardingRadiusChunks())
                            .stat(KEY + "formations.wardingMultiplier",
                                    formations.getWardingOutsiderRegenMultiplier())

                            .heading(KEY + "formations.trapping")
                            .paragraph(KEY + "formations.trappingBody")
                            .stat(KEY + "formations.radius", formations.getTrappingRadiusChunks())
                            .stat(KEY + "formations.trapInterval", formations.getTrappingIntervalSeconds())
                            .stat(KEY + "formations.trapDamage",
                                    CodexPage.formatNumber(formations.getTrappingDamagePercentOfMaxHealth()) + "%")
                            .noteIf(formations.isTrappingLethal(), KEY + "formations.trapLethal")
                            .noteIf(!formations.isTrappingLethal(), KEY + "formations.trapNonLethal")

                            .divider()
                            .stat(KEY + "formations.maxPerController",
                                    formations.getMaxFormationsPerController());
                })
                .build());
    }

    /**
     * Builds the dwelling entry. Once dwellings are enabled, the claiming and spring sections
     * always appear, while the upkeep and seclusion sections are added only when their own flags
     * are on.
     */
    private static void dwelling() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:dwelling")
                .category("world")
                .sortOrder(400)
                .title(KEY + "dwelling.title")
                .summary(KEY + "dwelling.summary")
                .body(page -> {
                    // The dwelling flag gates the whole page. The upkeep and seclusion flags
                    // checked further down gate only their own sections.
                    DwellingConfig dwellings = Cultivation.getDwellingConfig().get();
                    if (!dwellings.isDwellingsEnabled()) {
                        page.note(KEY + "dwelling.disabled");
                        return;
                    }
                    // The spring stats list a base rate per hour, multipliers for rich and dragon
                    // veins, and a pool cap given as a base plus an amount per realm, all as raw
                    // config values.
                    page
                            .paragraph(KEY + "dwelling.body1")
                            .note(KEY + "dwelling.uiPageNote")

                            .heading(KEY + "dwelling.claiming")
                            .paragraph(KEY + "dwelling.claimingBody")
                            .stat(KEY + "dwelling.radius", dwellings.getDwellingRadiusChunks())
                            .stat(KEY + "dwelling.ownerRegen",
                                    dwellings.getDwellingOwnerRegenMultiplier())
                            .stat(KEY + "dwelling.outsiderRegen",
                                    dwellings.getDwellingOutsiderRegenMultiplier())

                            .heading(KEY + "dwelling.spring")
                            .paragraph(KEY + "dwelling.springBody")
                            .stat(KEY + "dwelling.springPerHour", dwellings.getSpringQiPerHour())
                            .stat(KEY + "dwelling.springRich",
                                    dwellings.getSpringRichVeinMultiplier())
                            .stat(KEY + "dwelling.springDragon",
                                    dwellings.getSpringDragonVeinMultiplier())
                            .stat(KEY + "dwelling.springCap", dwellings.getSpringPoolBaseCap())
                            .stat(KEY + "dwelling.springCapPerRealm", dwellings.getSpringPoolCapPerRealm())
                            .note(KEY + "dwelling.springNote");

                    // Upkeep is appended after the spring note and before seclusion, so when both
                    // optional sections are on, upkeep comes first.
                    if (dwellings.isUpkeepEnabled()) {
                        page
                                .heading(KEY + "dwelling.upkeep")
                                .paragraph(KEY + "dwelling.upkeepBody")
                                .stat(KEY + "dwelling.upkeepFree", dwellings.getUpkeepInitialFreeHours())
                                .stat(KEY + "dwelling.upkeepBanked", dwellings.getUpkeepMaxBankedHours())
                                .stat(KEY + "dwelling.upkeepGrace", dwellings.getUpkeepGraceHours());
                    }

                    // Seclusion does not depend on upkeep, so the page can show either section,
                    // both or neither.
                    if (dwellings.isSeclusionEnabled()) {
                        page
                                .heading(KEY + "dwelling.seclusion")
                                .paragraph(KEY + "dwelling.seclusionBody")
                                .stat(KEY + "dwelling.seclusionPerHour", dwellings.getSeclusionQiPerHour())
                                .stat(KEY + "dwelling.seclusionMax", dwellings.getSeclusionMaxHours());
                    }
                })
                .build());
    }

    /**
     * Builds the sect entry. It covers hall requirements and bonuses, and then membership limits.
     */
    private static void sects() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:sects")
                .category("world")
                .sortOrder(500)
                .title(KEY + "sects.title")
                .summary(KEY + "sects.summary")
                .body(page -> {
                    // When sects are disabled, the page holds only this note and returns before
                    // any hall or membership figures are read.
                    SectConfig sects = Cultivation.getSectConfig().get();
                    if (!sects.isSectsEnabled()) {
                        page.note(KEY + "sects.disabled");
                        return;
                    }
                    // The rich and dragon hall bonuses are percent values formatted as numbers
                    // with "%" appended. The minimum vein tier and the membership limits are
                    // passed as they are. The inscription note appears only when inscription is
                    // enabled.
                    page
                            .paragraph(KEY + "sects.body1")
                            .paragraph(KEY + "sects.body2")

                            .heading(KEY + "sects.hall")
                            .paragraph(KEY + "sects.hallBody")
                            .stat(KEY + "sects.hallMinTier", sects.getSectHallMinVeinTier())
                            .stat(KEY + "sects.richBonus",
                                    CodexPage.formatNumber(sects.getSectQiBonusPercentRichHall()) + "%")
                            .stat(KEY + "sects.dragonBonus",
                                    CodexPage.formatNumber(sects.getSectQiBonusPercentDragonHall()) + "%")

                            .heading(KEY + "sects.membership")
                            .stat(KEY + "sects.maxMembers", sects.getSectMaxMembers())
                            .stat(KEY + "sects.inviteExpiry", sects.getSectInviteExpirySeconds())
                            .paragraph(KEY + "sects.membershipBody")
                            .noteIf(sects.isSectInscriptionEnabled(), KEY + "sects.inscriptionNote");
                })
                .build());
    }

    /**
     * Builds the sect war entry. It has a single siege section of timing figures.
     */
    private static void wars() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:wars")
                .category("world")
                .sortOrder(600)
                .title(KEY + "wars.title")
                .summary(KEY + "wars.summary")
                .body(page -> {
                    // When wars are disabled, the page holds only this note and no siege figures
                    // are read.
                    WarConfig wars = Cultivation.getWarConfig().get();
                    if (!wars.isWarsEnabled()) {
                        page.note(KEY + "wars.disabled");
                        return;
                    }
                    // The hold time, war window and defender grace are raw values in seconds, and
                    // the cooldown is in hours. The online note appears only when the defender
                    // must be online.
                    page
                            .paragraph(KEY + "wars.body1")
                            .paragraph(KEY + "wars.body2")

                            .heading(KEY + "wars.siege")
                            .stat(KEY + "wars.holdSeconds", wars.getWarRequiredHoldSeconds())
                            .stat(KEY + "wars.window", wars.getWarWindowSeconds())
                            .stat(KEY + "wars.grace", wars.getWarDefenderGraceSeconds())
                            .stat(KEY + "wars.cooldown", wars.getWarCooldownHours())
                            .noteIf(wars.isWarRequiresDefenderOnline(), KEY + "wars.onlineNote");
                })
                .build());
    }

    /**
     * Builds the duel entry. It has a single rules section.
     */
    private static void duels() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:duels")
                .category("world")
                .sortOrder(700)
                .title(KEY + "duels.title")
                .summary(KEY + "duels.summary")
                .body(page -> {
                    // When duels are disabled, the page holds only this note and the rules section
                    // is skipped.
                    DuelConfig duels = Cultivation.getDuelConfig().get();
                    if (!duels.isDuelsEnabled()) {
                        page.note(KEY + "duels.disabled");
                        return;
                    }
                    // The max wager, challenge expiry and max duration are shown as raw config
                    // values. The PvP note appears only when duels override world PvP.
                    page
                            .paragraph(KEY + "duels.body1")

                            .heading(KEY + "duels.rules")
                            .stat(KEY + "duels.maxWager", duels.getDuelMaxWager())
                            .stat(KEY + "duels.expiry", duels.getDuelChallengeExpirySeconds())
                            .stat(KEY + "duels.maxDuration", duels.getDuelMaxDurationSeconds())
                            .paragraph(KEY + "duels.rulesBody")
                            .noteIf(duels.isDuelOverridesWorldPvp(), KEY + "duels.pvpNote");
                })
                .build());
    }

    /** "min - max" pair rendered into a single stat value. */
    private static String range(float min, float max) {
        // Formats both ends with CodexPage.formatNumber and joins them with " - " to make one stat
        // value, such as a vein tier's min and max Qi pool. The values are not compared, so they
        // appear in the order given.
        return CodexPage.formatNumber(min) + " - " + CodexPage.formatNumber(max);
    }

    /**
     * Builds the oath entry. It covers the kinds of oath, swearing limits, breach penalties, the
     * flaw a breach leaves, and cleansing.
     */
    private static void oath() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:oath")
                .category("world")
                .sortOrder(800)
                .title(KEY + "oath.title")
                .summary(KEY + "oath.summary")
                .body(page -> {
                    // When oaths are disabled, the page holds only this note and no oath figures
                    // are read.
                    OathConfig oaths = Cultivation.getOathConfig().get();
                    if (!oaths.isOathsEnabled()) {
                        page.note(KEY + "oath.disabled");
                        return;
                    }
                    // Each oath kind appears through a noteIf on its own flag, so if all four
                    // kinds are off, the kinds heading is followed by nothing.
                    page
                            .paragraph(KEY + "oath.body1")
                            .paragraph(KEY + "oath.body2")

                            .heading(KEY + "oath.kinds")
                            .noteIf(oaths.isOathNonAggressionEnabled(), KEY + "oath.kindNonAggression")
                            .noteIf(oaths.isOathSectLoyaltyEnabled(), KEY + "oath.kindSectLoyalty")
                            .noteIf(oaths.isOathWageredDuelEnabled(), KEY + "oath.kindWageredDuel")
                            .noteIf(oaths.isOathMasterTeachEnabled(), KEY + "oath.kindMasterTeach")

                            .heading(KEY + "oath.swearing")
                            .stat(KEY + "oath.offerExpiry", oaths.getOathOfferExpirySeconds());
                    // A positive max wager is shown as a number. Zero or any negative value is
                    // shown as the uncapped text instead, so a config of 0 reads as no cap.
                    if (oaths.getOathMaxWager() > 0) {
                        page.stat(KEY + "oath.maxWager", oaths.getOathMaxWager());
                    } else {
                        page.stat(KEY + "oath.maxWager",
                                Text.of(KEY + "oath.wagerUncapped"));
                    }
                    // The chain resumes after the wager branch, so both outcomes lead into the
                    // same swearing text and the breach, flaw and cleansing sections. Breach Qi
                    // loss and heart devil risk are percent figures with "%" appended, while the
                    // flaw duration, karma swing and companion values are raw.
                    page.paragraph(KEY + "oath.swearingBody")

                            .heading(KEY + "oath.breaking")
                            .paragraph(KEY + "oath.breakingBody")
                            .stat(KEY + "oath.qiLoss",
                                    CodexPage.formatNumber(oaths.getBreachQiLossPercent()) + "%")
                            .stat(KEY + "oath.karmaSwing", oaths.getBreachKarmaSwing())

                            .heading(KEY + "oath.flaw")
                            .paragraph(KEY + "oath.flawBody")
                            .stat(KEY + "oath.flawDuration", oaths.getFlawBaseDurationMinutes())
                            .stat(KEY + "oath.flawHeartDevilRisk",
                                    CodexPage.formatNumber(oaths.getFlawHeartDevilRiskIncreasePercent()) + "%")

                            .heading(KEY + "oath.cleansing")
                            .paragraph(KEY + "oath.cleansingBody")
                            .stat(KEY + "oath.companionMultiplier", oaths.getFlawCompanionCureMultiplier())
                            .stat(KEY + "oath.companionRadius", oaths.getFlawCompanionRadiusBlocks());
                })
                .build());
    }

    /**
     * Builds the market entry. The auction and the traveling merchant are two separately enabled
     * channels.
     */
    private static void market() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:market")
                .category("world")
                .sortOrder(900)
                .title(KEY + "market.title")
                .summary(KEY + "market.summary")
                .body(page -> {
                    MarketConfig markets = Cultivation.getMarketConfig().get();
                    // The page counts as enabled if either channel is on. Only when both are off
                    // does it show a single disabled note.
                    boolean anyChannel = markets.isMarketAuctionEnabled()
                            || markets.isMarketMerchantEnabled();
                    if (!anyChannel) {
                        page.note(KEY + "market.disabled");
                        return;
                    }
                    // The intro paragraph is shared by both channels. Each channel below then gets
                    // its heading in either branch, filled with its details or with its own
                    // disabled note.
                    page.paragraph(KEY + "market.body1");

                    // The auction details are the listing cap per player, the house cut as a
                    // number with "%" appended, the listing duration in hours, and a note about
                    // claiming.
                    if (markets.isMarketAuctionEnabled()) {
                        page
                                .heading(KEY + "market.auction")
                                .paragraph(KEY + "market.auctionBody")
                                .stat(KEY + "market.maxListings",
                                        markets.getMarketAuctionMaxListingsPerPlayer())
                                .stat(KEY + "market.houseCut",
                                        CodexPage.formatNumber(markets.getMarketAuctionHouseCutPercent())
                                                + "%")
                                .stat(KEY + "market.listingDuration",
                                        markets.getMarketAuctionListingDurationHours())
                                .note(KEY + "market.claimNote");
                    } else {
                        // This branch runs only while the merchant is on, because the early return
                        // covers the case where both are off. The auction heading is kept here so
                        // the section still appears, holding its disabled note.
                        page
                                .heading(KEY + "market.auction")
                                .note(KEY + "market.auctionDisabled");
                    }

                    // The merchant details are the visit interval in hours and the visit duration
                    // in minutes, both raw config values.
                    if (markets.isMarketMerchantEnabled()) {
                        page
                                .heading(KEY + "market.merchant")
                                .paragraph(KEY + "market.merchantBody")
                                .stat(KEY + "market.visitInterval",
                                        markets.getMarketMerchantVisitIntervalHours())
                                .stat(KEY + "market.visitDuration",
                                        markets.getMarketMerchantVisitDurationMinutes());
                    } else {
                        // This branch runs only while the auction is on, and it keeps the merchant
                        // heading with its disabled note.
                        page
                                .heading(KEY + "market.merchant")
                                .note(KEY + "market.merchantDisabled");
                    }
                })
                .build());
    }

    /**
     * Builds the beast tide entry. It covers warnings, waves, abodes and what is at stake.
     */
    private static void beastTide() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:beastTide")
                .category("world")
                .sortOrder(1000)
                .title(KEY + "beastTide.title")
                .summary(KEY + "beastTide.summary")
                .body(page -> {
                    // When the tide is disabled, the page holds only this note and every tide
                    // section is skipped.
                    TideConfig tide = Cultivation.getTideConfig().get();
                    if (!tide.isTideEnabled()) {
                        page.note(KEY + "beastTide.disabled");
                        return;
                    }
                    // The warning duration in minutes, the wave count, the wave spacing and
                    // resolution delay in seconds, and the suppression steps and duration are all
                    // raw values. The abode section is text only. The non-lethal note appears only
                    // when the tide is not lethal.
                    page
                            .paragraph(KEY + "beastTide.body1")
                            .paragraph(KEY + "beastTide.body2")

                            .heading(KEY + "beastTide.warning")
                            .stat(KEY + "beastTide.warningDuration", tide.getWarningDurationMinutes())
                            .paragraph(KEY + "beastTide.warningBody")

                            .heading(KEY + "beastTide.waves")
                            .stat(KEY + "beastTide.waveCount", tide.getWaveCount())
                            .stat(KEY + "beastTide.waveSpacing", tide.getWaveSpacingSeconds())
                            .stat(KEY + "beastTide.resolutionDelay", tide.getResolutionDelaySeconds())
                            .paragraph(KEY + "beastTide.wavesBody")

                            .heading(KEY + "beastTide.abode")
                            .paragraph(KEY + "beastTide.abodeBody")

                            .heading(KEY + "beastTide.stakes")
                            .paragraph(KEY + "beastTide.stakesBody")
                            .stat(KEY + "beastTide.suppressionSteps", tide.getSuppressionTierSteps())
                            .stat(KEY + "beastTide.suppressionDuration", tide.getSuppressionDurationMinutes())
                            .noteIf(!tide.isTideLethal(), KEY + "beastTide.nonLethalNote");
                })
                .build());
    }

    /**
     * Builds the calamity beast entry. Its sections are omen, prowl and fall.
     */
    private static void calamityBeast() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:calamityBeast")
                .category("world")
                .sortOrder(1050)
                .title(KEY + "calamityBeast.title")
                .summary(KEY + "calamityBeast.summary")
                .body(page -> {
                    // When the boss is disabled, the page holds only this note and returns before
                    // any section.
                    WorldBossConfig boss = Cultivation.getWorldBossConfig().get();
                    if (!boss.isBossEnabled()) {
                        page.note(KEY + "calamityBeast.disabled");
                        return;
                    }
                    // Unlike the other pages, this one shows no config figures: omen, prowl and
                    // fall are text only. The config is read only for the enable and lethal flags.
                    page
                            .paragraph(KEY + "calamityBeast.body1")
                            .paragraph(KEY + "calamityBeast.body2")

                            .heading(KEY + "calamityBeast.omen")
                            .paragraph(KEY + "calamityBeast.omenBody")

                            .heading(KEY + "calamityBeast.prowl")
                            .paragraph(KEY + "calamityBeast.prowlBody")

                            .heading(KEY + "calamityBeast.fall")
                            .paragraph(KEY + "calamityBeast.fallBody")
                            .noteIf(!boss.isBossLethal(), KEY + "calamityBeast.nonLethalNote");
                })
                .build());
    }

    /**
     * Builds the spirit field entry. It covers growing, quality, weather, affinity, and a
     * generated list of herb varieties.
     */
    private static void spiritFields() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:spiritFields")
                .category("world")
                .sortOrder(1100)
                .title(KEY + "spiritFields.title")
                .summary(KEY + "spiritFields.summary")
                .body(page -> {
                    // Fields are gated by a flag in DwellingConfig, and every figure on this page
                    // comes from that same config.
                    DwellingConfig dwellings = Cultivation.getDwellingConfig().get();
                    if (!dwellings.isFieldsEnabled()) {
                        page.note(KEY + "spiritFields.disabled");
                        return;
                    }
                    // The herb quality bases per vein tier go through formatPercent. The growth
                    // rate, pool cap, weather and affinity multipliers, and the weather sample
                    // time in minutes are shown raw.
                    page
                            .paragraph(KEY + "spiritFields.body1")

                            .heading(KEY + "spiritFields.growing")
                            .paragraph(KEY + "spiritFields.growingBody")
                            .stat(KEY + "spiritFields.herbsPerHour", dwellings.getFieldHerbsPerHour())
                            .stat(KEY + "spiritFields.richMultiplier",
                                    dwellings.getFieldRichVeinMultiplier())
                            .stat(KEY + "spiritFields.dragonMultiplier",
                                    dwellings.getFieldDragonVeinMultiplier())
                            .stat(KEY + "spiritFields.poolCap", dwellings.getFieldPoolCap())

                            .heading(KEY + "spiritFields.quality")
                            .paragraph(KEY + "spiritFields.qualityBody")
                            .stat(KEY + "spiritFields.qualityNormal",
                                    CodexPage.formatPercent(dwellings.getHerbQualityNormalBase()))
                            .stat(KEY + "spiritFields.qualityRich",
                                    CodexPage.formatPercent(dwellings.getHerbQualityRichBase()))
                            .stat(KEY + "spiritFields.qualityDragon",
                                    CodexPage.formatPercent(dwellings.getHerbQualityDragonBase()))

                            .heading(KEY + "spiritFields.weather")
                            .paragraph(KEY + "spiritFields.weatherBody")
                            .stat(KEY + "spiritFields.weatherMatch",
                                    dwellings.getFieldWeatherMatchMultiplier())
                            .stat(KEY + "spiritFields.weatherAmbient",
                                    dwellings.getFieldWeatherAmbientMultiplier())
                            .stat(KEY + "spiritFields.weatherTtl",
                                    dwellings.getFieldWeatherSampleTtlMinutes())

                            .heading(KEY + "spiritFields.affinity")
                            .paragraph(KEY + "spiritFields.affinityBody")
                            .stat(KEY + "spiritFields.affinityMatched",
                                    dwellings.getHerbAffinityMatchedMultiplier())
                            .stat(KEY + "spiritFields.affinityMismatched",
                                    dwellings.getHerbAffinityMismatchedMultiplier())

                            .heading(KEY + "spiritFields.varieties")
                            .paragraph(KEY + "spiritFields.varietiesBody");

                    // After the fixed sections, one stat row is added for each variety that
                    // HerbVariety.all() returns, in its iteration order. The list therefore
                    // follows whatever varieties exist, without changes to this method.
                    for (HerbVariety variety : HerbVariety.all()) {
                        // A variety with no element uses a fixed "none" translation key, so
                        // getTranslationKey is never called on a null element.
                        Message element = variety.getElement() == null
                                ? Text.of("server.cultivation.fields.variety.element.none")
                                : Text.of(variety.getElement().getTranslationKey());
                        // The row label is the variety's own name key. The value fills the
                        // varietyLine template with the element message and the variety's effect
                        // key.
                        page.stat(Text.of(variety.getNameKey()),
                                Text.of(KEY + "spiritFields.varietyLine")
                                        .param("element", element)
                                        .param("effect", Text.of(variety.getEffectTranslationKey())));
                    }
                })
                .build());
    }

    /**
     * Builds the reclusive mode entry. It covers how the mode changes tribulation, spirit veins
     * and enlightenment.
     */
    private static void reclusive() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:reclusive")
                .category("world")
                .sortOrder(1200)
                .title(KEY + "reclusive.title")
                .summary(KEY + "reclusive.summary")
                .body(page -> {
                    // When reclusive mode is disabled, the page holds only this note and no
                    // multipliers are read.
                    ReclusiveConfig reclusive = Cultivation.getReclusiveConfig().get();
                    if (!reclusive.isReclusiveModeEnabled()) {
                        page.note(KEY + "reclusive.disabled");
                        return;
                    }
                    // The tribulation damage and vein drain multipliers go through formatPercent.
                    // The tribulation interval and both enlightenment chance multipliers are shown
                    // as raw values. The prestige note closes the page.
                    page
                            .paragraph(KEY + "reclusive.body1")
                            .paragraph(KEY + "reclusive.body2")

                            .heading(KEY + "reclusive.tribulation")
                            .stat(KEY + "reclusive.tribulationDamage",
                                    CodexPage.formatPercent(
                                            reclusive.getReclusiveTribulationDamageMultiplier()))
                            .stat(KEY + "reclusive.tribulationInterval",
                                    reclusive.getReclusiveTribulationIntervalMultiplier())
                            .paragraph(KEY + "reclusive.tribulationBody")

                            .heading(KEY + "reclusive.veins")
                            .stat(KEY + "reclusive.veinDrain",
                                    CodexPage.formatPercent(
                                            reclusive.getReclusiveSpiritVeinDrainMultiplier()))
                            .paragraph(KEY + "reclusive.veinsBody")

                            .heading(KEY + "reclusive.enlightenment")
                            .stat(KEY + "reclusive.daoChance",
                                    reclusive.getReclusiveDaoEnlightenmentChanceMultiplier())
                            .stat(KEY + "reclusive.techniqueChance",
                                    reclusive.getReclusiveTechniqueEnlightenmentChanceMultiplier())

                            .note(KEY + "reclusive.prestigeNote");
                })
                .build());
    }
}
