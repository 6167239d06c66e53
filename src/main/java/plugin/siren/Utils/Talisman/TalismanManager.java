/*
 * Creates, grades, labels and spends inscribed talisman items. First, rollOutcome decides whether
 * an inscription succeeds and which grade it gets, using mastery and affinity fractions. Next,
 * consumeMaterials takes talisman paper from the hotbar and storage. Then awardTalisman builds the
 * item, stamps it and places it in the inventory. On later uses, consumeCharge lowers the stored
 * charges. Per-grade charges and potency, thresholds and chances all come from the shared
 * TalismanConfig, read again on every call.
 */
package plugin.siren.Utils.Talisman;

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
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Config.TalismanConfig;
import plugin.siren.Utils.Text;

public final class TalismanManager {

    public static final String MATERIAL_ITEM_ID = "Cultivation_TalismanPaper";

    public static final String EFFECT_EXPLOSIVE = "explosive";
    public static final String EFFECT_FLYING_SWORD_RECALL = "flyingswordrecall";
    public static final String EFFECT_BARRIER = "barrier";
    public static final String EFFECT_FORMATION_FLAG = "formationflag";
    public static final String EFFECT_BREATH_CONCEALING = "breathconcealing";
    public static final String EFFECT_CONCEALING = "concealing";
    public static final String EFFECT_CLOUDSTEP = "cloudstep";

    /**
     * Lists the seven lowercase ids that talismanItemIdForId maps to item ids.
     */
    public static final String[] TALISMAN_IDS = {
            EFFECT_EXPLOSIVE, EFFECT_FLYING_SWORD_RECALL, EFFECT_BARRIER,
            EFFECT_FORMATION_FLAG, EFFECT_BREATH_CONCEALING, EFFECT_CONCEALING, EFFECT_CLOUDSTEP
    };

    /**
     * The qualities a grade scales on a given talisman; gradeDimensionsFor picks which of them
     * apply.
     */
    public enum GradeDimension { CHARGES, POTENCY, DURATION }

    private static final Set<GradeDimension> DEFAULT_DIMENSIONS = Set.of(GradeDimension.CHARGES, GradeDimension.POTENCY);
    private static final Set<GradeDimension> DURATION_DIMENSIONS = Set.of(GradeDimension.CHARGES, GradeDimension.DURATION);

    private TalismanManager() {}

    /**
     * Only the two concealing talismans scale duration instead of potency. The match is exact and
     * case-sensitive, so a mixed-case id gets the default set even though talismanItemIdForId
     * would accept it.
     */
    @Nonnull
    public static Set<GradeDimension> gradeDimensionsFor(@Nullable String talismanId) {
        return (EFFECT_BREATH_CONCEALING.equals(talismanId) || EFFECT_CONCEALING.equals(talismanId))
                ? DURATION_DIMENSIONS
                : DEFAULT_DIMENSIONS;
    }

    /**
     * Lowercases the id before matching, so "Barrier" and "barrier" both map to the same item. A
     * null or unrecognised id yields null.
     */
    @Nullable
    public static String talismanItemIdForId(@Nullable String talismanId) {
        if (talismanId == null) return null;
        return switch (talismanId.toLowerCase(Locale.ROOT)) {
            case EFFECT_EXPLOSIVE -> "Cultivation_Talisman_Explosive";
            case EFFECT_FLYING_SWORD_RECALL -> "Cultivation_Talisman_FlyingSwordRecall";
            case EFFECT_BARRIER -> "Cultivation_Talisman_Barrier";
            case EFFECT_FORMATION_FLAG -> "Cultivation_Talisman_FormationFlag";
            case EFFECT_BREATH_CONCEALING -> "Cultivation_Talisman_BreathConcealing";
            case EFFECT_CONCEALING -> "Cultivation_Talisman_Concealing";
            case EFFECT_CLOUDSTEP -> "Cultivation_Talisman_Cloudstep";
            default -> null;
        };
    }

    public static boolean isKnownTalisman(@Nullable String talismanId) {
        return talismanItemIdForId(talismanId) != null;
    }

    /**
     * talismanId cannot be null when the concatenation runs, because isKnownTalisman already
     * rejected null.
     */
    @Nullable
    public static String nameTranslationKey(@Nullable String talismanId) {
        return isKnownTalisman(talismanId) ? "server.cultivation.talisman.name." + talismanId.toLowerCase(Locale.ROOT) : null;
    }

    @Nonnull
    private static TalismanConfig config() {
        return Cultivation.getTalismanConfig().get();
    }

    public static boolean isEnabled() {
        return config().isTalismanEnabled();
    }

    /**
     * Result of one inscription attempt. A botch is only possible on a failure, and a grade is
     * only set on a success.
     */
    public static final class RollResult {
        private final boolean success;
        private final boolean botch;
        @Nullable private final TalismanGrade grade;

        private RollResult(boolean success, boolean botch, @Nullable TalismanGrade grade) {
            this.success = success;
            this.botch = botch;
            this.grade = grade;
        }

        static RollResult success(TalismanGrade grade) {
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

        /**
         * A failed roll has no grade, so this returns LOW rather than null.
         */
        @Nonnull
        public TalismanGrade getGrade() {
            return grade == null ? TalismanGrade.LOW : grade;
        }
    }

    @Nonnull
    public static RollResult rollOutcome(float masteryLadderFraction, float affinityFraction01) {
        TalismanConfig cfg = config();
        masteryLadderFraction = clamp01(masteryLadderFraction);
        affinityFraction01 = clamp01(affinityFraction01);

        float failureChance = cfg.getInscribeBaseFailureChance()
                - cfg.getInscribeMasteryFailureReductionAtMax() * masteryLadderFraction;
        failureChance = Math.max(cfg.getInscribeMinFailureChance(), Math.min(1.0f, failureChance));

        // A failed roll makes a second, independent draw to decide whether the failure is a botch.
        if (ThreadLocalRandom.current().nextFloat() < failureChance) {
            return RollResult.failure(rollBotch());
        }

        float masteryWeight = cfg.getGradeMasteryWeight();
        float affinityWeight = cfg.getGradeAffinityWeight();
        // Weighted mean of mastery and affinity. For example, mastery 0.8 with weight 2 and
        // affinity 0.5 with weight 1 gives (1.6 + 0.5) / 3 = 0.7. When both weights are zero, the
        // score starts from 0.
        float weightSum = masteryWeight + affinityWeight;
        float raw = weightSum > 0.0f
                ? (masteryLadderFraction * masteryWeight + affinityFraction01 * affinityWeight) / weightSum
                : 0.0f;
        // Adds uniform jitter in [-j, +j) around the score, then clamps the result back to 0..1.
        raw += (ThreadLocalRandom.current().nextFloat() - 0.5f) * 2.0f * cfg.getGradeRandomJitter();
        raw = clamp01(raw);

        TalismanGrade grade;
        // Thresholds are tested from the highest down, so a score takes the best grade whose
        // threshold it reaches. A score of 0.7 with high at 0.65 and perfect at 0.9 gives HIGH.
        if (raw >= cfg.getGradeThresholdPerfect()) grade = TalismanGrade.PERFECT;
        else if (raw >= cfg.getGradeThresholdHigh()) grade = TalismanGrade.HIGH;
        else if (raw >= cfg.getGradeThresholdMid()) grade = TalismanGrade.MID;
        else grade = TalismanGrade.LOW;
        return RollResult.success(grade);
    }

    public static boolean rollBotch() {
        return ThreadLocalRandom.current().nextFloat() < config().getInscribeBotchChanceOfFailure();
    }

    /**
     * Returns the element's affinity relative to the strongest affinity. For example, strongest 40
     * and element 10 give 0.25. A missing component, no strongest element or a non-positive top
     * value gives a neutral 0.5.
     */
    public static float affinityFraction(@Nullable DaoComponent dao, @Nonnull DaoElement element) {
        if (dao == null) return 0.5f;
        DaoElement strongest = dao.getStrongestAffinity();
        if (strongest == null) return 0.5f;
        float top = dao.getAffinity(strongest);
        if (top <= 0.0f) return 0.5f;
        return clamp01(dao.getAffinity(element) / top);
    }

    private static float clamp01(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    public static int getCharges(@Nonnull TalismanGrade grade) {
        return config().getGradeCharges(grade);
    }

    public static float getPotency(@Nonnull TalismanGrade grade) {
        return config().getGradePotency(grade);
    }

    /**
     * Returns 0 for talismans without the DURATION dimension. Otherwise it returns the configured
     * base seconds scaled by the grade's potency: 60 s at potency 1.5 gives 90 s.
     */
    public static float getGrantedDurationSeconds(@Nullable String talismanId, @Nonnull TalismanGrade grade) {
        if (!gradeDimensionsFor(talismanId).contains(GradeDimension.DURATION)) return 0.0f;
        return baseDurationSeconds(talismanId) * getPotency(grade);
    }

    private static float baseDurationSeconds(@Nullable String talismanId) {
        TalismanConfig cfg = config();
        if (EFFECT_BREATH_CONCEALING.equals(talismanId)) return cfg.getBreathConcealingBaseDurationSeconds();
        if (EFFECT_CONCEALING.equals(talismanId)) return cfg.getConcealingBaseDurationSeconds();
        return 0.0f;
    }

    @Nullable
    public static TalismanMetadata readMetadata(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        return (TalismanMetadata) stack.getFromMetadataOrNull(TalismanMetadata.KEYED_CODEC);
    }

    /**
     * A stack with no inscription reads as LOW grade.
     */
    @Nonnull
    public static TalismanGrade readGrade(@Nullable ItemStack stack) {
        TalismanMetadata meta = readMetadata(stack);
        return meta == null ? TalismanGrade.LOW : meta.getGrade();
    }

    /**
     * A stack without inscription metadata counts as having one charge.
     */
    public static int readRemainingCharges(@Nullable ItemStack stack) {
        TalismanMetadata meta = readMetadata(stack);
        return meta == null ? 1 : meta.getRemainingCharges();
    }

    @Nullable
    public static DaoElement readElement(@Nullable ItemStack stack) {
        TalismanMetadata meta = readMetadata(stack);
        return meta == null ? null : meta.getElement();
    }

    /**
     * Writes grade, the grade's configured charge count and element into the stack's metadata,
     * then rebuilds the display name and description. The returned stack carries both.
     */
    @Nonnull
    public static ItemStack stamp(@Nonnull ItemStack stack,
                                  @Nonnull String talismanId,
                                  @Nonnull TalismanGrade grade,
                                  @Nullable DaoElement element) {
        int charges = getCharges(grade);
        ItemStack stamped = stack.withMetadata(TalismanMetadata.KEY, TalismanMetadata.CODEC,
                new TalismanMetadata(grade, charges, element));
        return composeDisplay(stamped, talismanId, grade);
    }

    /**
     * Spends one charge and returns the updated stack. Null means either that the stack has no
     * inscription or that the last charge was just used. For example, 2 charges returns a stack
     * with 1, and 1 charge returns null.
     */
    @Nullable
    public static ItemStack consumeCharge(@Nonnull ItemStack stack, @Nonnull String talismanId) {
        TalismanMetadata meta = readMetadata(stack);
        if (meta == null) return null;

        int remaining = meta.getRemainingCharges() - 1;
        if (remaining <= 0) return null;

        TalismanMetadata updated = new TalismanMetadata(meta.getGrade(), remaining, meta.getElement());
        ItemStack stamped = stack.withMetadata(TalismanMetadata.KEY, TalismanMetadata.CODEC, updated);
        return composeDisplay(stamped, talismanId, meta.getGrade());
    }

    /**
     * Builds the name as "<grade> <item name>". The description shows the grade's configured
     * charge count and either duration or potency, matching gradeDimensionsFor.
     */
    @Nonnull
    private static ItemStack composeDisplay(@Nonnull ItemStack stack,
                                            @Nonnull String talismanId,
                                            @Nonnull TalismanGrade grade) {
        int charges = getCharges(grade);
        ItemDisplayMetadata display = new ItemDisplayMetadata();
        display.setName(Message.join(
                Text.of(grade.getTranslationKey()),
                Message.raw(" "),
                stack.getItem().getTranslationMessage()));
        if (gradeDimensionsFor(talismanId).contains(GradeDimension.DURATION)) {
            display.setDescription(Text.of("server.cultivation.talisman.item.gradeDescriptionDuration")
                    .param("grade", Text.of(grade.getTranslationKey()))
                    .param("charges", String.valueOf(charges))
                    .param("seconds", String.valueOf(Math.round(getGrantedDurationSeconds(talismanId, grade)))));
        } else {
            display.setDescription(Text.of("server.cultivation.talisman.item.gradeDescription")
                    .param("grade", Text.of(grade.getTranslationKey()))
                    .param("charges", String.valueOf(charges))
                    .param("potency", String.valueOf(Math.round(getPotency(grade) * 100.0f))));
        }
        return stack.withMetadata("ItemDisplay", ItemDisplayMetadata.CODEC, display);
    }

    /**
     * Returns the number of papers removed, or -1 when there is no hotbar, count is not positive,
     * or too few papers are held. Storage is optional, and the hotbar is searched first.
     */
    public static int consumeMaterials(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref, int count) {
        InventoryComponent.Hotbar hotbar = accessor.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        if (hotbar == null || count <= 0) return -1;

        InventoryComponent.Storage storage = accessor.getComponent(ref, InventoryComponent.Storage.getComponentType());
        ItemContainer[] containers = storage == null
                ? new ItemContainer[]{hotbar.getInventory()}
                : new ItemContainer[]{hotbar.getInventory(), storage.getInventory()};

        // Counts papers across all containers before removing anything, so a shortfall leaves the
        // inventory untouched.
        int totalHave = 0;
        for (ItemContainer container : containers) {
            totalHave += countMaterials(container);
        }
        if (totalHave < count) return -1;

        int remaining = count;
        for (ItemContainer container : containers) {
            if (remaining <= 0) break;
            short capacity = container.getCapacity();
            // Takes from each matching slot in order until the request is met. With count 5, a
            // hotbar stack of 3 and a storage stack of 4, it takes 3 and then 2. A slot that fails
            // to remove is skipped without lowering remaining.
            for (short slot = 0; slot < capacity && remaining > 0; slot++) {
                ItemStack slotStack = container.getItemStack(slot);
                if (slotStack == null || slotStack.isEmpty()) continue;
                if (!MATERIAL_ITEM_ID.equals(slotStack.getItemId())) continue;
                int take = Math.min(remaining, slotStack.getQuantity());
                ItemStackSlotTransaction tx = container.removeItemStackFromSlot(slot, slotStack, take);
                if (tx.succeeded()) remaining -= take;
            }
        }
        int taken = count - remaining;
        // If some removals failed, this can be less than count. It is -1 only when nothing was
        // taken.
        return taken > 0 ? taken : -1;
    }

    private static int countMaterials(@Nonnull ItemContainer container) {
        int total = 0;
        short capacity = container.getCapacity();
        for (short slot = 0; slot < capacity; slot++) {
            ItemStack slotStack = container.getItemStack(slot);
            if (slotStack == null || slotStack.isEmpty()) continue;
            if (MATERIAL_ITEM_ID.equals(slotStack.getItemId())) total += slotStack.getQuantity();
        }
        return total;
    }

    /**
     * Returns false when there is no hotbar or the id is unknown. The stamped single talisman goes
     * to the hotbar first, and any remainder goes to storage. The result is true only when nothing
     * is left over.
     */
    public static boolean awardTalisman(@Nonnull ComponentAccessor<EntityStore> accessor,
                                        @Nonnull Ref<EntityStore> ref,
                                        @Nonnull String talismanId,
                                        @Nonnull TalismanGrade grade,
                                        @Nullable DaoElement element) {
        InventoryComponent.Hotbar hotbar = accessor.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        if (hotbar == null) return false;
        String itemId = talismanItemIdForId(talismanId);
        if (itemId == null) return false;

        ItemStack talisman = stamp(new ItemStack(itemId, 1), talismanId, grade, element);
        ItemStackTransaction tx = hotbar.getInventory().addItemStack(talisman);
        if (tx.getRemainder() == null) return true;

        InventoryComponent.Storage storage = accessor.getComponent(ref, InventoryComponent.Storage.getComponentType());
        if (storage == null) return false;
        ItemStackTransaction overflow = storage.getInventory().addItemStack(tx.getRemainder());
        return overflow.getRemainder() == null;
    }
}
