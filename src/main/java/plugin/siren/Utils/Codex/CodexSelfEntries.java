/*
 * Builds the "self" category of the codex by registering twelve entries with CultivationAPI, one
 * per private method, all called in turn by register(). Each entry gets a fixed id, a sort order,
 * title and summary keys under the shared KEY prefix, and a body lambda that lays out paragraphs,
 * headings, stats and notes. Configs, managers and player components are read inside those
 * lambdas, so the values come from whenever a body runs rather than from registration time. Many
 * entries show only a "disabled" note when their config switch is off. Some append a section for
 * the viewing player when the matching component is present. Two small helpers format an
 * incubation range and resolve a realm key with a fallback.
 */
package plugin.siren.Utils.Codex;

import com.hypixel.hytale.server.core.Message;

import plugin.siren.API.CodexEntry;
import plugin.siren.API.CodexPage;
import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.FistComponent;
import plugin.siren.ECS.Components.MeridianInjuryComponent;
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Meridian.MeridianInjury;
import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.Config.BeastConfig;
import plugin.siren.Utils.Config.BreedingConfig;
import plugin.siren.Utils.Config.DaoConfig;
import plugin.siren.Utils.Config.LifeBoundConfig;
import plugin.siren.Utils.Config.MeridianConfig;
import plugin.siren.Utils.Config.PartnerConfig;
import plugin.siren.Utils.Config.RaceConfig;
import plugin.siren.Utils.Config.SkillTreeConfig;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.Config.WeaponSpiritConfig;
import plugin.siren.Utils.FistManager;
import plugin.siren.Utils.Meridian.MeridianInjuryManager;
import plugin.siren.Utils.Refinement.RefinementManager;
import plugin.siren.Utils.TechniqueChargeManager;
import plugin.siren.Utils.TechniqueManager;
import plugin.siren.Utils.TechniqueUnlockManager;
import plugin.siren.Utils.Text;

/**
 * The codex entries in the "self" category, built in code because some of
 * them show the viewing player's own state: their race, their skill-tree
 * points, the Dao they chose, the techniques they know.
 *
 * <h3>Numbers are read from the configs</h3>
 * Every value shown here comes from the loaded config rather than a constant,
 * so the entries follow a server's tuning.
 */
final class CodexSelfEntries {
    /**
     * Prefix joined to every translation key in this class by plain string concatenation, so it
     * must keep its trailing dot; for example KEY + "races.title" gives
     * "server.customUI.cultivation.codex.races.title".
     */
    private static final String KEY = "server.customUI.cultivation.codex.";

    /**
     * Static holder only; the private constructor prevents instances.
     */
    private CodexSelfEntries() {}

    /**
     * Registers every entry here, each through one registerCodexEntry call with its own id.
     * Display position comes from each entry's sortOrder (100 up to 770), not from the order of
     * these calls.
     */
    static void register() {
        races();
        skillTree();
        dao();
        yinYang();
        techniques();
        fistArts();
        lifeBound();
        weaponSpirit();
        beasts();
        beastBreeding();
        twinPact();
        meridianInjuries();
    }

    /* ------------------------------------------------------------------ races */

    private static void races() {
        // Lists each race with the realm that unlocks it.
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:races")
                .category("self")
                .sortOrder(100)
                .title(KEY + "races.title")
                .summary(KEY + "races.summary")
                .body(p -> {
                    // The intro and the "available" heading come first so that the per-race stats
                    // that follow sit under that heading.
                    p.paragraph(KEY + "races.body1")
                        .paragraph(KEY + "races.body2")
                        .heading(KEY + "races.available");
                    // List order follows whatever order PlayerRace.all() returns.
                    for (PlayerRace race : PlayerRace.all()) {
                        RaceConfig cfg = Cultivation.getRaceConfig(race);
                        // unlock is null in two cases: the race has no config, or fromName gives
                        // null for the configured name. Either way the race is shown as unlockable
                        // at any realm, not with a fallback realm as the Dao entry uses.
                        CultivationRealm unlock = cfg == null ? null : CultivationRealm.fromName(cfg.getUnlockRealm());
                        // Each row pairs the race name with either the "unlockAny" text or the
                        // "unlockAt" text, whose realm param is the unlock realm's translated
                        // name.
                        p.stat(race.toMessage(),
                                unlock == null ? Text.of(KEY + "races.unlockAny")
                                        : Text.of(KEY + "races.unlockAt").param("realm", Text.of(unlock.getTranslationKey())));
                    }
                    // The general choosing text is always shown, whether or not the viewer has a
                    // race component.
                    p.heading(KEY + "races.choosing")
                        .paragraph(KEY + "races.choosingBody");

                    // The viewing player's own race and remaining race changes.
                    RaceComponent rc = CultivationAPI.getRaceComponent(p.getAccessor(), p.getRef());
                    // A player who has not picked a race still gets the note; the race param falls
                    // back to the "races.none" text, while the change count is passed through as
                    // is.
                    if (rc != null) {
                        PlayerRace current = rc.getRace();
                        p.divider().note(Text.of(KEY + "races.you")
                                .param("race", current != null ? current.toMessage() : Text.of(KEY + "races.none"))
                                .param("changes", rc.getRaceChangesAvailable()));
                    }
                })
                .build());
    }

    /* --------------------------------------------------------------- skilltree */

    private static void skillTree() {
        // Points are earned on advancement and at breakthroughs.
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:skillTree")
                .category("self")
                .sortOrder(200)
                .title(KEY + "skillTree.title")
                .summary(KEY + "skillTree.summary")
                .body(p -> {
                    // Read inside the body so the numbers match the config in effect when the page
                    // is built.
                    SkillTreeConfig cfg = Cultivation.getSkillTreeConfig().get();
                    // Percent-style values here are run through formatNumber with a literal "%"
                    // appended, while some entries use formatPercent instead. Keep each value on
                    // the formatter it already uses, because the two paths present a number
                    // differently. The two noteIf calls have opposite conditions, so exactly one
                    // respec note appears.
                    p.paragraph(KEY + "skillTree.body1")
                        .paragraph(KEY + "skillTree.body2")
                        .heading(KEY + "skillTree.points")
                        .stat(KEY + "skillTree.perAdvancement", cfg.getPointsPerAdvancement())
                        .stat(KEY + "skillTree.perBreakthrough", cfg.getPointsPerBreakthrough())
                        .stat(KEY + "skillTree.qiCostCap", CodexPage.formatNumber(cfg.getQiCostReductionCapPercent()) + "%")
                        .paragraph(KEY + "skillTree.pointsBody")
                        .noteIf(cfg.isRespecEnabled(), KEY + "skillTree.respecOn")
                        .noteIf(!cfg.isRespecEnabled(), KEY + "skillTree.respecOff");

                    // Unlike races, the component is read straight from the accessor by component
                    // type. A null result only drops the personal line.
                    SkillTreeComponent comp = p.getAccessor().getComponent(p.getRef(), SkillTreeComponent.getComponentType());
                    if (comp != null) {
                        // The divider separates the viewer's unspent-point count from the
                        // config-driven text above it.
                        p.divider().note(Text.of(KEY + "skillTree.you").param("unspent", comp.getAvailablePoints()));
                    }
                })
                .build());
    }

    /* --------------------------------------------------------------------- dao */

    private static void dao() {
        // Dao entry: a full description when Dao is enabled, otherwise a single note.
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:dao")
                .category("self")
                .sortOrder(300)
                .title(KEY + "dao.title")
                .summary(KEY + "dao.summary")
                .body(p -> {
                    // Fetched on each build so the enabled flag and every stat reflect the current
                    // config.
                    DaoConfig cfg = Cultivation.getDaoConfig().get();
                    // Returning early skips everything below, including the viewer's chosen
                    // element, so a disabled Dao shows nothing personal.
                    if (!cfg.isDaoEnabled()) {
                        p.note(KEY + "dao.disabled");
                        return;
                    }

                    // Intro paragraphs and the elements heading must precede the loop so the
                    // element rows group under it.
                    p.paragraph(KEY + "dao.body1")
                        .paragraph(KEY + "dao.body2")
                        .heading(KEY + "dao.elements");

                    // Each element with the element it overcomes, generated
                    // from the enum.
                    for (DaoElement e : DaoElement.values()) {
                        // Each row reads e.overcomes().getTranslationKey(), so every DaoElement
                        // value must return a non-null element from overcomes() or building this
                        // page throws.
                        p.stat(Text.of(e.getTranslationKey()),
                                Text.of(KEY + "dao.beats")
                                        .param("other", Text.of(e.overcomes().getTranslationKey())));
                    }

                    // Combat and switching stats. Percent values get a "%" after formatNumber,
                    // while the switch cost, cooldown hours, drift margin and affinity per kill
                    // are passed as raw numbers.
                    p.heading(KEY + "dao.combat")
                        .stat(KEY + "dao.damageBonus", CodexPage.formatNumber(cfg.getDaoDamageBonusPercent()) + "%")
                        .stat(KEY + "dao.counterBonus", CodexPage.formatNumber(cfg.getDaoCounterBonusPercent()) + "%")
                        .stat(KEY + "dao.counterPenalty", CodexPage.formatNumber(cfg.getDaoCounterPenaltyPercent()) + "%")
                        .stat(KEY + "dao.woodHeal", CodexPage.formatNumber(cfg.getDaoWoodHealPercentOfDamage()) + "%")
                        .heading(KEY + "dao.choosing")
                        // The unlock realm comes from config; an unknown name
                        // falls back to Body Refinement.
                        .stat(KEY + "dao.unlockRealm", Text.of(unlockRealmKey(cfg.getDaoUnlockRealm())))
                        .stat(KEY + "dao.switchCost", cfg.getDaoSwitchBaseQiCost())
                        .stat(KEY + "dao.switchCooldown", cfg.getDaoSwitchCooldownHours())
                        .paragraph(KEY + "dao.choosingBody")
                        .heading(KEY + "dao.drift")
                        .paragraph(KEY + "dao.driftBody")
                        .stat(KEY + "dao.driftMargin", cfg.getDaoDriftMargin())
                        .stat(KEY + "dao.affinityPerKill", cfg.getDaoAffinityPerElementalKill());

                    // The mutant-roots heading and body always appear; only the "enabled" note
                    // depends on the switch.
                    p.heading(KEY + "dao.mutantRoots")
                        .paragraph(KEY + "dao.mutantRootsBody")
                        .noteIf(cfg.isMutantRootsEnabled(), KEY + "dao.mutantRootsEnabled");

                    // The terrain section is left out completely when terrain Dao is off, not
                    // replaced by a note.
                    if (cfg.isTerrainDaoEnabled()) {
                        p.heading(KEY + "dao.terrain")
                            .paragraph(KEY + "dao.terrainBody")
                            .stat(KEY + "dao.terrainInterval", cfg.getTerrainAffinityIntervalSeconds())
                            .stat(KEY + "dao.terrainAffinity", cfg.getTerrainAffinityPerInterval());
                    }

                    // Both the component and a chosen element are required; a player who has the
                    // component but has not chosen yet sees no personal line.
                    DaoComponent comp = p.getAccessor().getComponent(p.getRef(), DaoComponent.getComponentType());
                    // Checking getChosenElement() for null first prevents the getTranslationKey
                    // call below from failing.
                    if (comp != null && comp.getChosenElement() != null) {
                        p.divider().note(Text.of(KEY + "dao.you")
                                .param("element", Text.of(comp.getChosenElement().getTranslationKey())));
                    }
                })
                .build());
    }

    /* ---------------------------------------------------------------- yin yang */

    private static void yinYang() {
        // Yin-yang has no enabled check of its own and reads the Dao config regardless of whether
        // Dao itself is enabled, so this page always shows its full text.
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:yinYang")
                .category("self")
                .sortOrder(400)
                .title(KEY + "yinYang.title")
                .summary(KEY + "yinYang.summary")
                .body(p -> {
                    // All yin-yang, path and karma numbers come from the same DaoConfig as the Dao
                    // entry.
                    DaoConfig cfg = Cultivation.getDaoConfig().get();
                    // The unlock realm goes through unlockRealmKey, so an unknown configured name
                    // shows Body Refinement. The path threshold is the only value here passed
                    // through formatPercent; the others append "%" to formatNumber. The karma
                    // stats are raw numbers, and the closing karma note is always added.
                    p.paragraph(KEY + "yinYang.body1")
                        .paragraph(KEY + "yinYang.body2")
                        .heading(KEY + "yinYang.balance")
                        .stat(KEY + "yinYang.unlockRealm", Text.of(unlockRealmKey(cfg.getYinYangUnlockRealm())))
                        .stat(KEY + "yinYang.balanceWindow", CodexPage.formatNumber(cfg.getBalanceWindowPercent()) + "%")
                        .stat(KEY + "yinYang.balanceBonus", CodexPage.formatNumber(cfg.getBalanceBonusPercent()) + "%")
                        .stat(KEY + "yinYang.leanThreshold", CodexPage.formatNumber(cfg.getLeanThresholdPercent()) + "%")
                        .heading(KEY + "yinYang.leaning")
                        .paragraph(KEY + "yinYang.leaningBody")
                        .stat(KEY + "yinYang.yinDamage", CodexPage.formatNumber(cfg.getYinPowerDamagePercent()) + "%")
                        .stat(KEY + "yinYang.yinLifedrain", CodexPage.formatNumber(cfg.getYinLifedrainPercent()) + "%")
                        .stat(KEY + "yinYang.yangDefense", CodexPage.formatNumber(cfg.getYangDefensePercent()) + "%")
                        .stat(KEY + "yinYang.yangHeal", CodexPage.formatNumber(cfg.getYangHealBonusPercent()) + "%")
                        .heading(KEY + "yinYang.paths")
                        .paragraph(KEY + "yinYang.pathsBody")
                        .stat(KEY + "yinYang.pathThreshold", CodexPage.formatPercent(cfg.getPathLeanFractionThreshold()))
                        .stat(KEY + "yinYang.devilVsRighteous", CodexPage.formatNumber(cfg.getPathDevilDamageVsRighteousPercent()) + "%")
                        .stat(KEY + "yinYang.righteousVsDevil", CodexPage.formatNumber(cfg.getPathRighteousDamageVsDevilPercent()) + "%")
                        .heading(KEY + "yinYang.karma")
                        .paragraph(KEY + "yinYang.karmaBody")
                        .stat(KEY + "yinYang.karmaPerKill", cfg.getKarmaPerPlayerKill())
                        .stat(KEY + "yinYang.karmaDecay", cfg.getKarmaDecayPerHour())
                        .stat(KEY + "yinYang.karmaMax", cfg.getKarmaMax())
                        .note(KEY + "yinYang.karmaNote");
                })
                .build());
    }

    /* ---------------------------------------------------------------- techn. */

    private static void techniques() {
        // Lists every technique with whether the viewing player knows it.
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:techniques")
                .category("self")
                .sortOrder(500)
                .title(KEY + "techniques.title")
                .summary(KEY + "techniques.summary")
                .body(p -> {
                    // Unlike most entries there is no feature switch; every viewer gets the full
                    // technique list.
                    p.paragraph(KEY + "techniques.body1")
                        .paragraph(KEY + "techniques.body2")
                        .heading(KEY + "techniques.known");

                    // Counts only enabled techniques the viewer knows. A known but disabled
                    // technique hits the continue below before the increment, so with five
                    // techniques, three known, one of which is disabled, the note reads 2.
                    int knownCount = 0;
                    for (Technique t : Technique.all()) {
                        // A null rule is treated as enabled; only a rule that exists and reports
                        // disabled marks the technique as disabled.
                        TechniqueRule rule = TechniqueManager.getRule(t);
                        // A technique with no name key is shown with its raw display name, which
                        // is not passed through translation.
                        Message name = t.getNameKey() != null ? Text.of(t.getNameKey()) : Message.raw(t.getDisplayName());

                        // Disabled techniques get a fixed "disabled" label and skip both the
                        // knowledge and eligibility checks.
                        if (rule != null && !rule.isEnabled()) {
                            p.stat(name, Text.of(KEY + "techniques.disabled"));
                            continue;
                        }

                        // Knowledge is checked per viewer through the accessor and ref, so the
                        // same page shows different labels to different players.
                        boolean known = TechniqueUnlockManager.knows(p.getAccessor(), p.getRef(), t);
                        if (known) knownCount++;

                        // A known technique's label carries its id as a param, choosing the
                        // charged text or the use-with text. An unknown one is split into eligible
                        // ("lockedReady") and plainly locked.
                        p.stat(name, known
                                // Known techniques differ by whether they are charged.
                                ? Text.of(TechniqueChargeManager.isCharged(t)
                                        ? KEY + "techniques.knownCharged" : KEY + "techniques.useWith")
                                        .param("id", t.getId())
                                // Unknown techniques the player is eligible for
                                // are shown apart from plainly locked ones.
                                : Text.of(TechniqueUnlockManager.isEligible(p.getAccessor(), p.getRef(), t)
                                        ? KEY + "techniques.lockedReady" : KEY + "techniques.locked"));
                    }

                    // The count note comes last because knownCount is only complete once the loop
                    // has finished.
                    p.heading(KEY + "techniques.learning")
                        .paragraph(KEY + "techniques.learningBody")
                        .paragraph(KEY + "techniques.learningBody2")
                        .heading(KEY + "techniques.charging")
                        .paragraph(KEY + "techniques.chargingBody")
                        .divider()
                        .note(Text.of(KEY + "techniques.you").param("known", knownCount));
                })
                .build());
    }

    /* --------------------------------------------------------------- fist arts */

    private static void fistArts() {
        // Unarmed combat mastery; the player's own progress is shown only when
        // the feature is enabled and they have a fist component.
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:fistArts")
                .category("self")
                .sortOrder(550)
                .title(KEY + "fistArts.title")
                .summary(KEY + "fistArts.summary")
                .body(p -> {
                    // These three paragraphs are the only content a viewer sees when the feature
                    // is off or they have no fist component.
                    p.paragraph(KEY + "fistArts.body1")
                        .paragraph(KEY + "fistArts.body2")
                        .paragraph(KEY + "fistArts.body3");

                    // The component is fetched before the switch is checked; either a null
                    // component or a disabled feature ends the body here.
                    FistComponent fc = p.getAccessor().getComponent(p.getRef(), FistComponent.getComponentType());
                    // Returning here also drops the "you" heading, so no empty personal section is
                    // left behind.
                    if (fc == null || !FistManager.isEnabled()) {
                        return;
                    }
                    // At max level only the level is shown. Otherwise the level and
                    // FistManager.getMaxLevel() both go in as params. The damage bonus is rounded
                    // with Math.round, so 12.6 displays as 13.
                    p.heading(KEY + "fistArts.you")
                     .stat(Text.of(KEY + "fistArts.statLevel"), fc.isMaxLevel()
                             ? Text.of(KEY + "fistArts.levelMax").param("level", fc.getLevel())
                             : Text.of(KEY + "fistArts.level").param("level", fc.getLevel()).param("max", FistManager.getMaxLevel()))
                     .stat(Text.of(KEY + "fistArts.statDamage"),
                             Text.of(KEY + "fistArts.damage").param("percent", Math.round(FistManager.getDamageBonusPercent(p.getAccessor(), p.getRef()))))
                     .stat(Text.of(KEY + "fistArts.statHand"),
                             Text.of(FistManager.isUnarmed(p.getAccessor(), p.getRef())
                                     ? KEY + "fistArts.handFree" : KEY + "fistArts.handArmed"));
                })
                .build());
    }

    /* -------------------------------------------------------------- life bound */

    private static void lifeBound() {
        // Life-bound has no enabled switch here, so its growth and bonus numbers are always shown.
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:lifeBound")
                .category("self")
                .sortOrder(600)
                .title(KEY + "lifeBound.title")
                .summary(KEY + "lifeBound.summary")
                .body(p -> {
                    // Levels, base XP and growth rate are shown raw. Weapon and armor bonuses get
                    // "%" appended after formatNumber, while the awakened proc chance uses
                    // formatPercent.
                    LifeBoundConfig cfg = Cultivation.getLifeBoundConfig().get();
                    // The reset note appears only when the config resets life-bound progress on
                    // transfer; otherwise nothing replaces it.
                    p.paragraph(KEY + "lifeBound.body1")
                        .paragraph(KEY + "lifeBound.body2")
                        .heading(KEY + "lifeBound.growth")
                        .stat(KEY + "lifeBound.maxLevel", cfg.getLifeBoundMaxLevel())
                        .stat(KEY + "lifeBound.baseXp", cfg.getLifeBoundBaseXpRequirement())
                        .stat(KEY + "lifeBound.xpGrowth", cfg.getLifeBoundXpGrowthRate())
                        .heading(KEY + "lifeBound.bonuses")
                        .stat(KEY + "lifeBound.weaponPerLevel", CodexPage.formatNumber(cfg.getLifeBoundWeaponDamagePercentPerLevel()) + "%")
                        .stat(KEY + "lifeBound.weaponMax", CodexPage.formatNumber(cfg.getLifeBoundWeaponMaxDamagePercent()) + "%")
                        .stat(KEY + "lifeBound.armorMax", CodexPage.formatNumber(cfg.getLifeBoundArmorMaxDamageReductionPercent()) + "%")
                        // The awakened bonus applies by chance.
                        .heading(KEY + "lifeBound.awakening")
                        .paragraph(KEY + "lifeBound.awakeningBody")
                        .stat(KEY + "lifeBound.awakenedBonus", CodexPage.formatNumber(cfg.getAwakenedBonusPercent()) + "%")
                        .stat(KEY + "lifeBound.awakenedChance", CodexPage.formatPercent(cfg.getAwakenedProcChance()))
                        .noteIf(cfg.isLifeBoundResetOnTransfer(), KEY + "lifeBound.resetNote");
                })
                .build());
    }

    /* ------------------------------------------------------------ weapon spirit */

    private static void weaponSpirit() {
        // Weapon spirit entry, reduced to a single note when the feature is off.
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:weaponSpirit")
                .category("self")
                .sortOrder(650)
                .title(KEY + "weaponSpirit.title")
                .summary(KEY + "weaponSpirit.summary")
                .body(p -> {
                    // Read at build time, like the other entries.
                    WeaponSpiritConfig cfg = Cultivation.getWeaponSpiritConfig().get();
                    // When disabled, the early return hides the awakening requirements as well as
                    // the growth stats.
                    if (!cfg.isWeaponSpiritEnabled()) {
                        p.note(KEY + "weaponSpirit.disabled");
                        return;
                    }
                    // The required tier goes through RefinementManager.getTierNumeral rather than
                    // being shown as the raw config value. Kills, max level and the nurture rate
                    // are passed as raw numbers.
                    p.paragraph(KEY + "weaponSpirit.body1")
                        .paragraph(KEY + "weaponSpirit.body2")
                        .heading(KEY + "weaponSpirit.bar")
                        // Awakening requirements: a refinement tier and a kill
                        // count, both read from config.
                        .stat(KEY + "weaponSpirit.requiredTier",
                                RefinementManager.getTierNumeral(cfg.getWeaponSpiritAwakenRequiredRefinementTier()))
                        .stat(KEY + "weaponSpirit.requiredKills", cfg.getWeaponSpiritAwakenRequiredKills())
                        .paragraph(KEY + "weaponSpirit.barBody")
                        .heading(KEY + "weaponSpirit.growth")
                        .stat(KEY + "weaponSpirit.maxLevel", cfg.getWeaponSpiritMaxLevel())
                        .stat(KEY + "weaponSpirit.nurtureRate", cfg.getWeaponSpiritNurtureQiToXpRate())
                        .heading(KEY + "weaponSpirit.maturity")
                        .paragraph(KEY + "weaponSpirit.maturityBody");
                })
                .build());
    }

    /* --------------------------------------------------------------- companions */

    private static void beasts() {
        // Beast companions; optional sections follow their config switches.
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:beasts")
                .category("self")
                .sortOrder(700)
                .title(KEY + "beasts.title")
                .summary(KEY + "beasts.summary")
                .body(p -> {
                    // One config drives the base switch and each optional section below.
                    BeastConfig cfg = Cultivation.getBeastConfig().get();
                    // When beasts are disabled, only this note is shown and the switches for arts,
                    // evolution and mounts are never consulted.
                    if (!cfg.isBeastsEnabled()) {
                        p.note(KEY + "beasts.disabled");
                        return;
                    }

                    // Taming chances and the egg drop chance use formatPercent, and the tame
                    // health threshold appends "%". The gatherer multiplier is raw because it is a
                    // multiplier, not a percent. The capped note appears only when a beast's realm
                    // is limited by its owner's.
                    p.paragraph(KEY + "beasts.body1")
                        .heading(KEY + "beasts.taming")
                        .paragraph(KEY + "beasts.tamingBody")
                        .stat(KEY + "beasts.tameHealth", CodexPage.formatNumber(cfg.getTameMaxHealthPercent()) + "%")
                        .stat(KEY + "beasts.tamePerRealm", CodexPage.formatPercent(cfg.getTameChanceBonusPerRealm()))
                        .stat(KEY + "beasts.tameElement", CodexPage.formatPercent(cfg.getTameChanceElementMatchBonus()))
                        .stat(KEY + "beasts.tameMax", CodexPage.formatPercent(cfg.getTameChanceMax()))
                        .stat(KEY + "beasts.eggDrop", CodexPage.formatPercent(cfg.getEggKillDropChance()))

                        .heading(KEY + "beasts.kinds")
                        .stat(KEY + "beasts.guardian", CodexPage.formatNumber(cfg.getGuardianDamagePercentBase()) + "%")
                        .stat(KEY + "beasts.warden", CodexPage.formatNumber(cfg.getWardenReductionPercentBase()) + "%")
                        .stat(KEY + "beasts.gatherer", cfg.getGathererQiMultiplierBase())
                        .paragraph(KEY + "beasts.kindsBody")

                        .heading(KEY + "beasts.growth")
                        .stat(KEY + "beasts.xpPerKill", cfg.getBeastXpPerKill())
                        .stat(KEY + "beasts.leash", cfg.getLeashDistance())
                        .noteIf(cfg.isBeastRealmCappedByOwner(), KEY + "beasts.cappedNote");

                    // Each of the three notes has its own flag, so this section can show anywhere
                    // from none to all three.
                    if (cfg.isBeastArtsEnabled()) {
                        p.heading(KEY + "beasts.arts")
                         .paragraph(KEY + "beasts.artsBody")
                         .noteIf(cfg.isBeastArtsAutonomous(), KEY + "beasts.artsAutonomousNote")
                         .noteIf(cfg.isBeastArtsOwnerCommanded(), KEY + "beasts.artsCommandedNote")
                         .noteIf(cfg.isBeastDefendOwnerEnabled(), KEY + "beasts.defendOwnerNote");
                    }

                    // The evolution section includes the Qi cost, the duration in seconds and the
                    // base success chance. The failure note is added only when failed evolution
                    // demotes.
                    if (cfg.isBeastEvolutionEnabled()) {
                        p.heading(KEY + "beasts.evolution")
                         .paragraph(KEY + "beasts.evolutionBody")
                         .stat(KEY + "beasts.evolutionCost", cfg.getEvolutionQiCost())
                         .stat(KEY + "beasts.evolutionDuration", cfg.getEvolutionDurationSeconds())
                         .stat(KEY + "beasts.evolutionChance", CodexPage.formatPercent(cfg.getEvolutionBaseSuccessChance()))
                         .noteIf(cfg.isEvolutionDemoteOnFail(), KEY + "beasts.evolutionFailNote");
                    }

                    // Mounts add just a heading and paragraph; no mount numbers are shown.
                    if (cfg.isBeastMountsEnabled()) {
                        p.heading(KEY + "beasts.mounts").paragraph(KEY + "beasts.mountsBody");
                    }
                })
                .build());
    }

    /**
     * Breeding entry, reduced to a single note when breeding is disabled.
     */
    private static void beastBreeding() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:beastBreeding")
                .category("self")
                .sortOrder(750)
                .title(KEY + "beastBreeding.title")
                .summary(KEY + "beastBreeding.summary")
                .body(p -> {
                    // Read at build time; every stat below comes from this one instance.
                    BreedingConfig cfg = Cultivation.getBreedingConfig().get();
                    // The early return hides every section, including the trait odds.
                    if (!cfg.isBreedingEnabled()) {
                        p.note(KEY + "beastBreeding.disabled");
                        return;
                    }
                    // The pen radius, ritual duration and minimum Qi are raw numbers. The
                    // incubation stat is the preformatted range string from incubationRange, and
                    // the two inheritance chances use formatPercent.
                    p.paragraph(KEY + "beastBreeding.body1")
                      .paragraph(KEY + "beastBreeding.body2")

                      .heading(KEY + "beastBreeding.pen")
                      .stat(KEY + "beastBreeding.penRadius", cfg.getBreedingPenRadiusBlocks())
                      .paragraph(KEY + "beastBreeding.penBody")

                      .heading(KEY + "beastBreeding.ritual")
                      .stat(KEY + "beastBreeding.ritualDuration", cfg.getBreedingRitualDurationSeconds())
                      .stat(KEY + "beastBreeding.minimumQi", cfg.getBreedingMinimumQiToStart())
                      .paragraph(KEY + "beastBreeding.ritualBody")

                      .heading(KEY + "beastBreeding.egg")
                      .stat(KEY + "beastBreeding.incubationRange", incubationRange(cfg))
                      .paragraph(KEY + "beastBreeding.eggBody")

                      // Trait inheritance odds.
                      .heading(KEY + "beastBreeding.traits")
                      .stat(KEY + "beastBreeding.parentAChance", CodexPage.formatPercent(cfg.getTraitInheritanceParentAChance()))
                      .stat(KEY + "beastBreeding.speciesMatchChance", CodexPage.formatPercent(cfg.getTraitInheritanceSpeciesMatchChance()))
                      .paragraph(KEY + "beastBreeding.traitsBody");
                })
                .build());
    }

    /**
     * Twin pact entry: either the disabled note or two fixed paragraphs, with no config numbers
     * and nothing per player.
     */
    private static void twinPact() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:twinPact")
                .category("self")
                .sortOrder(760)
                .title(KEY + "twinPact.title")
                .summary(KEY + "twinPact.summary")
                .body(p -> {
                    // Only the enabled flag of this config is read here.
                    PartnerConfig cfg = Cultivation.getPartnerConfig().get();
                    if (!cfg.isTwinPactEnabled()) {
                        p.note(KEY + "twinPact.disabled");
                        return;
                    }
                    p.paragraph(KEY + "twinPact.body1")
                      .paragraph(KEY + "twinPact.body2");
                })
                .build());
    }

    /**
     * Meridian injury entry covering the injury bands, the injury cap, recovery rates, overcharge
     * ceilings and the viewer's current injuries.
     */
    private static void meridianInjuries() {
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:meridianInjuries")
                .category("self")
                .sortOrder(770)
                .title(KEY + "meridianInjuries.title")
                .summary(KEY + "meridianInjuries.summary")
                .body(p -> {
                    // Read at build time; every band, rate and cap comes from this instance.
                    MeridianConfig cfg = Cultivation.getMeridianConfig().get();
                    // When disabled, the note replaces everything, including the viewer's own
                    // injury list.
                    if (!cfg.isEnabled()) {
                        p.note(KEY + "meridianInjuries.disabled");
                        return;
                    }

                    // The bands heading must come before the loop so the per-kind rows sit under
                    // it.
                    p.paragraph(KEY + "meridianInjuries.body1")
                     .paragraph(KEY + "meridianInjuries.body2")
                     .heading(KEY + "meridianInjuries.bands");

                    // Each injury band with its magnitude range and recovery
                    // range in minutes, read from the config.
                    for (MeridianInjury kind : MeridianInjury.values()) {
                        // Magnitudes are rounded to whole percents, and recovery seconds are
                        // converted to minutes by dividing by 60f and rounding, so 90 seconds
                        // shows as 2 and 29 seconds shows as 0.
                        p.stat(Text.of(kind.getNameKey()), Text.of(KEY + "meridianInjuries.band")
                                .param("magMin", Math.round(cfg.getMagnitudeMinPercent(kind)))
                                .param("magMax", Math.round(cfg.getMagnitudeMaxPercent(kind)))
                                .param("recMin", Math.round(cfg.getRecoveryMinSeconds(kind) / 60f))
                                .param("recMax", Math.round(cfg.getRecoveryMaxSeconds(kind) / 60f)));
                    }
                    // The cap is a raw count. The three recovery rates use formatNumber without a
                    // "%" suffix.
                    p.stat(KEY + "meridianInjuries.maxCarried", cfg.getMaxSimultaneousInjuries())
                     .paragraph(KEY + "meridianInjuries.capBody")

                     .heading(KEY + "meridianInjuries.cures")
                     .stat(KEY + "meridianInjuries.recoveryIdle", CodexPage.formatNumber(cfg.getRecoveryRateIdle()))
                     .stat(KEY + "meridianInjuries.recoveryMeditating", CodexPage.formatNumber(cfg.getRecoveryRateMeditating()))
                     .stat(KEY + "meridianInjuries.recoveryCompanion", CodexPage.formatNumber(cfg.getRecoveryRateMeditatingWithCompanion()))
                     .paragraph(KEY + "meridianInjuries.curesBody")

                     // Techniques whose rule sets a non-negative
                     // OverchargeMaxSeconds are listed with that ceiling.
                     .heading(KEY + "meridianInjuries.overcharge")
                     .paragraph(KEY + "meridianInjuries.overchargeBody");
                    // Records whether the loop below listed at least one technique, so the "none"
                    // note can be added afterwards.
                    boolean anyPriced = false;
                    // Same iteration as the techniques entry, but only techniques with a rule and
                    // a configured ceiling are listed; disabled state is not checked here.
                    for (Technique t : Technique.all()) {
                        TechniqueRule rule = TechniqueManager.getRule(t);
                        // The default of -1 stands for "param absent". Any negative value is
                        // skipped as well, while 0 is listed as a ceiling of zero seconds.
                        if (rule == null || rule.getParam("OverchargeMaxSeconds", -1f) < 0) {
                            continue; // no ceiling configured: not overchargeable.
                        }
                        anyPriced = true;
                        Message name = t.getNameKey() != null ? Text.of(t.getNameKey()) : Message.raw(t.getDisplayName());
                        // The second getParam read only runs when the value is known to be at
                        // least zero, so its 0 default is never used; 4.6 seconds is displayed as
                        // 5.
                        p.stat(name, Text.of(KEY + "meridianInjuries.overchargeSeconds")
                                .param("seconds", Math.round(rule.getParam("OverchargeMaxSeconds", 0f))));
                    }
                    // No technique has an overcharge ceiling configured.
                    if (!anyPriced) {
                        // The condition passed in is always true, and this line is only reached
                        // when no technique was listed above.
                        p.noteIf(true, KEY + "meridianInjuries.overchargeNone");
                    }

                    // This player's state, or the plain fact that they carry none.
                    MeridianInjuryComponent mine = MeridianInjuryManager.getIfPresent(p.getAccessor(), p.getRef());
                    // Unlike other entries, the personal heading is always shown, so a viewer with
                    // no injuries still sees it with the "none" note underneath.
                    p.divider().heading(KEY + "meridianInjuries.you");
                    // Set when at least one kind is reported as carried; it decides the "none"
                    // note after the loop.
                    boolean any = false;
                    // Kinds are checked in MeridianInjury.values() order, so carried injuries list
                    // in the same order as the bands above.
                    for (MeridianInjury kind : MeridianInjury.values()) {
                        if (!MeridianInjuryManager.has(mine, kind)) {
                            continue;
                        }
                        any = true;
                        // Magnitude is scaled by 100 and rounded, so 0.234 shows as 23. Remaining
                        // time is rounded to minutes with a floor of 1, so 20 seconds left (0.33,
                        // rounded to 0) shows as 1 rather than 0.
                        p.stat(Text.of(kind.getNameKey()), Text.of(KEY + "meridianInjuries.youCarry")
                                .param("percent", Math.round(MeridianInjuryManager.magnitudeOf(mine, kind) * 100f))
                                .param("minutes", Math.max(1, Math.round(MeridianInjuryManager.remainingSecondsOf(mine, kind) / 60f))));
                    }
                    // Added only when the loop found no carried injury.
                    p.noteIf(!any, KEY + "meridianInjuries.youNone");
                })
                .build());
    }

    /**
     * Formats the configured incubation range in hours as {@code "min - max"}.
     */
    private static String incubationRange(BreedingConfig cfg) {
        // Both bounds pass through formatNumber and are joined with " - ". Min and max are printed
        // as configured, without checking their order.
        return CodexPage.formatNumber(cfg.getIncubationHoursMin()) + " - " + CodexPage.formatNumber(cfg.getIncubationHoursMax());
    }

    /**
     * Used by the Dao and yin-yang entries. fromName's result is checked for null, and a null
     * falls back to Body Refinement's key, so an unknown configured name displays that realm
     * instead of failing. The races entry handles the same null case differently, showing "any
     * realm".
     */
    private static String unlockRealmKey(String configured) {
        CultivationRealm realm = CultivationRealm.fromName(configured);
        return realm != null ? realm.getTranslationKey() : CultivationRealm.BODY_REFINEMENT.getTranslationKey();
    }
}
