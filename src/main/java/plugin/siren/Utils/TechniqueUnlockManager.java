package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.TechniqueEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.Celestial.CelestialManager;
import plugin.siren.Utils.Config.TechniqueConfig;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.Sect.SectManager;

/** Stateless facade for the learning model: eligibility, the comprehensible pool, grant/revoke, and the two
 *  acquisition triggers (enlightenment + breakthrough). Storage is the TechniqueComponent; sect/race/realm gates consult
 *  SectManager / RaceComponent / CultivationComponent. */
public final class TechniqueUnlockManager {

    /**
     * Utility holder with only static members; never instantiated.
     */
    private TechniqueUnlockManager() {}

    // ---- knowledge ----------------------------------------------------------

    /** Can the subject wield this technique right now? Arts that need no unlock → yes; otherwise the
     *  entity's learned set, or — for a player — their sect's taught technique. */
    public static boolean knows(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                @Nonnull Technique technique) {
        // Arts that need no unlock count as known for everyone, whether learned or not.
        if (!TechniqueManager.getRule(technique).isRequiresUnlock()) return true;
        return knowsById(store, ref, technique.getId());
    }

    /** {@link #knows} by raw id. */
    public static boolean knowsById(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                    @Nonnull String techniqueId) {
        TechniqueComponent comp = store.getComponent(ref, TechniqueComponent.getComponentType());
        // The entity's own learned set is checked first; only players fall through to the sect
        // check.
        if (comp != null && comp.hasLearned(techniqueId)) return true;
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef != null && playerRef.isValid()) {
            String sectTech = SectManager.getTaughtTechnique(playerRef.getUuid());
            // Case-insensitive match; a null sect technique never matches, since
            // equalsIgnoreCase(null) is false.
            return techniqueId.equalsIgnoreCase(sectTech);
        }
        return false;
    }

    // ---- eligibility --------------------------------------------------------

    /** Could this subject comprehend this technique — realm + optional elemental-dao + optional race requirement all met,
     *  and the rule enabled? */
    public static boolean isEligible(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                     @Nonnull Technique technique) {
        TechniqueRule rule = TechniqueManager.getRule(technique);
        if (!rule.isEnabled()) return false;
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        // Without a cultivation component the subject is ineligible, even for rules that have no
        // realm floor.
        if (cultivation == null) return false;

        CultivationRealm floor = CultivationRealm.fromName(rule.getUnlockRealm());
        // A null floor from fromName means no realm gate; otherwise realms compare by enum
        // ordinal.
        if (floor != null && cultivation.getRealm().ordinal() < floor.ordinal()) return false;

        if (rule.isDaoSpecific()) {
            DaoElement required = rule.getRequiredElement();
            DaoComponent dao = store.getComponent(ref, DaoComponent.getComponentType());
            DaoElement chosen = dao == null ? null : dao.getChosenElement();
            // A dao-specific rule with no required element passes; a subject with no chosen
            // element fails any required one.
            if (required != null && chosen != required) return false;
        }

        // Optional race requirement; null = open, matching the other gates.
        String requiredRace = rule.getRequiredRace();
        if (requiredRace != null) {
            RaceComponent raceComp = store.getComponent(ref, RaceComponent.getComponentType());
            PlayerRace race = raceComp == null ? null : raceComp.getRace();
            // Missing race component or race fails the gate; ids compare case-insensitively.
            if (race == null || !requiredRace.equalsIgnoreCase(race.getId())) return false;
        }
        return true;
    }

    /** The comprehensible pool — unlock-gated, eligible and not yet known, excluding Fusion-only and Pact-only arts. */
    public static @Nonnull List<Technique> getComprehensible(@Nonnull ComponentAccessor<EntityStore> store,
                                                             @Nonnull Ref<EntityStore> ref) {
        List<Technique> pool = new ArrayList<>();
        for (Technique technique : Technique.all()) {
            TechniqueRule rule = TechniqueManager.getRule(technique);
            // Cheap rule checks come first, then the known check, so the costlier eligibility
            // check only runs on candidates.
            if (!rule.isRequiresUnlock() || rule.isFusionOnly() || rule.isPactOnly()) continue;
            if (knowsById(store, ref, technique.getId())) continue;
            if (isEligible(store, ref, technique)) {
                pool.add(technique);
            }
        }
        return pool;
    }

    /** Picks one comprehensible technique at random, or null when none qualifies. */
    public static @Nullable Technique pickComprehensible(@Nonnull ComponentAccessor<EntityStore> store,
                                                         @Nonnull Ref<EntityStore> ref) {
        List<Technique> pool = getComprehensible(store, ref);
        // Guard needed because nextInt requires a positive bound; each pool entry is equally
        // likely, in Technique.all() order.
        if (pool.isEmpty()) return null;
        return pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
    }

    // ---- grant / revoke -----------------------------------------------------

    /** Grants {@code technique} to the subject; fires the events; sends {@code messageKey} (may be null). False on a 2nd grant
     *  or a pre-learn veto. */
    public static boolean grant(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                @Nullable PlayerRef playerRef, @Nonnull Technique technique, @Nullable String messageKey) {
        // Creates the component even when the grant is later vetoed.
        TechniqueComponent comp = TechniqueManager.getOrCreate(store, ref);
        // Duplicates are rejected before the pre-learn event, so listeners only see new grants.
        if (comp.hasLearned(technique.getId())) return false;

        if (!TechniqueEvents.firePreTechniqueLearn(new TechniqueEvents.PreTechniqueLearnEvent(ref, playerRef, technique.getId()))) {
            return false;
        }

        // A false from learn aborts silently: no message and no learn event.
        if (!comp.learn(technique.getId())) return false;
        if (messageKey != null && playerRef != null && playerRef.isValid()) {
            // Message goes out before the learn event fires.
            playerRef.sendMessage(Text.of(messageKey).param("technique", technique.toNameMessage()));
        }
        TechniqueEvents.fireTechniqueLearn(new TechniqueEvents.TechniqueLearnEvent(ref, playerRef, technique.getId()));
        return true;
    }

    /** Forgets a technique. False if it wasn't known. */
    public static boolean revoke(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                 @Nonnull Technique technique) {
        TechniqueComponent comp = store.getComponent(ref, TechniqueComponent.getComponentType());
        // Does not create a component and fires no events; false when nothing was learned.
        return comp != null && comp.forget(technique.getId());
    }

    // ---- triggers -----------------------------------------------------------

    public static boolean isEnlightenmentEnabled() {
        return Cultivation.getTechniqueConfig().get().isEnlightenmentEnabled();
    }

    /** Sudden enlightenment: rolls a chance scaled by {@code dt} to grant one random comprehensible technique.
     *  {@code veinRatio} ∈ [0,1] scales a bonus. Returns the learned technique, or null. */
    public static @Nullable Technique rollEnlightenment(@Nonnull ComponentAccessor<EntityStore> store,
                                                        @Nonnull Ref<EntityStore> ref, @Nullable PlayerRef playerRef,
                                                        float dt, float veinRatio) {
        // A non-positive dt, e.g. a paused tick, never rolls.
        if (!isEnlightenmentEnabled() || dt <= 0f) return null;
        TechniqueConfig tc = Cultivation.getTechniqueConfig().get();
        float chancePerSecond = tc.getEnlightenmentChancePerSecond();
        if (chancePerSecond <= 0f) return null;
        // veinRatio is clamped to [0,1]. Example: bonus multiplier 2 and veinRatio 0.5 give
        // richness 2; at 0.001 per second and dt 0.5 the chance is 0.001.
        float richness = 1f + tc.getEnlightenmentVeinBonusMultiplier() * Math.max(0f, Math.min(1f, veinRatio));
        float chance = chancePerSecond * dt * richness;
        // The reclusive path scales the enlightenment chance.
        if (ReclusiveManager.isEnabled()) {
            chance *= ReclusiveManager.getTechniqueEnlightenmentChanceMultiplier();
        }
        // Celestial state scales the chance as well.
        chance *= CelestialManager.enlightenmentChanceMultiplier();
        // nextFloat is in [0,1), so a chance of 1 or more always succeeds and 0 or less never
        // does; the pool is only built after a successful roll.
        if (ThreadLocalRandom.current().nextFloat() >= chance) return null;
        Technique learned = pickComprehensible(store, ref);
        if (learned == null) return null;
        // A pre-learn veto or a duplicate grant turns a successful roll into null.
        return grant(store, ref, playerRef, learned, "server.cultivation.technique.playerMsg.enlightened") ? learned : null;
    }

    /** On breakthrough, when enabled by config, grants a random comprehensible art; returns it, or null. */
    public static @Nullable Technique grantBreakthroughArt(@Nonnull ComponentAccessor<EntityStore> store,
                                                           @Nonnull Ref<EntityStore> ref, @Nullable PlayerRef playerRef) {
        // No chance roll here: when enabled, every breakthrough grants an art if the pool is
        // non-empty and the grant is not vetoed.
        if (!Cultivation.getTechniqueConfig().get().isBreakthroughGrantsArt()) return null;
        Technique learned = pickComprehensible(store, ref);
        if (learned == null) return null;
        return grant(store, ref, playerRef, learned, "server.cultivation.technique.playerMsg.breakthroughArt") ? learned : null;
    }
}
