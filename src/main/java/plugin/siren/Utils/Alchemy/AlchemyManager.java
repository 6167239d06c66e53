package plugin.siren.Utils.Alchemy;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.metadata.ItemDisplayMetadata;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.AlchemyConfig;
import plugin.siren.Utils.Config.DwellingConfig;
import plugin.siren.Utils.Fields.HerbVariety;
import plugin.siren.Utils.Text;

/**
 * Item ids, outcome rolls, pill/herb metadata helpers, and reagent consumption for alchemy.
 * Config is read on each call.
 */
public final class AlchemyManager {

    public static final String HERB_ITEM_ID = "Cultivation_SpiritHerb";

    public static final String[] PILL_EFFECTS = {
        "qigain",
        "ritualspeed",
        "tribulationshield",
        "clearmind",
        "mending"
    };

    private AlchemyManager() {
    }

    /**
     * Resolve recipe effect keys to item ids, null when an effect does not map to an item.
     */
    @Nullable
    public static String pillItemIdForEffect(@Nullable String effect) {
        if (effect == null) {
            return null;
        }
        return switch (effect.toLowerCase(Locale.ROOT)) {
            case "qigain" -> "Cultivation_QiGatheringPill";
            case "ritualspeed" -> "Cultivation_ClarityPill";
            case "tribulationshield" -> "Cultivation_TribulationWardPill";
            case "clearmind" -> "Cultivation_ClearMindPill";
            case "mending" -> "Cultivation_MeridianMendingPill";
            default -> null;
        };
    }

    @Nonnull
    private static AlchemyConfig config() {
        return Cultivation.getAlchemyConfig().get();
    }

    public static boolean isEnabled() {
        return config().isAlchemyEnabled();
    }

    public static final class RollResult {

        private final boolean success;
        private final boolean botch;
        @Nullable
        private final PillGrade grade;

        private RollResult(boolean success, boolean botch, @Nullable PillGrade grade) {
            this.success = success;
            this.botch = botch;
            this.grade = grade;
        }

        static RollResult success(PillGrade grade) {
            return new RollResult(true, false, grade);
        }

        static RollResult failure(boolean botch) {
            return new RollResult(false, botch, null);
        }

        public boolean isSuccess() {
            return success;
        }

        public boolean isBotch() {
            return botch;
        }

        @Nonnull
        public PillGrade getGrade() {
            return grade == null ? PillGrade.LOW : grade;
        }
    }

    /**
     * Roll the refine outcome using rates from {@link AlchemyConfig}, failure first, then grade
     * from a weighted herb and mastery score.
     */
    @Nonnull
    public static RollResult rollOutcome(float herbQualityAvg01, float masteryLadderFraction) {
        AlchemyConfig config = config();
        herbQualityAvg01 = clamp01(herbQualityAvg01);
        masteryLadderFraction = clamp01(masteryLadderFraction);

        float failChance = config.getRefineBaseFailureChance()
            - config.getRefineMasteryFailureReductionAtMax() * masteryLadderFraction
            - config.getRefineHerbQualityFailureReduction() * herbQualityAvg01;
        failChance = Math.max(config.getRefineMinFailureChance(), Math.min(1.0F, failChance));
        if (ThreadLocalRandom.current().nextFloat() < failChance) {
            return RollResult.failure(rollBotch());
        }

        float wHerb = config.getGradeHerbWeight();
        float wMastery = config.getGradeMasteryWeight();
        float wSum = wHerb + wMastery;
        float score = wSum > 0.0F
            ? (herbQualityAvg01 * wHerb + masteryLadderFraction * wMastery) / wSum
            : 0.0F;
        score += (ThreadLocalRandom.current().nextFloat() - 0.5F)
            * 2.0F * config.getGradeRandomJitter();
        score = clamp01(score);

        PillGrade grade;
        if (score >= config.getGradeThresholdPerfect()) {
            grade = PillGrade.PERFECT;
        } else if (score >= config.getGradeThresholdHigh()) {
            grade = PillGrade.HIGH;
        } else if (score >= config.getGradeThresholdMid()) {
            grade = PillGrade.MID;
        } else {
            grade = PillGrade.LOW;
        }
        return RollResult.success(grade);
    }

    public static float getPotency(@Nonnull PillGrade grade) {
        return config().getGradePotency(grade);
    }

    /**
     * Decide whether a failed refine is a botch, per config.
     */
    public static boolean rollBotch() {
        return ThreadLocalRandom.current().nextFloat() < config().getRefineBotchChanceOfFailure();
    }

    private static float clamp01(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    /**
     * @return the alchemy metadata on a stack, or null when absent.
     */
    @Nullable
    public static AlchemyPillMetadata readPillMetadata(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        return stack.getFromMetadataOrNull(AlchemyPillMetadata.KEYED_CODEC);
    }

    /**
     * @return the grade on a stack, or LOW when absent.
     */
    @Nonnull
    public static PillGrade readGrade(@Nullable ItemStack stack) {
        AlchemyPillMetadata meta = readPillMetadata(stack);
        return meta == null ? PillGrade.LOW : meta.getGrade();
    }

    /**
     * Return a copy of the stack stamped with the given grade and an ItemDisplayMetadata name
     * and description.
     */
    @Nonnull
    public static ItemStack stampGrade(@Nonnull ItemStack stack, @Nonnull PillGrade grade) {
        ItemStack stamped = stack.withMetadata(AlchemyPillMetadata.KEY,
            AlchemyPillMetadata.CODEC, new AlchemyPillMetadata(grade));
        return composePillDisplay(stamped, grade);
    }

    /**
     * @return the herb quality metadata on a stack, or null when absent.
     */
    @Nullable
    public static AlchemyHerbMetadata readHerbMetadata(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        return stack.getFromMetadataOrNull(AlchemyHerbMetadata.KEYED_CODEC);
    }

    /**
     * @return the herb quality on a stack in 0-1, or the default quality when absent.
     */
    public static float readHerbQuality(@Nullable ItemStack stack) {
        AlchemyHerbMetadata meta = readHerbMetadata(stack);
        return meta == null ? new AlchemyHerbMetadata().getQuality() : meta.getQuality();
    }

    /**
     * Return a copy of the herb stack stamped with the given quality and an ItemDisplayMetadata
     * name and description.
     */
    @Nonnull
    public static ItemStack stampHerbQuality(@Nonnull ItemStack stack, float quality) {
        ItemStack stamped = stack.withMetadata(AlchemyHerbMetadata.KEY,
            AlchemyHerbMetadata.CODEC, new AlchemyHerbMetadata(quality));
        return composeHerbDisplay(stamped, quality);
    }

    @Nonnull
    private static ItemStack composePillDisplay(@Nonnull ItemStack stack, @Nonnull PillGrade grade) {
        ItemDisplayMetadata display = new ItemDisplayMetadata();
        display.setName(Message.join(Text.of(grade.getTranslationKey()),
            Message.raw(" "), stack.getItem().getTranslationMessage()));
        display.setDescription(Text.of("server.cultivation.alchemy.pill.gradeDescription")
            .param("grade", Text.of(grade.getTranslationKey()))
            .param("potency", String.valueOf(Math.round(getPotency(grade) * 100.0F))));
        return stack.withMetadata("ItemDisplay", ItemDisplayMetadata.CODEC, display);
    }

    @Nonnull
    private static ItemStack composeHerbDisplay(@Nonnull ItemStack stack, float quality) {
        ItemDisplayMetadata display = new ItemDisplayMetadata();
        display.setName(stack.getItem().getTranslationMessage());
        Message description = Text.of("server.cultivation.alchemy.herb.qualityDescription")
            .param("quality", String.valueOf(Math.round(clamp01(quality) * 100.0F)));
        HerbVariety variety = HerbVariety.forItemId(stack.getItemId());
        if (variety != null && variety.getElement() != null) {
            description = Message.join(description, Message.raw(" "),
                Text.of("server.cultivation.alchemy.herb.elementDescription")
                    .param("element", Text.of(variety.getElement().getTranslationKey())));
        }
        display.setDescription(description);
        return stack.withMetadata("ItemDisplay", ItemDisplayMetadata.CODEC, display);
    }

    /**
     * Result of consuming herbs for a refine, the quantity-weighted average herb quality
     * and the number actually taken.
     */
    public static final class HerbConsumeResult {

        private final float qualityAvg;
        private final int count;

        private HerbConsumeResult(float qualityAvg, int count) {
            this.qualityAvg = qualityAvg;
            this.count = count;
        }

        public float getQualityAvg() {
            return qualityAvg;
        }

        public int getCount() {
            return count;
        }
    }

    /**
     * Consume spirit herbs from the player's inventory, averaging quality across the herbs taken.
     * Nothing is removed when the total is insufficient.
     *
     * @return the consumed average quality and count, or null when not enough herbs are available.
     */
    @Nullable
    public static HerbConsumeResult consumeHerbs(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                 @Nonnull Ref<EntityStore> ref,
                                                 int required) {
        return consumeHerbs(accessor, ref, required, null);
    }

    /**
     * Consume spirit herbs, scaling each herb's quality by its variety's affinity for the
     * target effect before the quantity-weighted average. The base herb
     * ({@link HerbVariety#BASE}) is neutral and always weights 1.0. A null target effect is
     * the same as the overload above (all herbs weight 1.0).
     *
     * @return the consumed average quality and count, or null when not enough herbs.
     */
    @Nullable
    public static HerbConsumeResult consumeHerbs(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                 @Nonnull Ref<EntityStore> ref,
                                                 int required,
                                                 @Nullable String targetEffect) {
        InventoryComponent.Hotbar hotbar = accessor.getComponent(ref,
            InventoryComponent.Hotbar.getComponentType());
        if (hotbar == null || required <= 0) {
            return null;
        }
        InventoryComponent.Storage storage = accessor.getComponent(ref,
            InventoryComponent.Storage.getComponentType());
        ItemContainer[] containers = storage == null
            ? new ItemContainer[] {hotbar.getInventory()}
            : new ItemContainer[] {hotbar.getInventory(), storage.getInventory()};

        int available = 0;
        for (ItemContainer container : containers) {
            available += countHerbs(container);
        }
        if (available < required) {
            return null;
        }
        int remaining = required;
        float weightedQualitySum = 0.0F;
        for (ItemContainer container : containers) {
            if (remaining <= 0) {
                break;
            }
            short capacity = container.getCapacity();
            for (short slot = 0; slot < capacity && remaining > 0; slot++) {
                ItemStack stack = container.getItemStack(slot);
                if (stack == null || stack.isEmpty()) {
                    continue;
                }
                HerbVariety variety = HerbVariety.forItemId(stack.getItemId());
                if (variety == null) {
                    continue;
                }
                int quantity = stack.getQuantity();
                int take = Math.min(remaining, quantity);
                float quality = readHerbQuality(stack);
                float weight = affinityWeight(variety, targetEffect);
                float weightedQuality = quality * weight;
                ItemStackSlotTransaction tx = container.removeItemStackFromSlot(slot, stack, take);
                if (tx.succeeded()) {
                    weightedQualitySum += weightedQuality * take;
                    remaining -= take;
                }
            }
        }
        int taken = required - remaining;
        if (taken <= 0) {
            return null;
        }
        return new HerbConsumeResult(clamp01(weightedQualitySum / taken), taken);
    }

    /**
     * Quality multiplier a herb of this variety has for a specific alchemy brew, the matched or
     * mismatched multiplier from config. The base herb is neutral and weights 1.0. A null
     * target effect also weights 1.0.
     */
    private static float affinityWeight(@Nonnull HerbVariety variety, @Nullable String targetEffect) {
        if (targetEffect == null || variety == HerbVariety.BASE) {
            return 1.0F;
        }
        DwellingConfig config = Cultivation.getDwellingConfig().get();
        return variety.favors(targetEffect)
            ? config.getHerbAffinityMatchedMultiplier()
            : config.getHerbAffinityMismatchedMultiplier();
    }

    private static int countHerbs(@Nonnull ItemContainer container) {
        int count = 0;
        short capacity = container.getCapacity();
        for (short slot = 0; slot < capacity; slot++) {
            ItemStack stack = container.getItemStack(slot);
            if (stack == null || stack.isEmpty() || HerbVariety.forItemId(stack.getItemId()) == null) {
                continue;
            }
            count += stack.getQuantity();
        }
        return count;
    }

    /**
     * Award a stamped pill to the player, hotbar first then storage.
     *
     * @return true when the pill was placed.
     */
    public static boolean awardPill(@Nonnull ComponentAccessor<EntityStore> accessor,
                                    @Nonnull Ref<EntityStore> ref,
                                    @Nonnull String itemId,
                                    @Nonnull PillGrade grade) {
        InventoryComponent.Hotbar hotbar = accessor.getComponent(ref,
            InventoryComponent.Hotbar.getComponentType());
        if (hotbar == null) {
            return false;
        }
        ItemStack pill = stampGrade(new ItemStack(itemId, 1), grade);
        ItemStackTransaction tx = hotbar.getInventory().addItemStack(pill);
        if (tx.getRemainder() == null) {
            return true;
        }
        InventoryComponent.Storage storage = accessor.getComponent(ref,
            InventoryComponent.Storage.getComponentType());
        if (storage == null) {
            return false;
        }
        ItemStackTransaction tx2 = storage.getInventory().addItemStack(tx.getRemainder());
        return tx2.getRemainder() == null;
    }
}
