package plugin.siren.Utils.Quest;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.ThreadLocalRandom;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Faction.FactionId;
import plugin.siren.Utils.Faction.FactionManager;
import plugin.siren.Utils.Journal.JournalManager;
import plugin.siren.Utils.Manual.ManualManager;
import plugin.siren.Utils.Manual.ManualRegistry;
import plugin.siren.Utils.Market.MarketCurrency;
import plugin.siren.Utils.TechniqueUnlockManager;

/**
 * Quest-reward factories: {@link #qi}, {@link #spiritStones}, {@link #manual},
 * {@link #arcaneKnowledge}, {@link #lore} and {@link #factionStanding} each build a
 * {@link QuestReward} for a {@link QuestChain}.
 *
 * <p>{@link #applyRewards} grants every reward whose {@link QuestReward#maskBit() bit} is not yet
 * set in the progress's reward mask, and sets the bit of each reward that settles.
 */
public final class QuestRewards {

    private QuestRewards() {
    }

    /** Slots in the claimed-rewards mask, one per reward kind. */
    public static final int BIT_QI = 0;
    public static final int BIT_CURRENCY = 1;
    public static final int BIT_MANUAL = 2;
    public static final int BIT_ARCANE = 3;
    public static final int BIT_LORE = 4;
    public static final int BIT_FACTION = 5;

    /** Journal kind recorded by {@link #lore}; the chain id is passed as the entry's param. */
    public static final String JOURNAL_KIND_QUEST_COMPLETE = "cultivation:questComplete";

    /**
     * Grant every reward the player has not yet taken, then store the updated mask. A reward that
     * throws is logged and left unsettled, while the rewards after it still grant; a settled
     * reward records its bit so it is never paid twice.
     *
     * @return {@code true} only when every reward now carries its bit.
     */
    static boolean applyRewards(@Nonnull ComponentAccessor<EntityStore> store,
                             @Nonnull Ref<EntityStore> ref, @Nonnull QuestProgress progress,
                             @Nonnull QuestChain chain) {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        int mask = progress.getRewardMask();
        boolean allSettled = true;
        for (QuestReward reward : chain.getRewards()) {
            int bit = 1 << reward.maskBit();
            if ((mask & bit) != 0) {
                // Settled on an earlier turn-in.
                continue;
            }
            boolean settled;
            try {
                settled = reward.grant(store, ref, playerRef);
            } catch (Throwable thrown) {
                Cultivation.LOGGER.atWarning().withCause(thrown).log(
                        "A reward component of quest chain '%s' threw while granting - it stays owed"
                        + " and will be retried.", chain.getId());
                settled = false;
            }
            if (settled) {
                mask |= bit;
            } else {
                allSettled = false;
            }
        }
        progress.setRewardMask(mask);
        return allSettled;
    }

    /** A flat Qi grant, banked through {@link CultivationManager#addQi}. */
    @Nonnull
    public static QuestReward qi(@Nonnull Supplier<Float> amount) {
        return new QuestReward() {
            @Override
            public int maskBit() {
                return BIT_QI;
            }

            @Override
            public boolean grant(@Nonnull ComponentAccessor<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref, @Nullable PlayerRef playerRef) {
                bankQi(store, ref, playerRef, amount.get());
                return true;
            }
        };
    }

    /**
     * Raise the player's standing with {@code factionId} by {@code amount} through
     * {@link FactionManager#addStanding}. {@code null}/non-positive amounts grant nothing and
     * still settle.
     */
    @Nonnull
    public static QuestReward factionStanding(@Nonnull FactionId factionId,
                                           @Nonnull Supplier<Float> amount) {
        return new QuestReward() {
            @Override
            public int maskBit() {
                return BIT_FACTION;
            }

            @Override
            public boolean grant(@Nonnull ComponentAccessor<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref, @Nullable PlayerRef playerRef) {
                Float value = amount.get();
                if (value != null && value > 0f) {
                    FactionManager.addStanding(store, ref, factionId, value, playerRef);
                }
                return true;
            }
        };
    }

    /**
     * A stack of {@code count} spirit stones. If neither the hotbar nor the storage takes the
     * stack, the grant reports failure and the reward stays owed.
     */
    @Nonnull
    public static QuestReward spiritStones(@Nonnull IntSupplier count) {
        return new QuestReward() {
            @Override
            public int maskBit() {
                return BIT_CURRENCY;
            }

            @Override
            public boolean grant(@Nonnull ComponentAccessor<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref, @Nullable PlayerRef playerRef) {
                int amount = count.getAsInt();
                if (amount <= 0) {
                    return true;
                }
                return grantItem(store, ref, new ItemStack(
                        "Cultivation_SpiritStone", amount));
            }
        };
    }

    /**
     * A manual, rolled with {@code chance}. A lost roll awards nothing and settles. On a won roll
     * the manual is {@code manualId} if given, otherwise {@link ManualRegistry#rollDrop}; a
     * blank or missing result falls back to {@code fallbackManualId}.
     */
    @Nonnull
    public static QuestReward manual(@Nonnull Supplier<Float> chance,
                                  @Nullable Supplier<String> manualId,
                                  @Nonnull Supplier<String> fallbackManualId) {
        return new QuestReward() {
            @Override
            public int maskBit() {
                return BIT_MANUAL;
            }

            @Override
            public boolean grant(@Nonnull ComponentAccessor<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref, @Nullable PlayerRef playerRef) {
                Float odds = chance.get();
                float roll = odds == null ? 0f : odds;
                if (roll < 1f && ThreadLocalRandom.current().nextFloat() >= roll) {
                    // Lottery lost: nothing is awarded, and the reward counts as settled.
                    return true;
                }
                String chosen = manualId != null ? manualId.get() : ManualRegistry.rollDrop();
                if (chosen == null || chosen.isBlank()) {
                    chosen = fallbackManualId.get();
                }
                return awardManualSettling(store, ref, chosen);
            }
        };
    }

    /**
     * Teach {@code techniqueId} through {@link TechniqueUnlockManager#grant}. If the technique
     * cannot be taught, the reward instead awards {@code fallbackManualId} and, once that
     * settles, banks {@code fallbackQi}. An unregistered technique id is logged and settles.
     */
    @Nonnull
    public static QuestReward arcaneKnowledge(@Nonnull Supplier<String> techniqueId,
                                           @Nonnull Supplier<String> fallbackManualId,
                                           @Nonnull Supplier<Float> fallbackQi) {
        return new QuestReward() {
            @Override
            public int maskBit() {
                return BIT_ARCANE;
            }

            @Override
            public boolean grant(@Nonnull ComponentAccessor<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref, @Nullable PlayerRef playerRef) {
                Technique technique = Technique.fromId(techniqueId.get());
                if (technique == null) {
                    Cultivation.LOGGER.atWarning().log(
                            "Quest reward names technique '%s', which nothing registered - the"
                            + " reward is treated as settled rather than pinning the run.",
                            techniqueId.get());
                    return true;
                }
                if (TechniqueUnlockManager.grant(store, ref, playerRef, technique,
                        "server.cultivation.quest.playerMsg.techniqueTaught")) {
                    return true;
                }
                if (!awardManualSettling(store, ref, fallbackManualId.get())) {
                    return false;
                }
                bankQi(store, ref, playerRef, fallbackQi.get());
                return true;
            }
        };
    }

    /**
     * Record the chain's journal entry when the journal is enabled. The chain id is passed as the
     * entry's param.
     */
    @Nonnull
    public static QuestReward lore(@Nonnull Supplier<String> chainIdParam) {
        return new QuestReward() {
            @Override
            public int maskBit() {
                return BIT_LORE;
            }

            @Override
            public boolean grant(@Nonnull ComponentAccessor<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref, @Nullable PlayerRef playerRef) {
                if (JournalManager.isEnabled()) {
                    String param = chainIdParam.get();
                    JournalManager.record(store, ref, JOURNAL_KIND_QUEST_COMPLETE,
                            param == null ? "" : param, "");
                }
                return true;
            }
        };
    }

    /** Shared by {@link #qi} and the {@link #arcaneKnowledge} fallback. */
    private static void bankQi(@Nonnull ComponentAccessor<EntityStore> store,
                            @Nonnull Ref<EntityStore> ref, @Nullable PlayerRef playerRef,
                            @Nullable Float amount) {
        if (amount == null || amount <= 0f) {
            return;
        }
        CultivationComponent cultivation =
                store.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation == null) {
            return;
        }
        CultivationManager.addQi(store, ref, cultivation, amount, playerRef);
    }

    /**
     * Award {@code manualId} and report whether the reward may settle. A blank id settles as a
     * no-op; an unavailable manual (disabled manuals or unknown id) is logged and settles;
     * otherwise the result of {@link ManualManager#award} decides.
     */
    private static boolean awardManualSettling(@Nonnull ComponentAccessor<EntityStore> store,
                                            @Nonnull Ref<EntityStore> ref,
                                            @Nullable String manualId) {
        if (manualId == null || manualId.isBlank()) {
            return true;
        }
        if (!ManualManager.isEnabled() || ManualRegistry.byItemId(manualId) == null) {
            Cultivation.LOGGER.atWarning().log(
                    "Quest reward names manual '%s', which is unavailable - the reward is treated"
                    + " as settled rather than pinning the run.", manualId);
            return true;
        }
        return ManualManager.award(store, ref, manualId);
    }

    /**
     * Whether {@code stack} reached the player's inventory: hotbar first, storage second.
     */
    private static boolean grantItem(@Nonnull ComponentAccessor<EntityStore> store,
                                  @Nonnull Ref<EntityStore> ref, @Nonnull ItemStack stack) {
        InventoryComponent.Hotbar hotbar =
                store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        if (hotbar != null && MarketCurrency.grantItem(hotbar.getInventory(), stack)) {
            return true;
        }
        InventoryComponent.Storage storage =
                store.getComponent(ref, InventoryComponent.Storage.getComponentType());
        return storage != null && MarketCurrency.grantItem(storage.getInventory(), stack);
    }
}
