/*
 * Defines hooks that let a source shape a cultivator's numbers, each given an entity-store
 * accessor and the cultivator's ref so the source can read whatever components it needs when
 * asked. Every hook has an identity default: 1.0f for the float scales, false for the flags, and
 * an empty immutable list for traits and bonuses. An implementation that overrides nothing
 * therefore changes no result.
 */
package plugin.siren.API;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Dao.DaoElement;

/**
 * A contribution to a cultivator's numbers, registered with
 * {@link CultivationAPI#registerModifierSource}. Multipliers of all sources are multiplied together,
 * flags hold when any source sets them, traits and bonuses are collected from all. Every method has
 * a neutral default, so a source overrides only what it changes.
 */
public interface CultivationModifierSource {

    /**
     * Under a product, two sources returning 1.5f and 0.8f give 1.5 × 0.8 = 1.2, a twenty percent
     * gain overall.
     */
    default float qiGainMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        return 1.0f;
    }

    /**
     * The meditatingInLava argument lets a source scale lava meditation apart from ordinary
     * meditation, returning 1.0f for the case it leaves alone.
     */
    default float meditationQiMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                         @Nonnull Ref<EntityStore> ref, boolean meditatingInLava) {
        return 1.0f;
    }

    default float damageDealtMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                        @Nonnull Ref<EntityStore> ref) {
        return 1.0f;
    }

    default float unarmedDamageMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                          @Nonnull Ref<EntityStore> ref) {
        return 1.0f;
    }

    /**
     * A 0.0f here zeroes the whole product, whatever the other sources return, e.g. 0 × 2.0 = 0.
     */
    default float damageTakenMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                        @Nonnull Ref<EntityStore> ref) {
        return 1.0f;
    }

    default float chargeSecondsMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                          @Nonnull Ref<EntityStore> ref) {
        return 1.0f;
    }

    /**
     * The element argument lets one source scale each DaoElement separately; return 1.0f for
     * elements the source does not touch.
     */
    default float daoAffinityMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                        @Nonnull Ref<EntityStore> ref, @Nonnull DaoElement element) {
        return 1.0f;
    }

    /**
     * towardYin gives the direction of the shift, so a source can speed one side and slow the
     * other.
     */
    default float alignmentShiftMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                           @Nonnull Ref<EntityStore> ref, boolean towardYin) {
        return 1.0f;
    }

    default float yinYangBalanceToleranceMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                    @Nonnull Ref<EntityStore> ref) {
        return 1.0f;
    }

    /** Below 1 makes breakthrough and advancement rituals shorter. */
    default float ritualDifficultyMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                             @Nonnull Ref<EntityStore> ref) {
        return 1.0f;
    }

    default float auraScaleMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                      @Nonnull Ref<EntityStore> ref) {
        return 1.0f;
    }

    /**
     * Compare against the given cause id and return false for ids the source does not handle, so
     * it grants no unintended immunity.
     */
    default boolean isImmuneToDamageCause(@Nonnull ComponentAccessor<EntityStore> accessor,
                                          @Nonnull Ref<EntityStore> ref, @Nonnull String damageCauseId) {
        return false;
    }

    default boolean ignoresDaoElementLock(@Nonnull ComponentAccessor<EntityStore> accessor,
                                          @Nonnull Ref<EntityStore> ref) {
        return false;
    }

    default boolean canMeditateInLava(@Nonnull ComponentAccessor<EntityStore> accessor,
                                      @Nonnull Ref<EntityStore> ref) {
        return false;
    }

    /** Lines describing what the source does for this cultivator. */
    @Nonnull
    default List<Message> traits(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        // List.of() is immutable, so code using this default result must copy it before adding
        // lines.
        return List.of();
    }

    /** The source's stat bonuses, listed on the bonuses page. */
    @Nonnull
    default List<CultivationBonus> bonuses(@Nonnull ComponentAccessor<EntityStore> accessor,
                                           @Nonnull Ref<EntityStore> ref) {
        return List.of();
    }
}
