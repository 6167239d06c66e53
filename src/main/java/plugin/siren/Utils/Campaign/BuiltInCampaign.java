package plugin.siren.Utils.Campaign;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.CampaignConfig;
import plugin.siren.Utils.Faction.FactionId;
import plugin.siren.Utils.Quest.QuestRewards;
import plugin.siren.Utils.Quest.QuestStep;

/**
 * The campaign that ships with the mod, "The Azure Dawn's Shadow", in four chapters. Every number
 * and place is read fresh from {@link CampaignConfig}.
 *
 * <ol>
 *   <li>Inciting Incident: hand Elder Shen purifying herbs, cull corrupted beasts, report to him.</li>
 *   <li>Rising Action: fund Lin Qingzhu with spirit stones, cull the antagonist's minions, speak with her.</li>
 *   <li>Complication: seal the tainted shrine with talisman paper and cinnabar ink, then answer
 *       Elder Shen's choice - {@link #CHOICE_TRUST trust him} or {@link #CHOICE_CONFRONT confront him}.</li>
 *   <li>Confrontation: cull Duan Heiyan's forces and face him. Trusting Elder Shen pays the smaller
 *       Qi reward; confronting him pays the larger one plus Azure Dawn standing.</li>
 * </ol>
 */
public final class BuiltInCampaign {

    public static final String CAMPAIGN_ID = "cultivation:azureDawnShadow";
    public static final int CHOICE_TRUST = 0;
    public static final int CHOICE_CONFRONT = 1;

    private static final String KEY = "server.cultivation.campaign.azureDawnShadow.";
    private static final String ITEM_SPIRIT_HERB = "Cultivation_SpiritHerb";
    private static final String ITEM_SPIRIT_STONE = "Cultivation_SpiritStone";
    private static final String ITEM_TALISMAN_PAPER = "Cultivation_TalismanPaper";
    private static final String ITEM_CINNABAR_INK = "Cultivation_CinnabarInk";

    private BuiltInCampaign() {
    }

    /** Registers the campaign (again replaces it). */
    public static void register() {
        CampaignRegistry.register(new Campaign(CAMPAIGN_ID, KEY + "name",
                List.of(chapter1(), chapter2(), chapter3(), chapter4())));
    }

    @Nonnull
    private static Chapter chapter1() {
        return Chapter.builder(KEY + "ch1.name")
                .minRealmOrdinal(() -> config().getCh1MinRealmOrdinal())
                .figure(KEY + "figure.elderShen", () -> figure(config().getCh1MentorWorld(),
                        config().getCh1MentorX(), config().getCh1MentorY(), config().getCh1MentorZ()))
                .step(new QuestStep.TurnInItems(KEY + "ch1.step1", List.of(
                        new QuestStep.ItemRequirement(ITEM_SPIRIT_HERB, () -> config().getCh1HerbCount()))))
                .step(new QuestStep.SlayRolePrefix(KEY + "ch1.step2", () -> config().getKillRolePrefix(),
                        () -> config().getCh1SlayCount()))
                .step(new QuestStep.Speak(KEY + "ch1.step3"))
                .reward(QuestRewards.qi(() -> config().getCh1RewardQi()))
                .reward(QuestRewards.factionStanding(FactionId.AZURE_DAWN, () -> config().getCh1RewardFactionStanding()))
                .build();
    }

    @Nonnull
    private static Chapter chapter2() {
        return Chapter.builder(KEY + "ch2.name")
                .minRealmOrdinal(() -> config().getCh2MinRealmOrdinal())
                .figure(KEY + "figure.linQingzhu", () -> figure(config().getCh2AllyWorld(),
                        config().getCh2AllyX(), config().getCh2AllyY(), config().getCh2AllyZ()))
                .step(new QuestStep.TurnInItems(KEY + "ch2.step1", List.of(
                        new QuestStep.ItemRequirement(ITEM_SPIRIT_STONE, () -> config().getCh2SpiritStoneCount()))))
                .step(new QuestStep.SlayRolePrefix(KEY + "ch2.step2", () -> config().getKillRolePrefix(),
                        () -> config().getCh2SlayCount()))
                .step(new QuestStep.Speak(KEY + "ch2.step3"))
                .reward(QuestRewards.qi(() -> config().getCh2RewardQi()))
                .reward(QuestRewards.manual(() -> config().getCh2RewardManualChance(), null, () -> ""))
                .build();
    }

    @Nonnull
    private static Chapter chapter3() {
        return Chapter.builder(KEY + "ch3.name")
                .minRealmOrdinal(() -> config().getCh3MinRealmOrdinal())
                .figure(KEY + "figure.elderShen", () -> figure(config().getCh3MentorWorld(),
                        config().getCh3MentorX(), config().getCh3MentorY(), config().getCh3MentorZ()))
                .step(new QuestStep.TurnInItems(KEY + "ch3.step1", List.of(
                        new QuestStep.ItemRequirement(ITEM_TALISMAN_PAPER, () -> config().getCh3PaperCount()),
                        new QuestStep.ItemRequirement(ITEM_CINNABAR_INK, () -> config().getCh3InkCount()))))
                .step(new QuestStep.DialogChoiceStep(KEY + "ch3.step2",
                        List.of(KEY + "choice.trust", KEY + "choice.confront")))
                .reward(QuestRewards.qi(() -> config().getCh3RewardQi()))
                .build();
    }

    @Nonnull
    private static Chapter chapter4() {
        return Chapter.builder(KEY + "ch4.name")
                .minRealmOrdinal(() -> config().getCh4MinRealmOrdinal())
                .figure(KEY + "figure.duanHeiyan", () -> figure(config().getCh4AntagonistWorld(),
                        config().getCh4AntagonistX(), config().getCh4AntagonistY(), config().getCh4AntagonistZ()))
                .step(new QuestStep.SlayRolePrefix(KEY + "ch4.step1", () -> config().getKillRolePrefix(),
                        () -> config().getCh4SlayCount()))
                .step(new QuestStep.Speak(KEY + "ch4.step2"))
                .rewardOnChoice(CHOICE_TRUST, QuestRewards.qi(() -> config().getCh4RewardQiTrusted()))
                .rewardOnChoice(CHOICE_CONFRONT, QuestRewards.qi(() -> config().getCh4RewardQiConfronted()))
                .rewardOnChoice(CHOICE_CONFRONT, QuestRewards.factionStanding(FactionId.AZURE_DAWN,
                        () -> config().getCh4RewardFactionStandingConfronted()))
                .build();
    }

    /** A placed figure, or null while its world is blank. */
    @Nullable
    private static Chapter.Figure figure(@Nullable String world, int x, int y, int z) {
        return world == null || world.isBlank() ? null : new Chapter.Figure(world.trim(), x, y, z);
    }

    @Nonnull
    private static CampaignConfig config() {
        return Cultivation.getCampaignConfig().get();
    }
}
