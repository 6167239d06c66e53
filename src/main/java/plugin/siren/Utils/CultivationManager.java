/*
 * Holds the rules for cultivation progression: reading level, Qi and rank, turning gained Qi into
 * progress, completing or failing stage and realm steps, and recomputing the health and damage
 * bonuses that follow. Nearly every public method first asks CultivationAPI for a
 * ProgressionProvider. If one is registered, the method hands the question to it; otherwise it
 * works from the realm and stage enums stored on the CultivationComponent. Progress changes follow
 * a fixed order: a cancellable pre-event, the state change, applyRealmStats, skill points,
 * refreshHud, a particle, then a post-event. Both applyRealmStats and refreshHud first copy the
 * provider's view onto the component and record the leaderboard entry.
 */
package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.AnimationUtils;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.Modifier;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.StaticModifier;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationEvents;
import plugin.siren.API.ProgressionProvider;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.PillEffectComponent;
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.Config.BreakthroughConfig;
import plugin.siren.Utils.Config.CultivationConfig;
import plugin.siren.Utils.Config.RaceConfig;
import plugin.siren.Utils.Config.SkillTreeConfig;
import plugin.siren.Utils.Dao.DaoComprehensionManager;
import plugin.siren.Utils.Dao.DaoEnlightenmentManager;
import plugin.siren.Utils.Meridian.MeridianInjuryManager;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.UI.CultivationHud;

/**
 * Static-only helper with no mutable fields; all state lives in ECS components reached through the
 * store and ref passed to each call.
 */
public class CultivationManager {

    /**
     * Fixed keys for the two health modifiers. Reusing the same key on every recompute is what
     * lets putModifier and removeModifier address the modifier written by an earlier call instead
     * of adding another.
     */
    private static final String HEALTH_MODIFIER_KEY = "Cultivation_Health";
    private static final String RACE_HEALTH_MODIFIER_KEY = "Cultivation_Race_Health";
    /**
     * Lower bound for the race multiplier and the combined ritual speed multiplier in the duration
     * math. A 95% reduction still leaves 0.1 rather than 0.05, and a reduction of 100% or more
     * cannot produce a zero or negative duration.
     */
    private static final float MIN_BREAKTHROUGH_DURATION_MULTIPLIER = 0.1f;
    private static final String MEDITATION_ANIMATION_ID = "SitGround";
    /**
     * Particle effects spawned at the entity's position on a completed breakthrough and on a
     * completed advancement, respectively.
     */
    private static final String BREAKTHROUGH_CELEBRATION_PARTICLE_ID = "Cultivation_BreakthroughBeam";
    private static final String ADVANCEMENT_CELEBRATION_PARTICLE_ID = "Cultivation_AdvancementBeam";

    /**
     * Flattens realm and stage into one realm-major index. With four stages, realm ordinal 2 and
     * stage ordinal 1 give 2 * 4 + 1 = 9. This overload reads only the component and ignores any
     * provider; the store overload below adds that.
     */
    public static int getGlobalLevel(@Nonnull CultivationComponent component) {
        return (component.getRealm().ordinal() * CultivationStage.values().length) + component.getStage().ordinal();
    }

    /**
     * Inverse of getGlobalLevel: clamps into 0..realms*stages-1, then splits the value with
     * division and remainder. With four stages, 9 gives realm 2, stage 1. A value of -3 becomes
     * realm 0, stage 0, and anything past the top lands on the last realm and last stage.
     */
    public static void setGlobalLevel(@Nonnull CultivationComponent component, int level) {
        int stagesPerRealm = CultivationStage.values().length;
        int maxLevel = CultivationRealm.values().length * stagesPerRealm - 1;
        int clamped = Math.max(0, Math.min(level, maxLevel));
        component.setRealm(CultivationRealm.values()[clamped / stagesPerRealm]);
        component.setStage(CultivationStage.values()[clamped % stagesPerRealm]);
    }

    /**
     * Provider-aware level: the provider's own level when one is registered, otherwise the
     * flattened enum level.
     */
    public static int getGlobalLevel(@Nonnull ComponentAccessor<EntityStore> store,
                                     @Nonnull Ref<EntityStore> ref,
                                     @Nonnull CultivationComponent component) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        return provider == null ? getGlobalLevel(component) : provider.getLevel(store, ref);
    }

    /**
     * The native maximum is realms*stages-1, the same cap setGlobalLevel clamps to. With nine
     * realms and four stages that is 8 * 4 + 3 = 35.
     */
    public static int getMaxGlobalLevel() {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        if (provider != null) {
            return provider.getMaxLevel();
        }
        return (CultivationRealm.values().length - 1) * CultivationStage.values().length
                + (CultivationStage.values().length - 1);
    }

    /**
     * True only when the entity is at the last realm and the last stage together; the last stage
     * of an earlier realm is not max.
     */
    public static boolean isMaxLevel(@Nonnull CultivationComponent component) {
        CultivationRealm[] realms = CultivationRealm.values();
        CultivationStage[] stages = CultivationStage.values();
        return component.getRealm() == realms[realms.length - 1]
                && component.getStage() == stages[stages.length - 1];
    }

    /**
     * Provider-aware form. addQi checks this one, so when a provider is registered it decides when
     * Qi stops accumulating.
     */
    public static boolean isMaxLevel(@Nonnull ComponentAccessor<EntityStore> store,
                                     @Nonnull Ref<EntityStore> ref,
                                     @Nonnull CultivationComponent component) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        return provider == null ? isMaxLevel(component) : provider.isMaxLevel(store, ref);
    }

    /**
     * Current Qi, taken as the provider's progress value or the component's stored Qi. addQi uses
     * it for meridian headroom and for the total reported in QiGainEvent.
     */
    public static float getQi(@Nonnull ComponentAccessor<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref,
                              @Nonnull CultivationComponent component) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        return provider == null ? component.getQi() : provider.getProgress(store, ref);
    }

    /**
     * Without a provider this returns the component's stored realm, not getRealm(). With a
     * provider, the provider maps its own progress to a realm.
     */
    public static CultivationRealm getEffectiveRealm(@Nonnull ComponentAccessor<EntityStore> store,
                                                     @Nonnull Ref<EntityStore> ref,
                                                     @Nonnull CultivationComponent component) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        return provider == null ? component.getStoredRealm() : provider.getEquivalentRealm(store, ref);
    }

    /**
     * Mirrors the provider's realm ordinal and level onto the component, so code that reads only
     * the component sees them. With no provider it resets the view to (false, 0, 0), but only when
     * a view is currently set. Called at the start of refreshHud and applyRealmStats.
     */
    public static void syncProviderCache(@Nonnull ComponentAccessor<EntityStore> store,
                                          @Nonnull Ref<EntityStore> ref,
                                          @Nonnull CultivationComponent component) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        if (provider == null) {
            if (component.hasProviderView()) {
                component.setProviderView(false, 0, 0);
            }
            return;
        }
        component.setProviderView(true, provider.getEquivalentRealm(store, ref).ordinal(),
                provider.getLevel(store, ref));
    }

    /**
     * Without a provider, the realm's translation key becomes the label.
     */
    public static Message getRankLabel(@Nonnull ComponentAccessor<EntityStore> store,
                                       @Nonnull Ref<EntityStore> ref,
                                       @Nonnull CultivationComponent component) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        return provider == null ? Text.of(component.getRealm().getTranslationKey()) : provider.getRankLabel(store, ref);
    }

    /**
     * A null sub-rank from the provider becomes an empty message, so callers never receive null
     * from this method.
     */
    public static Message getSubRankLabel(@Nonnull ComponentAccessor<EntityStore> store,
                                          @Nonnull Ref<EntityStore> ref,
                                          @Nonnull CultivationComponent component) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        if (provider == null) {
            return Text.of(component.getStage().getTranslationKey());
        }
        Message label = provider.getSubRankLabel(store, ref);
        return label == null ? Message.empty() : label;
    }

    /**
     * Base cost before any per-entity reduction: base * realmMultiplier^realm * growthRate^stage,
     * and the last stage of a realm is multiplied again by the breakthrough multiplier. Example:
     * base 100, realm multiplier 10, growth 1.5, realm 1, stage 2 gives 100 * 10 * 2.25 = 2250. If
     * stage 2 were the last stage and the breakthrough multiplier were 3, the cost would be 6750.
     */
    public static float getQiRequiredForNext(@Nonnull CultivationComponent component) {
        // Float.MAX_VALUE marks that there is no next level; callers compare against it rather
        // than treating it as a real cost.
        if (isMaxLevel(component)) return Float.MAX_VALUE;
        CultivationConfig config = Cultivation.getCultivationConfig().get();
        int realmIndex    = component.getRealm().ordinal();
        int stageIndex    = component.getStage().ordinal();
        float cost = (float)(config.getBaseQiRequirement()
                * Math.pow(config.getRealmBaseMultiplier(), realmIndex)
                * Math.pow(config.getSubstageGrowthRate(), stageIndex));
        if (stageIndex == CultivationStage.values().length - 1) {
            cost *= config.getRealmBreakthroughMultiplier();
        }
        return cost;
    }

    /**
     * Adds the skill tree's Qi cost reduction to the native cost, while a provider supplies its
     * own figure with no reduction applied here. A 20% reduction turns 2250 into 2250 * 0.8 =
     * 1800.
     */
    public static float getQiRequiredForNext(@Nonnull ComponentAccessor<EntityStore> store,
                                             @Nonnull Ref<EntityStore> ref,
                                             @Nonnull CultivationComponent component) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        if (provider != null) return provider.getProgressRequiredForNext(store, ref);
        float cost = getQiRequiredForNext(component);
        // The sentinel is passed through unchanged, so a percentage reduction cannot turn it into
        // a finite cost.
        if (cost == Float.MAX_VALUE) return cost;
        SkillTreeComponent tree = store.getComponent(ref, SkillTreeComponent.getComponentType());
        if (tree == null) return cost;
        return cost * (1f - SkillTreeManager.getQiCostReductionPercent(tree) / 100f);
    }

    /**
     * Scales a raw Qi amount by every bonus, lets listeners veto or rewrite it, and clips it to
     * the meridian ceiling. It then stores the amount and returns what was actually added, which
     * is 0 when nothing was. Non-positive input and a maxed entity return 0 before any multiplier
     * is read.
     */
    public static float addQi(@Nonnull ComponentAccessor<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref,
                              @Nonnull CultivationComponent component,
                              float amount,
                              @Nullable PlayerRef ownerRef) {
        if (amount <= 0) return 0f;
        if (isMaxLevel(store, ref, component)) return 0f;
        RaceConfig raceConfig = Cultivation.getRaceConfig(getRace(store, ref));
        // Multipliers stack multiplicatively in this order: race percent, skill tree, active
        // pills, sect contribution, Dao balance, heavenly Dao fraction, then CultivationModifiers.
        // Example: 10 Qi with a 20% race bonus and a 1.5 skill tree multiplier becomes 10 * 1.2 *
        // 1.5 = 18 before the later factors.
        amount *= 1f + (raceConfig.getQiGainRatePercentBonus() / 100f);
        SkillTreeComponent tree = store.getComponent(ref, SkillTreeComponent.getComponentType());
        if (tree != null) amount *= SkillTreeManager.getQiGainMultiplier(tree);
        PillEffectComponent pillEffects = store.getComponent(ref, PillEffectComponent.getComponentType());
        // Pill multipliers are evaluated against the current wall-clock time, so the factor
        // depends on which pills are active at the moment of the gain.
        if (pillEffects != null) amount *= pillEffects.getActiveQiMultiplier(System.currentTimeMillis());
        // The sect bonus is looked up by the owning player's UUID. It applies only when a valid
        // PlayerRef is passed; a null or invalid owner skips it.
        if (ownerRef != null && ownerRef.isValid()) {
            float contributionBonusPercent =
                    SectManager.getQiBonusPercent(ownerRef.getUuid());
            if (contributionBonusPercent > 0F) {
                amount *= 1f + (contributionBonusPercent / 100f);
            }
        }
        DaoComponent dao = store.getComponent(ref, DaoComponent.getComponentType());
        if (dao != null) amount *= DaoManager.getBalanceQiMultiplier(dao, component);
        // A zero heavenly fraction leaves the amount unchanged; a full fraction adds the
        // configured at-max percentage.
        float heavenlyFraction = DaoComprehensionManager.getHeavenlyFraction(store, ref);
        amount *= 1f + heavenlyFraction
                * (Cultivation.getDaoComprehensionConfig().get()
                        .getHeavenlyDaoQiGainPercentAtMax() / 100f);
        amount *= CultivationModifiers.qiGain(store, ref);
        CultivationEvents.PreQiGainEvent preEvent =
                new CultivationEvents.PreQiGainEvent(ref, ownerRef, amount);
        // A listener returning false cancels the gain outright. Otherwise the listener's possibly
        // edited amount replaces the computed one and is checked again for being non-positive.
        if (!CultivationEvents.firePreQiGain(preEvent)) return 0f;
        amount = preEvent.amount();
        if (amount <= 0) return 0f;
        // A ceiling of Float.MAX_VALUE means no meridian limit. Otherwise the gain is cut to the
        // remaining headroom and the player is notified. For example, ceiling 100, current 95 and
        // an amount of 18 store only 5; at or above the ceiling nothing is stored.
        float qiCeiling = MeridianInjuryManager
                .getQiCeiling(store, ref, component);
        if (qiCeiling < Float.MAX_VALUE) {
            float current = getQi(store, ref, component);
            float headroom = Math.max(0f, qiCeiling - current);
            if (amount > headroom) {
                amount = headroom;
                MeridianInjuryManager
                        .notifyDantianCeilingRefused(store, ref, ownerRef);
                if (amount <= 0) return 0f;
            }
        }
        // Progress goes to the provider when one is present, else to the component. The HUD
        // refresh and QiGainEvent come afterwards, so listeners see the new total.
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        if (provider != null) provider.addProgress(store, ref, amount, ownerRef);
        else component.addQi(amount);
        refreshHud(store, ref, component);
        CultivationEvents.fireQiGain(new CultivationEvents.QiGainEvent(ref,
                ownerRef, amount, getQi(store, ref, component)));
        return amount;
    }

    /**
     * Keeps the shortest breakthrough time. A negative stored value means no time has been
     * recorded yet, and non-positive elapsed times are ignored.
     */
    public static void recordBreakthroughCompletion(
            @Nonnull ComponentAccessor<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull CultivationComponent cultivation,
            float elapsedSeconds) {
        if (elapsedSeconds <= 0f) return;

        if (cultivation.getFastestBreakthroughSeconds() < 0
                || elapsedSeconds < cultivation.getFastestBreakthroughSeconds()) {
            cultivation.setFastestBreakthroughSeconds(elapsedSeconds);
        }
    }

    /**
     * Keeps the longest meditation session. It reads the session length from the state component,
     * so it must run while that value still holds the finished session.
     */
    public static void recordMeditationStreakEnd(
            @Nonnull ComponentAccessor<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull CultivationComponent cultivation,
            @Nonnull CultivationStateComponent state) {
        float sessionSeconds = state.getMeditationSeconds();
        if (sessionSeconds > cultivation.getLongestMeditationStreakSeconds()) {
            cultivation.setLongestMeditationStreakSeconds(sessionSeconds);
        }
    }

    /**
     * Breakthrough is the realm-crossing step and is allowed only at PEAK; advancement below
     * covers every other stage, so at most one of the two is true for a given entity. This form
     * ignores the skill tree reduction, which the store overload applies.
     */
    public static boolean isReadyForBreakthrough(@Nonnull CultivationComponent component) {
        if (isMaxLevel(component)) return false;

        return component.getStage() == CultivationStage.PEAK
                && component.getQi() >= getQiRequiredForNext(component);
    }

    /**
     * Without a provider the threshold includes the skill tree reduction. A skill tree can
     * therefore make an entity ready here while the component-only overload still says no.
     */
    public static boolean isReadyForBreakthrough(@Nonnull ComponentAccessor<EntityStore> store,
                                                  @Nonnull Ref<EntityStore> ref,
                                                  @Nonnull CultivationComponent component) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        if (provider != null) return provider.isReadyForBreakthrough(store, ref);
        if (isMaxLevel(component)) return false;
        return component.getStage() == CultivationStage.PEAK
                && component.getQi() >= getQiRequiredForNext(store, ref, component);
    }

    /**
     * Mirror of isReadyForBreakthrough for the within-realm step: any stage except PEAK, with
     * enough Qi.
     */
    public static boolean isReadyForAdvancement(@Nonnull CultivationComponent component) {
        if (isMaxLevel(component)) return false;

        return component.getStage() != CultivationStage.PEAK
                && component.getQi() >= getQiRequiredForNext(component);
    }

    public static boolean isReadyForAdvancement(@Nonnull ComponentAccessor<EntityStore> store,
                                                 @Nonnull Ref<EntityStore> ref,
                                                 @Nonnull CultivationComponent component) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        if (provider != null) return provider.isReadyForAdvancement(store, ref);
        if (isMaxLevel(component)) return false;
        return component.getStage() != CultivationStage.PEAK
                && component.getQi() >= getQiRequiredForNext(store, ref, component);
    }

    /**
     * Ritual length is base * realmMultiplier^realm, scaled by the race reduction (floored at
     * 0.1), the ritual speed multiplier (also floored) and any active pill ritual multiplier.
     * Example: base 30, multiplier 1.5, realm 2 gives 67.5 s. A 20% race reduction makes that 54
     * s, and a combined speed of 0.5 makes it 27 s.
     */
    public static float getBreakthroughDurationSeconds(@Nonnull ComponentAccessor<EntityStore> store,
                                                        @Nonnull Ref<EntityStore> ref,
                                                        @Nonnull CultivationComponent component) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        if (provider != null) return provider.getBreakthroughDurationSeconds(store, ref);
        BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
        int realmIndex = component.getRealm().ordinal();
        float baseSeconds = (float)(config.getBreakthroughBaseSeconds()
                * Math.pow(config.getBreakthroughDurationRealmMultiplier(), realmIndex));
        RaceConfig raceConfig = Cultivation.getRaceConfig(getRace(store, ref));
        float raceMultiplier = Math.max(MIN_BREAKTHROUGH_DURATION_MULTIPLIER, 1f - (raceConfig.getBreakthroughDurationPercentReduction() / 100f));
        float skillTreeMultiplier = getRitualSpeedMultiplier(store, ref);
        return baseSeconds * raceMultiplier * skillTreeMultiplier
                * getPillRitualMultiplier(store, ref);
    }

    /**
     * Same formula as the breakthrough duration, using the advancement base and realm multiplier.
     * The race factor here also reads the breakthrough duration reduction.
     */
    public static float getAdvancementDurationSeconds(@Nonnull ComponentAccessor<EntityStore> store,
                                                       @Nonnull Ref<EntityStore> ref,
                                                       @Nonnull CultivationComponent component) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        if (provider != null) return provider.getAdvancementDurationSeconds(store, ref);
        BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
        int realmIndex = component.getRealm().ordinal();
        float baseSeconds = (float)(config.getAdvancementBaseSeconds()
                * Math.pow(config.getAdvancementDurationRealmMultiplier(), realmIndex));
        RaceConfig raceConfig = Cultivation.getRaceConfig(getRace(store, ref));
        float raceMultiplier = Math.max(MIN_BREAKTHROUGH_DURATION_MULTIPLIER, 1f - (raceConfig.getBreakthroughDurationPercentReduction() / 100f));
        float skillTreeMultiplier = getRitualSpeedMultiplier(store, ref);
        return baseSeconds * raceMultiplier * skillTreeMultiplier
                * getPillRitualMultiplier(store, ref);
    }

    /**
     * With no pill component the factor is 1. Unlike the race and speed factors, the pill factor
     * is not floored.
     */
    private static float getPillRitualMultiplier(
            @Nonnull ComponentAccessor<EntityStore> store,
            @Nonnull Ref<EntityStore> ref) {
        PillEffectComponent pillEffects = store.getComponent(ref, PillEffectComponent.getComponentType());
        if (pillEffects == null) return 1f;
        return pillEffects.getActiveRitualMultiplier(System.currentTimeMillis());
    }

    /**
     * CultivationModifiers.ritualDifficulty feeds this speed and also the tribulation damage, so
     * one modifier changes both. The product is floored at 0.1: a 0.2 tree speed with 0.3
     * difficulty gives 0.06, which is raised to 0.1.
     */
    private static float getRitualSpeedMultiplier(
            @Nonnull ComponentAccessor<EntityStore> store,
            @Nonnull Ref<EntityStore> ref) {
        float modifierSpeed = CultivationModifiers.ritualDifficulty(store, ref);
        SkillTreeComponent tree = store.getComponent(ref, SkillTreeComponent.getComponentType());
        float treeSpeed = tree == null ? 1f : SkillTreeManager.getRitualSpeedMultiplier(tree);
        return Math.max(MIN_BREAKTHROUGH_DURATION_MULTIPLIER, treeSpeed * modifierSpeed);
    }

    /**
     * Entities without a RaceComponent are treated as HUMAN, so race config lookups always have a
     * race to use.
     */
    @Nonnull
    public static PlayerRace getRace(@Nonnull ComponentAccessor<EntityStore> store,
                                     @Nonnull Ref<EntityStore> ref) {
        RaceComponent raceComponent = store.getComponent(ref, RaceComponent.getComponentType());
        return raceComponent == null ? PlayerRace.HUMAN : raceComponent.getRace();
    }

    /**
     * Per-strike damage as a percentage: base percent * realmMultiplier^realm, raised by the karma
     * and heavenly Dao fractions, scaled by ritual difficulty and, when reclusive mode is on, by
     * its multiplier. Example: 10% with multiplier 1.2 at realm 2 gives 14.4%. A karma fraction of
     * 0.5 with a 40% at-max bonus then makes 14.4 * 1.2 = 17.28%.
     */
    public static float getTribulationDamagePercent(@Nonnull ComponentAccessor<EntityStore> store,
                                                    @Nonnull Ref<EntityStore> ref,
                                                    int realmIndex,
                                                    float damagePercent, BreakthroughConfig config) {
        float scaled = damagePercent
                * (float) Math.pow(config.getTribulationDamageRealmMultiplier(), realmIndex);
        DaoComponent karmaDao = store.getComponent(ref, DaoComponent.getComponentType());
        float karma = karmaDao == null ? 0f : DaoManager.getKarmaFraction(karmaDao);
        if (karma > 0f) {
            scaled *= 1f + karma
                    * (Cultivation.getDaoConfig().get()
                            .getKarmaTribulationDamagePercentAtMax() / 100f);
        }
        float heavenlyFraction = DaoComprehensionManager.getHeavenlyFraction(store, ref);
        if (heavenlyFraction > 0f) {
            scaled *= 1f + heavenlyFraction
                    * (Cultivation.getDaoComprehensionConfig().get()
                            .getHeavenlyDaoTribulationDamagePercentAtMax() / 100f);
        }
        scaled *= CultivationModifiers.ritualDifficulty(store, ref);
        if (ReclusiveManager.isEnabled()) {
            scaled *= ReclusiveManager.getTribulationDamageMultiplier();
        }
        return scaled;
    }

    /**
     * Spacing between strikes. Extra strikes from karma (counted only while karma is enabled) and
     * from heavenly Dao are spread over the same duration. Example: a 60 s duration and a 10 s
     * base interval give 6 strikes; 2 extra strikes make 8, so the interval becomes 60 / 8 = 7.5
     * s.
     */
    public static float getTribulationStrikeIntervalSeconds(
            @Nonnull ComponentAccessor<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            BreakthroughConfig config,
            float durationSeconds) {
        float base = config.getTribulationStrikeIntervalSeconds();
        // A non-positive base or duration skips the extra-strike math, which divides by both.
        if (base <= 0f || durationSeconds <= 0f) {
            return applyReclusiveIntervalMultiplier(base);
        }

        DaoComponent dao = store.getComponent(ref, DaoComponent.getComponentType());
        float extraStrikes = (dao == null || !DaoManager.isKarmaEnabled())
                ? 0f
                : DaoManager.getKarmaFraction(dao)
                        * Cultivation.getDaoConfig().get()
                                .getKarmaTribulationExtraStrikesAtMax();
        extraStrikes += DaoComprehensionManager.getHeavenlyFraction(store, ref)
                * Cultivation.getDaoComprehensionConfig().get()
                        .getHeavenlyDaoTribulationExtraStrikesAtMax();
        if (extraStrikes <= 0f) {
            return applyReclusiveIntervalMultiplier(base);
        }
        float baseStrikes = durationSeconds / base;
        return applyReclusiveIntervalMultiplier(durationSeconds / (baseStrikes + extraStrikes));
    }

    /**
     * The interval is divided by the multiplier, so a reclusive multiplier of 2 halves the spacing
     * and roughly doubles the strike count.
     */
    private static float applyReclusiveIntervalMultiplier(float intervalSeconds) {
        return ReclusiveManager.isEnabled()
                ? intervalSeconds / ReclusiveManager.getTribulationIntervalMultiplier()
                : intervalSeconds;
    }

    /**
     * Preview without running a ritual: strikes = round(duration / spacing), at least 1, and a
     * non-positive spacing counts as one strike. With 60 s, 7.5 s spacing and 14.4% per strike,
     * that is 8 strikes and 115.2% of max health in total.
     */
    public static TribulationEstimate estimateTribulationOutcome(
            @Nonnull ComponentAccessor<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull CultivationComponent cultivation,
            BreakthroughConfig config) {
        int realmIndex = cultivation.getRealm().ordinal();
        float perStrikePercent = getTribulationDamagePercent(
                store, ref, realmIndex, config.getTribulationDamagePercentOfMaxHealth(), config);
        float durationSeconds = getBreakthroughDurationSeconds(store, ref, cultivation);
        float spacing = getTribulationStrikeIntervalSeconds(store, ref, config, durationSeconds);
        int strikes = spacing > 0f
                ? Math.max(1, Math.round(durationSeconds / spacing))
                : 1;
        return new TribulationEstimate(perStrikePercent, strikes, perStrikePercent * strikes);
    }

    /**
     * Percentages are of max health, as taken from getTribulationDamagePercentOfMaxHealth;
     * totalPercent is perStrikePercent times expectedStrikes.
     */
    public record TribulationEstimate(float perStrikePercent, int expectedStrikes,
                                       float totalPercent) {}

    /**
     * Finishes a realm breakthrough. With a provider, the pre-event carries the current realm as
     * both from and to, plus the provider's cost, and the provider performs the change. This class
     * then only reapplies stats, grants rewards, refreshes and fires the post-event with the realm
     * read afterwards.
     */
    public static void completeBreakthrough(@Nonnull ComponentAccessor<EntityStore> store,
                                            @Nonnull Ref<EntityStore> ref,
                                            @Nonnull CultivationComponent component,
                                            @Nullable PlayerRef playerRef) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        if (provider != null) {
            CultivationRealm fromRealm = provider.getEquivalentRealm(store, ref);
            CultivationEvents.PreBreakthroughEvent preEvt =
                    new CultivationEvents.PreBreakthroughEvent(ref, playerRef, fromRealm,
                            fromRealm, provider.getProgressRequiredForNext(store, ref));
            if (!CultivationEvents.firePreBreakthrough(preEvt)) return;
            provider.completeBreakthrough(store, ref, playerRef);
            applyRealmStats(store, ref, component);
            grantSkillPoints(store, ref, true);
            TechniqueUnlockManager.grantBreakthroughArt(store, ref, playerRef);
            DaoEnlightenmentManager.gainHeavenly(store, ref,
                    Cultivation.getDaoComprehensionConfig().get()
                            .getHeavenlyDaoPerBreakthrough(),
                    playerRef);
            refreshHud(store, ref, component);
            spawnCelebrationParticle(store, ref, BREAKTHROUGH_CELEBRATION_PARTICLE_ID);
            CultivationEvents.fireBreakthrough(new CultivationEvents.BreakthroughEvent(ref,
                    playerRef, provider.getEquivalentRealm(store, ref)));
            return;
        }
        // Native path. The cost includes the skill tree reduction, and a listener may cancel it or
        // replace it through qiCost(). Qi above the cost carries over, and a cost above current Qi
        // leaves 0, never a negative value.
        float cost = getQiRequiredForNext(store, ref, component);
        CultivationRealm fromRealm = component.getRealm();
        CultivationRealm toRealm = CultivationRealm.values()[fromRealm.ordinal() + 1];
        CultivationEvents.PreBreakthroughEvent preEvt =
                new CultivationEvents.PreBreakthroughEvent(ref, playerRef, fromRealm, toRealm, cost);
        if (!CultivationEvents.firePreBreakthrough(preEvt)) return;
        cost = preEvt.qiCost();
        component.setQi(Math.max(0f, component.getQi() - cost));
        // Stats, skill points and the HUD are updated after the stage change so they read the new
        // realm; the post-event also reports the realm after the move.
        advanceStage(component);
        applyRealmStats(store, ref, component);
        grantSkillPoints(store, ref, true);

        refreshHud(store, ref, component);
        spawnCelebrationParticle(store, ref, BREAKTHROUGH_CELEBRATION_PARTICLE_ID);

        if (playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(Text
                    .of("server.cultivation.playerMsg.breakthrough")
                    .param("realm", Text.of(component.getRealm().getTranslationKey())));
        }

        TechniqueUnlockManager.grantBreakthroughArt(store, ref, playerRef);
        DaoEnlightenmentManager.gainHeavenly(store, ref,
                Cultivation.getDaoComprehensionConfig().get()
                        .getHeavenlyDaoPerBreakthrough(),
                playerRef);

        CultivationEvents.fireBreakthrough(new CultivationEvents.BreakthroughEvent(ref,
                playerRef, component.getRealm()));
    }

    /**
     * Within-realm counterpart of completeBreakthrough, with the same order of steps. In the
     * provider path, the component's current stage is passed as both from and to stage, and the
     * skill point grant leaves out the breakthrough bonus.
     */
    public static void completeAdvancement(@Nonnull ComponentAccessor<EntityStore> store,
                                           @Nonnull Ref<EntityStore> ref,
                                           @Nonnull CultivationComponent component,
                                           @Nullable PlayerRef playerRef) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        if (provider != null) {
            CultivationRealm fromRealm = provider.getEquivalentRealm(store, ref);
            CultivationEvents.PreAdvancementEvent preEvt =
                    new CultivationEvents.PreAdvancementEvent(ref, playerRef, fromRealm,
                            component.getStage(), component.getStage(),
                            provider.getProgressRequiredForNext(store, ref));
            if (!CultivationEvents.firePreAdvancement(preEvt)) return;
            provider.completeAdvancement(store, ref, playerRef);
            applyRealmStats(store, ref, component);
            grantSkillPoints(store, ref, false);
            DaoEnlightenmentManager.gainHeavenly(store, ref,
                    Cultivation.getDaoComprehensionConfig().get()
                            .getHeavenlyDaoPerAdvancement(),
                    playerRef);
            refreshHud(store, ref, component);
            spawnCelebrationParticle(store, ref, ADVANCEMENT_CELEBRATION_PARTICLE_ID);
            CultivationEvents.fireAdvancement(new CultivationEvents.AdvancementEvent(ref,
                    playerRef, provider.getEquivalentRealm(store, ref), component.getStage()));
            return;
        }
        // The target is the next stage in the same realm. Qi is reduced by the possibly rewritten
        // cost, floored at 0, before advanceStage moves the stage.
        float cost = getQiRequiredForNext(store, ref, component);
        CultivationStage fromStage = component.getStage();
        CultivationStage toStage = CultivationStage.values()[fromStage.ordinal() + 1];
        CultivationEvents.PreAdvancementEvent preEvt =
                new CultivationEvents.PreAdvancementEvent(ref, playerRef, component.getRealm(),
                        fromStage, toStage, cost);
        if (!CultivationEvents.firePreAdvancement(preEvt)) return;
        cost = preEvt.qiCost();
        component.setQi(Math.max(0f, component.getQi() - cost));
        advanceStage(component);
        applyRealmStats(store, ref, component);
        grantSkillPoints(store, ref, false);

        refreshHud(store, ref, component);
        spawnCelebrationParticle(store, ref, ADVANCEMENT_CELEBRATION_PARTICLE_ID);

        if (playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(Text
                    .of("server.cultivation.playerMsg.advancement")
                    .param("realm", Text.of(component.getRealm().getTranslationKey()))
                    .param("stage", Text.of(component.getStage().getTranslationKey())));
        }

        DaoEnlightenmentManager.gainHeavenly(store, ref,
                Cultivation.getDaoComprehensionConfig().get()
                        .getHeavenlyDaoPerAdvancement(),
                playerRef);

        CultivationEvents.fireAdvancement(new CultivationEvents.AdvancementEvent(ref,
                playerRef, component.getRealm(), component.getStage()));
    }

    /**
     * Handles a failed ritual. The provider path delegates the drop to the provider and always
     * revokes skill points afterwards.
     */
    public static void demoteStage(@Nonnull ComponentAccessor<EntityStore> store,
                                   @Nonnull Ref<EntityStore> ref,
                                   @Nonnull CultivationComponent component,
                                   @Nullable PlayerRef playerRef,
                                   boolean isBreakthrough) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        if (provider != null) {
            CultivationRealm fromRealm = provider.getEquivalentRealm(store, ref);
            if (!CultivationEvents.firePreDemotion(
                    new CultivationEvents.PreDemotionEvent(ref, playerRef, fromRealm,
                            component.getStage(), component.getStage(), isBreakthrough))) {
                return;
            }
            provider.demote(store, ref, playerRef, isBreakthrough);
            revokeSkillPoints(store, ref);
            applyRealmStats(store, ref, component);
            refreshHud(store, ref, component);
            CultivationEvents.fireDemotion(new CultivationEvents.DemotionEvent(ref,
                    playerRef, provider.getEquivalentRealm(store, ref), component.getStage(),
                    component.getStage(), isBreakthrough));
            return;
        }
        // The native path drops one stage within the realm and never lowers the realm. At the
        // first stage the stage stays, only Qi is cleared, and the player receives the NoDemotion
        // message.
        CultivationStage[] stages = CultivationStage.values();
        CultivationStage previousStage = component.getStage();
        int newIndex = previousStage.ordinal() - 1;
        boolean stageChanged = newIndex >= 0;
        CultivationStage targetStage = stageChanged ? stages[newIndex] : previousStage;
        if (!CultivationEvents.firePreDemotion(
                new CultivationEvents.PreDemotionEvent(ref, playerRef, component.getRealm(),
                        previousStage, targetStage, isBreakthrough))) {
            return;
        }

        component.setStage(targetStage);
        // Qi is reset on every failure that passes the pre-event, including when the stage does
        // not move.
        component.setQi(0f);

        // Points are taken back only when a stage was actually lost, matching the per-advancement
        // grant.
        if (stageChanged) {
            revokeSkillPoints(store, ref);
        }

        applyRealmStats(store, ref, component);
        refreshHud(store, ref, component);

        if (playerRef != null && playerRef.isValid()) {
            String messageKey;
            if (stageChanged) {
                messageKey = isBreakthrough
                        ? "server.cultivation.playerMsg.breakthroughFailed"
                        : "server.cultivation.playerMsg.advancementFailed";
            } else {
                messageKey = isBreakthrough
                        ? "server.cultivation.playerMsg.breakthroughFailedNoDemotion"
                        : "server.cultivation.playerMsg.advancementFailedNoDemotion";
            }
            playerRef.sendMessage(Text.of(messageKey)
                    .param("realm", Text.of(component.getRealm().getTranslationKey()))
                    .param("stage", Text.of(component.getStage().getTranslationKey())));
        }

        CultivationEvents.fireDemotion(new CultivationEvents.DemotionEvent(ref, playerRef,
                component.getRealm(), previousStage, targetStage, isBreakthrough));
    }

    /**
     * Every step grants the per-advancement points, and a breakthrough adds the per-breakthrough
     * points: values of 1 and 2 would give 3 on a breakthrough. Entities without a skill tree get
     * nothing.
     */
    private static void grantSkillPoints(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref,
                                         boolean isBreakthrough) {
        SkillTreeComponent tree = store.getComponent(ref, SkillTreeComponent.getComponentType());
        if (tree == null) return;

        SkillTreeConfig config = Cultivation.getSkillTreeConfig().get();
        int points = config.getPointsPerAdvancement();
        if (isBreakthrough) {
            points += config.getPointsPerBreakthrough();
        }
        tree.addPoints(points);
    }

    /**
     * Revokes only the per-advancement amount, matching a demotion of one stage.
     */
    private static void revokeSkillPoints(ComponentAccessor<EntityStore> store, Ref<EntityStore> ref) {
        SkillTreeComponent tree = store.getComponent(ref, SkillTreeComponent.getComponentType());
        if (tree == null) return;
        tree.revokePoints(Cultivation.getSkillTreeConfig().get().getPointsPerAdvancement());
    }

    /**
     * Entities without a TransformComponent get no particle; otherwise the effect spawns at the
     * current position.
     */
    private static void spawnCelebrationParticle(
            @Nonnull ComponentAccessor<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull String particleId) {
        TransformComponent transform = store.getComponent(
                ref, TransformComponent.getComponentType());
        if (transform == null) {
            return;
        }
        ParticleUtil.spawnParticleEffect(
                particleId,
                transform.getPosition(),
                store);
    }

    /**
     * The provider view is synced first so the HUD and leaderboard read current values. The
     * leaderboard entry needs a valid PlayerRef component, and the HUD refresh needs a Player
     * whose custom HUD under this id is a CultivationHud. The state component may be null and is
     * passed on as it is.
     */
    public static void refreshHud(@Nonnull ComponentAccessor<EntityStore> store,
                                  @Nonnull Ref<EntityStore> ref,
                                  @Nonnull CultivationComponent component) {
        syncProviderCache(store, ref, component);
        PlayerRef leaderboardPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (leaderboardPlayerRef != null && leaderboardPlayerRef.isValid()) {
            CultivationLeaderboard.record(store, ref, leaderboardPlayerRef, component);
        }
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) return;

        CustomUIHud hud = player.getHudManager().getCustomHud("plugin.siren:cultivation_hud");
        if (hud instanceof CultivationHud cultivationHud) {
            CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
            cultivationHud.refresh(store, ref, component, state);
        }
    }

    /**
     * Moves one stage up. From the last stage it wraps to the first stage of the next realm and
     * returns true; otherwise it returns false. A next realm must exist when called from the last
     * stage, since the realm index is used unchecked.
     */
    private static boolean advanceStage(@Nonnull CultivationComponent component) {
        CultivationStage[] stages = CultivationStage.values();
        int nextStageIndex = component.getStage().ordinal() + 1;
        if (nextStageIndex >= stages.length) {
            CultivationRealm[] realms = CultivationRealm.values();
            int nextRealmIndex = component.getRealm().ordinal() + 1;
            component.setRealm(realms[nextRealmIndex]);
            component.setStage(stages[0]);
            return true;
        } else {
            component.setStage(stages[nextStageIndex]);
            return false;
        }
    }

    /**
     * Recomputes health and publishes damage after any level change. Health gets an additive max
     * bonus of level * healthPerLevel and a multiplicative race factor. For example, level 9 at 5
     * per level gives +45, and a 10% race bonus makes the factor 1.1, so 45 * 1.1 = 49.5 is
     * published.
     */
    public static void applyRealmStats(@Nonnull ComponentAccessor<EntityStore> store,
                                       @Nonnull Ref<EntityStore> ref,
                                       @Nonnull CultivationComponent component) {
        syncProviderCache(store, ref, component);
        PlayerRef leaderboardPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (leaderboardPlayerRef != null && leaderboardPlayerRef.isValid()) {
            CultivationLeaderboard.record(store, ref, leaderboardPlayerRef, component);
        }
        EntityStatMap statMap = store.getComponent(ref, EntityStatMap.getComponentType());
        if (statMap == null) return;

        CultivationConfig config = Cultivation.getCultivationConfig().get();
        int healthIndex = DefaultEntityStatTypes.getHealth();

        float healthBoost = getProgressionHealthBonus(store, ref, component,
                config.getHealthPerLevel());

        RaceConfig raceConfig = Cultivation.getRaceConfig(getRace(store, ref));
        float raceHealthMulti = 1f + (raceConfig.getHealthBonusPercent() / 100f);

        // When the bridge takes over health, both modifiers are removed instead of written, while
        // the combined bonus is still published to it.
        if (EndlessLevelingBridge.handsOffHealth()) {
            statMap.removeModifier(healthIndex, HEALTH_MODIFIER_KEY);
            statMap.removeModifier(healthIndex, RACE_HEALTH_MODIFIER_KEY);
        } else {
            StaticModifier healthModifier = new StaticModifier(Modifier.ModifierTarget.MAX,
                    StaticModifier.CalculationType.ADDITIVE, healthBoost);
            statMap.putModifier(healthIndex, HEALTH_MODIFIER_KEY, healthModifier);

            StaticModifier raceHealthModifier = new StaticModifier(Modifier.ModifierTarget.MAX,
                    StaticModifier.CalculationType.MULTIPLICATIVE, raceHealthMulti);
            statMap.putModifier(healthIndex, RACE_HEALTH_MODIFIER_KEY, raceHealthModifier);
        }
        // Runs in both branches, after the modifiers change.
        statMap.maximizeStatValue(healthIndex);
        EndlessLevelingBridge.publishHealth(store, ref, healthBoost * raceHealthMulti);
        EndlessLevelingBridge.publishDamage(store, ref,
                getDamageMultiplier(store, ref, component));
    }

    /**
     * The native bonus is linear in the global level; a provider receives the configured per-level
     * value and computes its own bonus.
     */
    public static float getProgressionHealthBonus(@Nonnull ComponentAccessor<EntityStore> store,
                                                  @Nonnull Ref<EntityStore> ref,
                                                  @Nonnull CultivationComponent component,
                                                  float configuredHealthPerLevel) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        return provider == null
                ? getGlobalLevel(component) * configuredHealthPerLevel
                : provider.getHealthBonus(store, ref, configuredHealthPerLevel);
    }

    /**
     * The native multiplier is 1 + level * percent / 100, so level 9 at 2% per level gives 1.18.
     */
    public static float getProgressionDamageMultiplier(@Nonnull ComponentAccessor<EntityStore> store,
                                                       @Nonnull Ref<EntityStore> ref,
                                                       @Nonnull CultivationComponent component,
                                                       float configuredDamagePercentPerLevel) {
        ProgressionProvider provider = CultivationAPI.getProgressionProvider();
        return provider == null
                ? 1f + getGlobalLevel(component) * (configuredDamagePercentPerLevel / 100f)
                : provider.getDamageMultiplier(store, ref, configuredDamagePercentPerLevel);
    }

    /**
     * Combines the progression multiplier with the race percent and the skill tree. For example,
     * 1.18 with a 10% race bonus gives 1.298, before the tree factor is applied.
     */
    public static float getDamageMultiplier(@Nonnull ComponentAccessor<EntityStore> store,
                                            @Nonnull Ref<EntityStore> ref,
                                            @Nonnull CultivationComponent component) {
        CultivationConfig config = Cultivation.getCultivationConfig().get();
        float damageMultiplier = getProgressionDamageMultiplier(store, ref, component,
                config.getDamagePercentPerLevel());

        RaceConfig raceConfig = Cultivation.getRaceConfig(getRace(store, ref));
        damageMultiplier *= 1f + (raceConfig.getDamageBonusPercent() / 100f);

        SkillTreeComponent tree = store.getComponent(ref, SkillTreeComponent.getComponentType());
        if (tree != null) {
            damageMultiplier *= SkillTreeManager.getDamageMultiplier(tree);
        }

        return damageMultiplier;
    }

    /**
     * Plays the meditation animation on the Status slot when animate is true, and stops that slot
     * otherwise.
     */
    public static void setMeditationAnimation(@Nonnull ComponentAccessor<EntityStore> store,
                                              @Nonnull Ref<EntityStore> ref,
                                              boolean animate) {
        if (animate) {
            AnimationUtils.playAnimation(
                    ref,
                    AnimationSlot.Status,
                    MEDITATION_ANIMATION_ID,
                    true,
                    store);
        } else {
            AnimationUtils.stopAnimation(
                    ref,
                    AnimationSlot.Status,
                    true,
                    store);
        }
    }

    /**
     * Absorption bonus from the held item. Returns 1 when there is no hotbar or the active slot is
     * empty, otherwise the registry's value for the item id.
     */
    public static float getQiVeinAbsorptionMultiplier(@Nonnull ComponentAccessor<EntityStore> store,
                                                      @Nonnull Ref<EntityStore> ref) {
        InventoryComponent.Hotbar hotbar = store.getComponent(
                ref,
                InventoryComponent.Hotbar.getComponentType());
        if (hotbar == null) {
            return 1f;
        }

        ItemStack heldItem = hotbar.getActiveItem();
        if (heldItem == null) {
            return 1f;
        }

        return QiAbsorptionItemRegistry.getMultiplier(heldItem.getItemId());
    }

}
