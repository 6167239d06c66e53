package plugin.siren.API;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Realms.CultivationRealm;

/**
 * Replaces the built-in realm-and-stage progression with another plugin's (installed through
 * {@link CultivationAPI#setProgressionProvider}). While one is installed, levels, progress ("Qi"),
 * readiness, ritual lengths, rank labels and the realm-equivalent all come from it, and completed
 * rituals and demotions are handed to it.
 */
public interface ProgressionProvider {

    int getLevel(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref);

    int getMaxLevel();

    boolean isMaxLevel(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref);

    /** The progress held toward the next step. */
    float getProgress(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref);

    /** The progress the next step needs; {@code Float.MAX_VALUE} at the top. */
    float getProgressRequiredForNext(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref);

    void addProgress(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref, float amount,
                     @Nullable PlayerRef playerRef);

    /** The cultivation realm the player's progression counts as, for realm-gated features. */
    @Nonnull
    CultivationRealm getEquivalentRealm(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref);

    @Nonnull
    Message getRankLabel(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref);

    @Nullable
    default Message getSubRankLabel(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        return null;
    }

    /** The rank label of a level (for leaderboard snapshots), or {@code null} to use the stored realm. */
    @Nullable
    default Message getRankLabelForLevel(int level) {
        return null;
    }

    @Nullable
    default Message getSubRankLabelForLevel(int level) {
        return null;
    }

    boolean isReadyForBreakthrough(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref);

    boolean isReadyForAdvancement(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref);

    float getBreakthroughDurationSeconds(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref);

    float getAdvancementDurationSeconds(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref);

    void completeBreakthrough(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                              @Nullable PlayerRef playerRef);

    void completeAdvancement(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                             @Nullable PlayerRef playerRef);

    /** A failed ritual sets the player back ({@code breakthrough} for a failed breakthrough). */
    void demote(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                @Nullable PlayerRef playerRef, boolean breakthrough);

    /** Bonus max health; by default the configured health per level times the level. */
    default float getHealthBonus(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                 float configuredHealthPerLevel) {
        return getLevel(store, ref) * configuredHealthPerLevel;
    }

    /** Damage multiplier; by default one plus the configured percent per level times the level. */
    default float getDamageMultiplier(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                      float configuredDamagePercentPerLevel) {
        return 1.0f + getLevel(store, ref) * (configuredDamagePercentPerLevel / 100.0f);
    }
}
