package plugin.siren.Utils.Quest;

import java.util.List;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.QuestConfig;

/**
 * The three quest chains that ship with the mod. Every tunable resolves
 * through {@link QuestManager#config()}, so values are read fresh from the
 * current config each time they are needed.
 */
public final class BuiltInQuestChains {

    public static final String CHAIN_ASH_ROBED_HERMIT   = "cultivation:ashRobedHermit";
    public static final String CHAIN_CLOUD_FERRY_MERCHANT = "cultivation:cloudFerryMerchant";
    public static final String CHAIN_GRAVE_WARDEN       = "cultivation:graveWarden";

    public static final String GIVER_ASH_HERMIT    = "Cultivation_QuestGiver_AshHermit";
    public static final String GIVER_CLOUD_FERRY   = "Cultivation_QuestGiver_CloudFerry";
    public static final String GIVER_GRAVE_WARDEN  = "Cultivation_QuestGiver_GraveWarden";

    // Item ids the chains ask the player to turn in.
    private static final String ITEM_SPIRIT_HERB      = "Cultivation_SpiritHerb";
    private static final String ITEM_SUNPETAL_HERB    = "Cultivation_SunpetalHerb";
    private static final String ITEM_SPIRIT_STONE     = "Cultivation_SpiritStone";
    private static final String ITEM_SPIRIT_PAPER     = "Cultivation_SpiritPaper";
    private static final String ITEM_CINNABAR_INK     = "Cultivation_CinnabarInk";

    private static boolean registered;

    private BuiltInQuestChains() {
    }

    /** Register all three built-ins. Idempotent. */
    public static synchronized void registerAll() {
        if (registered) return;
        registered = true;

        QuestRegistry.register(ashRobedHermit());
        QuestRegistry.register(cloudFerryMerchant());
        QuestRegistry.register(graveWarden());

        Cultivation.LOGGER.atInfo().log("Registered %d built-in quest chain(s).", 3);
    }

    // ---- Chain 1: The Ash-Robed Hermit --------------------------------------

    @Nonnull
    private static QuestChain ashRobedHermit() {
        return QuestChain.builder(CHAIN_ASH_ROBED_HERMIT)
                .nameKey("server.cultivation.quest.ashRobedHermit.name")
                .giverRoleId(GIVER_ASH_HERMIT)
                .enabled(() -> config().isHermitEnabled())
                .minRealmOrdinal(() -> config().getHermitMinRealmOrdinal())

                // Step 1 — TURN_IN_ITEMS: spirit herbs and sunpetal herbs.
                .step(new QuestStep.TurnInItems(
                        QuestChain.dialogKeyFor(CHAIN_ASH_ROBED_HERMIT, 1),
                        java.util.List.of(
                                new QuestStep.ItemRequirement(
                                        ITEM_SPIRIT_HERB, () -> config().getHermitHerbCount()),
                                new QuestStep.ItemRequirement(
                                        ITEM_SUNPETAL_HERB, () -> config().getHermitSunpetalCount()))))

                // Step 2 — VIGIL at the giver.
                .step(new QuestStep.Vigil(
                        QuestChain.dialogKeyFor(CHAIN_ASH_ROBED_HERMIT, 2),
                        QuestStep.VigilAnchor.GIVER,
                        () -> config().getHermitVigilSeconds(),
                        () -> config().getGiverInteractRadiusBlocks()))

                // Step 3 — SPEAK: return to the hermit.
                .step(new QuestStep.Speak(
                        QuestChain.dialogKeyFor(CHAIN_ASH_ROBED_HERMIT, 3)))

                // Rewards: qi, then arcane knowledge — the configured technique,
                // or the fallback manual / fallback qi.
                .reward(QuestRewards.qi(() -> config().getHermitRewardQi()))
                .reward(QuestRewards.arcaneKnowledge(
                        () -> config().getHermitRewardTechniqueId(),
                        () -> config().getHermitFallbackManualId(),
                        () -> config().getHermitFallbackQi()))
                .build();
    }

    // ---- Chain 2: The Cloud Ferry Merchant (repeatable) ---------------------

    @Nonnull
    private static QuestChain cloudFerryMerchant() {
        return QuestChain.builder(CHAIN_CLOUD_FERRY_MERCHANT)
                .nameKey("server.cultivation.quest.cloudFerryMerchant.name")
                .giverRoleId(GIVER_CLOUD_FERRY)
                .enabled(() -> config().isFerryEnabled())
                .minRealmOrdinal(() -> config().getFerryMinRealmOrdinal())
                .repeatable(() -> config().getFerryCooldownHours())

                // Step 1 — TURN_IN_ITEMS: the fare.
                .step(new QuestStep.TurnInItems(
                        QuestChain.dialogKeyFor(CHAIN_CLOUD_FERRY_MERCHANT, 1),
                        java.util.List.of(
                                new QuestStep.ItemRequirement(
                                        ITEM_SPIRIT_STONE, () -> config().getFerryFareStones()))))

                // Step 2 — SLAY_ROLE_PREFIX: any role whose id starts with the
                // configured prefix counts.
                .step(new QuestStep.SlayRolePrefix(
                        QuestChain.dialogKeyFor(CHAIN_CLOUD_FERRY_MERCHANT, 2),
                        () -> config().getFerryKillRolePrefix(),
                        () -> config().getFerryKillCount()))

                // Step 3 — SPEAK: settlement with the merchant.
                .step(new QuestStep.Speak(
                        QuestChain.dialogKeyFor(CHAIN_CLOUD_FERRY_MERCHANT, 3)))

                // Rewards: qi, spirit stones, and a chance at a manual with the
                // hermit's fallback manual behind it.
                .reward(QuestRewards.qi(() -> config().getFerryRewardQi()))
                .reward(QuestRewards.spiritStones(() -> config().getFerryRewardStones()))
                .reward(QuestRewards.manual(
                        () -> config().getFerryRewardManualChance(),
                        null,
                        () -> config().getHermitFallbackManualId()))
                .build();
    }

    // ---- Chain 3: The Grave Warden ------------------------------------------

    @Nonnull
    private static QuestChain graveWarden() {
        return QuestChain.builder(CHAIN_GRAVE_WARDEN)
                .nameKey("server.cultivation.quest.graveWarden.name")
                .giverRoleId(GIVER_GRAVE_WARDEN)
                .enabled(() -> config().isWardenEnabled())
                .minRealmOrdinal(() -> config().getWardenMinRealmOrdinal())

                // Step 1 — TURN_IN_ITEMS: spirit paper and cinnabar ink.
                .step(new QuestStep.TurnInItems(
                        QuestChain.dialogKeyFor(CHAIN_GRAVE_WARDEN, 1),
                        java.util.List.of(
                                new QuestStep.ItemRequirement(
                                        ITEM_SPIRIT_PAPER, () -> config().getWardenPaperCount()),
                                new QuestStep.ItemRequirement(
                                        ITEM_CINNABAR_INK, () -> config().getWardenInkCount()))))

                // Step 2 — REACH_SITE: a site within the configured distance band.
                .step(new QuestStep.ReachSite(
                        QuestChain.dialogKeyFor(CHAIN_GRAVE_WARDEN, 2),
                        () -> config().getWardenSiteMinDistanceBlocks(),
                        () -> config().getWardenSiteMaxDistanceBlocks(),
                        () -> config().getWardenSiteArriveRadiusBlocks()))

                // Step 3 — VIGIL at the site.
                .step(new QuestStep.Vigil(
                        QuestChain.dialogKeyFor(CHAIN_GRAVE_WARDEN, 3),
                        QuestStep.VigilAnchor.SITE,
                        () -> config().getWardenVigilSeconds(),
                        () -> config().getWardenSiteArriveRadiusBlocks()))

                // Step 4 — SPEAK: return to the warden.
                .step(new QuestStep.Speak(
                        QuestChain.dialogKeyFor(CHAIN_GRAVE_WARDEN, 4)))

                // Rewards: qi and the chain's lore entry.
                .reward(QuestRewards.qi(() -> config().getWardenRewardQi()))
                .reward(QuestRewards.lore(() -> CHAIN_GRAVE_WARDEN))
                .build();
    }

    // ---- Internals -----------------------------------------------------------

    @Nonnull
    private static QuestConfig config() {
        return QuestManager.config();
    }
}
