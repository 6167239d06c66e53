package plugin.siren.Utils.Forging;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.ForgingConfig;
import plugin.siren.Utils.ItemDisplayComposer;

/**
 * Headless forging mechanics: which items can be tiered, which material is needed to reach the next
 * tier, the success-vs-failure roll plus its failure effect (demote a tier / botch), the success
 * grade roll, and material consumption.
 *
 * <p>Tier is an absolute item level: success ⇒ the item is stamped with the target tier at the
 * {@linkplain ForgeGrade rolled grade}; failure ⇒ the item may <em>demote</em> one tier (the item is
 * never destroyed). Rates and thresholds live in {@link plugin.siren.Utils.Config.ForgingConfig}.
 */
public final class ForgingManager {

    /** Forgeable item IDs. */
    public static final String[] FORGEABLE_ITEM_IDS = {
            "Cultivation_Weapon_SpiritForgedBlade",
            "Cultivation_Armor_SpiritWovenRobe"
    };

    /** Material band for early tiers (common materials). */
    public static final String MATERIAL_COMMON = "Cultivation_ForgingMaterial_Common";
    /** Material band for mid tiers (refined materials). */
    public static final String MATERIAL_REFINED = "Cultivation_ForgingMaterial_Refined";
    /** Material band for the late tiers (pristine materials). */
    public static final String MATERIAL_PRISTINE = "Cultivation_ForgingMaterial_Pristine";

    /**
     * The material item required for a given <b>target</b> tier: common below tier 3, refined for
     * tiers 3–4, pristine from tier 5 up.
     */
    @Nonnull
    public static String materialBandFor(int targetTier) {
        if (targetTier >= 5) {
            return MATERIAL_PRISTINE;
        }
        if (targetTier >= 3) {
            return MATERIAL_REFINED;
        }
        return MATERIAL_COMMON;
    }

    /**
     * Normalised material quality of a {@linkplain #materialBandFor band}, feeding the grade roll:
     * common ⇒ {@code 0}, refined ⇒ {@code 0.5}, pristine ⇒ {@code 1}.
     */
    public static float materialQualityFraction(int targetTier) {
        String band = materialBandFor(targetTier);
        if (MATERIAL_PRISTINE.equals(band)) {
            return 1.0f;
        }
        if (MATERIAL_REFINED.equals(band)) {
            return 0.5f;
        }
        return 0.0f;
    }

    private ForgingManager() {
    }

    /** @return {@code true} iff {@code itemId} is one of {@link #FORGEABLE_ITEM_IDS} (case-insensitive). */
    public static boolean isForgeable(@Nullable String itemId) {
        if (itemId == null) {
            return false;
        }
        for (String id : FORGEABLE_ITEM_IDS) {
            if (id.equalsIgnoreCase(itemId)) {
                return true;
            }
        }
        return false;
    }

    @Nonnull
    private static ForgingConfig config() {
        return Cultivation.getForgingConfig().get();
    }

    /** @return {@code true} iff forging mechanics are globally enabled. */
    public static boolean isEnabled() {
        return config().isForgingEnabled();
    }

    /** @return the forge metadata on {@code stack}, or {@code null} if it was never forged. */
    @Nullable
    public static ForgeMetadata readMetadata(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        return stack.getFromMetadataOrNull(ForgeMetadata.KEYED_CODEC);
    }

    /** @return the item's current forge tier, or {@code 0} (unforged). */
    public static int getTier(@Nullable ItemStack stack) {
        ForgeMetadata meta = readMetadata(stack);
        return meta == null ? 0 : Math.max(0, meta.getTier());
    }

    /** @return the item's forged grade, or {@link ForgeGrade#LOW} if it was never forged. */
    @Nonnull
    public static ForgeGrade getGrade(@Nullable ItemStack stack) {
        ForgeMetadata meta = readMetadata(stack);
        return meta == null ? ForgeGrade.LOW : meta.getGrade();
    }

    /** @return the next tier this item would forge to ({@code currentTier + 1}). */
    public static int getTargetTier(@Nullable ItemStack stack) {
        return getTier(stack) + 1;
    }

    /**
     * Outcome of a forge attempt: a success carries a {@link ForgeGrade}; a failure may be a botch.
     * Tier effects are applied by the caller via {@link #applySuccess} / {@link #applyFailure}, which
     * also refresh the item's display.
     */
    public static final class RollResult {
        private final boolean success;
        private final boolean botch;
        @Nullable
        private final ForgeGrade grade;

        private RollResult(boolean success, boolean botch, @Nullable ForgeGrade grade) {
            this.success = success;
            this.botch = botch;
            this.grade = grade;
        }

        static RollResult success(ForgeGrade grade) {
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

        /** @return the rolled grade on success, else {@link ForgeGrade#LOW}. */
        @Nonnull
        public ForgeGrade getGrade() {
            return grade == null ? ForgeGrade.LOW : grade;
        }
    }

    /**
     * Rolls a forge attempt to reach {@code targetTier}. First rolls failure against the configured
     * failure chance for the target tier; on success, rolls the grade (material quality + jitter vs.
     * the grade thresholds). On failure, rolls whether it {@code botch}es via {@link #rollBotch()}.
     */
    @Nonnull
    public static RollResult rollOutcome(int targetTier) {
        ForgingConfig cfg = config();
        if (ThreadLocalRandom.current().nextFloat() < cfg.getForgeFailureChance(targetTier)) {
            return RollResult.failure(rollBotch());
        }

        float material = clamp01(materialQualityFraction(targetTier));
        float weight = cfg.getGradeMaterialWeight();
        float base = weight > 0 ? material : 0.0f;
        float jitter = (ThreadLocalRandom.current().nextFloat() - 0.5f) * 2.0f
                * cfg.getGradeRandomJitter();
        float roll = clamp01(base + jitter);

        ForgeGrade grade;
        if (roll >= cfg.getGradeThresholdPerfect()) {
            grade = ForgeGrade.PERFECT;
        } else if (roll >= cfg.getGradeThresholdHigh()) {
            grade = ForgeGrade.HIGH;
        } else if (roll >= cfg.getGradeThresholdMid()) {
            grade = ForgeGrade.MID;
        } else {
            grade = ForgeGrade.LOW;
        }
        return RollResult.success(grade);
    }

    /**
     * Rolls whether a forge failure is a botch, against the configured botch chance of failure.
     *
     * @return {@code true} iff this failure escalates to a botch.
     */
    public static boolean rollBotch() {
        return ThreadLocalRandom.current().nextFloat() < config().getForgeBotchChanceOfFailure();
    }

    private static float clamp01(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }

    /**
     * Applies a successful forge: stamps {@code targetTier} (at least 1) and the rolled {@code grade},
     * then refreshes the item's display.
     */
    @Nonnull
    public static ItemStack applySuccess(@Nonnull ItemStack stack, int targetTier, @Nonnull ForgeGrade grade) {
        ForgeMetadata meta = new ForgeMetadata(Math.max(1, targetTier), grade);
        stack = stack.withMetadata("Forging", ForgeMetadata.CODEC, meta);
        return ItemDisplayComposer.refresh(stack);
    }

    /**
     * Applies a forge failure: if the config {@linkplain ForgingConfig#demotesOnFailure demotes} at
     * {@code targetTier}, the item's stored tier drops by one; dropping to zero clears the forge
     * metadata. Otherwise the item is returned untouched. Never destroys the item.
     */
    @Nonnull
    public static ItemStack applyFailure(@Nonnull ItemStack stack, int targetTier) {
        if (!config().demotesOnFailure(targetTier)) {
            return stack;
        }
        ForgeMetadata meta = readMetadata(stack);
        if (meta == null || meta.getTier() <= 0) {
            return stack;
        }
        int demoted = meta.getTier() - 1;
        if (demoted <= 0) {
            // Back to plain: clear the forge stamp entirely.
            stack = stack.withMetadata("Forging", ForgeMetadata.CODEC, null);
            return ItemDisplayComposer.refresh(stack);
        }
        meta.setTier(demoted);
        stack = stack.withMetadata("Forging", ForgeMetadata.CODEC, meta);
        return ItemDisplayComposer.refresh(stack);
    }

    /**
     * Consumes up to {@code required} units of {@code materialItemId} from the player's hotbar and then
     * storage.
     *
     * @return the number actually consumed, or {@code -1} if there is no hotbar, {@code required} is not
     *         positive, the player did not carry enough (nothing consumed), or nothing could be removed.
     */
    public static int consumeMaterials(@Nonnull ComponentAccessor<EntityStore> accessor,
                                       @Nonnull Ref<EntityStore> ref,
                                       @Nonnull String materialItemId,
                                       int required) {
        InventoryComponent.Hotbar hotbar = accessor.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        if (hotbar == null || required <= 0) {
            return -1;
        }
        InventoryComponent.Storage storage = accessor.getComponent(ref, InventoryComponent.Storage.getComponentType());
        ItemContainer[] containers = storage == null
                ? new ItemContainer[]{hotbar.getInventory()}
                : new ItemContainer[]{hotbar.getInventory(), storage.getInventory()};

        int available = 0;
        for (ItemContainer container : containers) {
            available += countMaterials(container, materialItemId);
        }
        if (available < required) {
            return -1;
        }

        int remaining = required;
        for (ItemContainer container : containers) {
            if (remaining <= 0) {
                break;
            }
            short capacity = container.getCapacity();
            for (short slot = 0; slot < capacity && remaining > 0; slot++) {
                ItemStack s = container.getItemStack(slot);
                if (s == null || s.isEmpty() || !materialItemId.equals(s.getItemId())) {
                    continue;
                }
                int take = Math.min(remaining, s.getQuantity());
                ItemStackSlotTransaction txn = container.removeItemStackFromSlot(slot, s, take);
                if (txn.succeeded()) {
                    remaining -= take;
                }
            }
        }
        int consumed = required - remaining;
        return consumed > 0 ? consumed : -1;
    }

    private static int countMaterials(@Nonnull ItemContainer container, @Nonnull String materialItemId) {
        int total = 0;
        short capacity = container.getCapacity();
        for (short slot = 0; slot < capacity; slot++) {
            ItemStack s = container.getItemStack(slot);
            if (s != null && !s.isEmpty() && materialItemId.equals(s.getItemId())) {
                total += s.getQuantity();
            }
        }
        return total;
    }

    /**
     * Places a forged item into the player's hotbar, spilling any remainder into storage if the hotbar
     * is full. Adds to the target containers directly.
     *
     * @return {@code true} iff the item fit somewhere.
     */
    public static boolean placeItem(@Nonnull ComponentAccessor<EntityStore> accessor,
                                    @Nonnull Ref<EntityStore> ref,
                                    @Nonnull ItemStack stack) {
        InventoryComponent.Hotbar hotbar = accessor.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        if (hotbar == null) {
            return false;
        }
        ItemStackTransaction txn = hotbar.getInventory().addItemStack(stack);
        if (txn.getRemainder() == null) {
            return true;
        }
        InventoryComponent.Storage storage = accessor.getComponent(ref, InventoryComponent.Storage.getComponentType());
        if (storage == null) {
            return false;
        }
        ItemStackTransaction spill = storage.getInventory().addItemStack(txn.getRemainder());
        return spill.getRemainder() == null;
    }
}
