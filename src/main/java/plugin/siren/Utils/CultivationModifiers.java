/*
 * Combines per-entity cultivation modifiers from every plugged-in source into one answer per
 * channel. Sources are kept in a static map by key and queried in registration order. Numeric
 * channels go through product, boolean channels through any, and list channels through their own
 * loops. All of these skip keys in the shared fault set and send any exception to fault, so one
 * broken source stops being consulted without affecting the others.
 */
package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationBonus;
import plugin.siren.API.CultivationModifierSource;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Dao.DaoElement;

/**
 * The fold point through which gameplay systems read their modifiers from
 * every registered {@link CultivationModifierSource}.
 *
 * <h3>Combination</h3>
 * Multiplicative channels <b>compose by product</b> over every active source
 * (order-independent, absent sources contribute identity). Flag channels
 * ({@link #isImmuneTo}, {@link #ignoresDaoElementLock},
 * {@link #canMeditateInLava}) are an <b>any-of</b> union. Rich-state channels
 * ({@link #traits}, {@link #bonuses}) concatenate every source's contribution.
 *
 * <h3>Fault isolation</h3>
 * Every query is wrapped in {@code try/catch}: a throwing source is
 * <b>faulted once</b>, skipped from then on, and logged. Re-registering the
 * key clears its fault flag.
 */
public final class CultivationModifiers {

    /** Registered sources in registration order. */
    private static final Map<String, CultivationModifierSource> SOURCES = new LinkedHashMap<>();

    /** Source keys that have thrown once and are now skipped. */
    private static final Set<String> FAULTED = ConcurrentHashMap.newKeySet();

    /**
     * The class has only static state and methods, so it is never instantiated.
     */
    private CultivationModifiers() {
    }

    // ── Registration ───────────────────────────────────────────────────────────

    /**
     * Registers (or replaces) the source under {@code key}. Re-registering an
     * existing key replaces it in place and clears that key's fault flag.
     */
    public static synchronized void register(@Nonnull String key, @Nonnull CultivationModifierSource source) {
        // Putting an existing key keeps its original position in the LinkedHashMap iteration
        // order, so a replaced source is still queried at the same point as before.
        SOURCES.put(key, source);
        // Without this, a replacement registered under a key that had thrown would stay skipped
        // forever.
        FAULTED.remove(key);
    }

    /** Removes the source under {@code key}, if present. */
    public static synchronized void unregister(@Nonnull String key) {
        SOURCES.remove(key);
        // Dropping the fault flag too means a stale key never lingers in the set after its source
        // is gone.
        FAULTED.remove(key);
    }

    /** True when no source is registered. */
    public static boolean isEmpty() {
        // Reads the map without the class lock that register and unregister hold.
        return SOURCES.isEmpty();
    }

    // ── Fault-isolated folds ───────────────────────────────────────────────────

    private static float product(@Nonnull String channel, @Nonnull Function<CultivationModifierSource, Float> read) {
        // With no sources, every multiplicative channel returns the identity 1.0 without looping.
        if (SOURCES.isEmpty()) return 1.0f;
        float result = 1.0f;
        for (Map.Entry<String, CultivationModifierSource> entry : SOURCES.entrySet()) {
            if (FAULTED.contains(entry.getKey())) continue;
            try {
                Float value = read.apply(entry.getValue());
                // Null, NaN, infinite or negative values are ignored rather than applied, so they
                // act like 1.0. For example, sources returning 1.5, null and 0.5 give 1.5 × 0.5 =
                // 0.75, and a source returning -2 leaves the product unchanged.
                if (value != null && Float.isFinite(value) && value >= 0.0f) {
                    result *= value;
                }
            } catch (Throwable t) {
                // A throwing source adds nothing to this call's product and is skipped by every
                // later query.
                fault(entry.getKey(), channel, t);
            }
        }
        // Every accepted factor is at least zero, so this acts as a floor at 0.0 on the returned
        // multiplier.
        return Math.max(0.0f, result);
    }

    private static boolean any(@Nonnull String channel, @Nonnull Predicate<CultivationModifierSource> read) {
        if (SOURCES.isEmpty()) return false;
        for (Map.Entry<String, CultivationModifierSource> entry : SOURCES.entrySet()) {
            if (FAULTED.contains(entry.getKey())) continue;
            try {
                // The loop stops at the first source that answers true. Sources after it are not
                // queried on that call, so one of them that would throw is not faulted until a
                // call reaches it.
                if (read.test(entry.getValue())) return true;
            } catch (Throwable t) {
                // A source that throws counts as false here, and the loop moves on to the next
                // source.
                fault(entry.getKey(), channel, t);
            }
        }
        return false;
    }

    private static void fault(@Nonnull String key, @Nonnull String channel, @Nonnull Throwable t) {
        // The concurrent set's add returns true only for the first insertion, so each key is
        // logged once even if it throws again or on several threads.
        if (FAULTED.add(key)) {
            Cultivation.LOGGER.atWarning().withCause(t).log(
                    "Cultivation modifier source '" + key + "' threw on channel '" + channel
                            + "'. It will be ignored from now on; fix the addon and restart.");
        }
    }

    // ── Modifier channels ──────────────────────────────────────────────────────

    public static float qiGain(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        // The channel string only labels the log entry if this source throws.
        return product("qiGain", source -> source.qiGainMultiplier(store, ref));
    }

    public static float meditationQi(@Nonnull ComponentAccessor<EntityStore> store,
            @Nonnull Ref<EntityStore> ref, boolean meditatingInLava) {
        // The lava flag is passed unchanged to each source, so sources can scale meditation gain
        // differently in lava.
        return product("meditationQi", source -> source.meditationQiMultiplier(store, ref, meditatingInLava));
    }

    public static float damageDealt(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        return product("damageDealt", source -> source.damageDealtMultiplier(store, ref));
    }

    public static float unarmedDamage(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        return product("unarmedDamage", source -> source.unarmedDamageMultiplier(store, ref));
    }

    public static float damageTaken(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        return product("damageTaken", source -> source.damageTakenMultiplier(store, ref));
    }

    public static float chargeSeconds(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        return product("chargeSeconds", source -> source.chargeSecondsMultiplier(store, ref));
    }

    public static float daoAffinity(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref,
            @Nonnull DaoElement element) {
        // Each element is folded separately, so a source can boost one Dao element and leave the
        // others at 1.0.
        return product("daoAffinity", source -> source.daoAffinityMultiplier(store, ref, element));
    }

    public static float alignmentShift(@Nonnull ComponentAccessor<EntityStore> store,
            @Nonnull Ref<EntityStore> ref, boolean towardYin) {
        // The shift direction is passed through so sources can scale movement toward yin and
        // toward yang independently.
        return product("alignmentShift", source -> source.alignmentShiftMultiplier(store, ref, towardYin));
    }

    public static float balanceTolerance(@Nonnull ComponentAccessor<EntityStore> store,
            @Nonnull Ref<EntityStore> ref) {
        return product("balanceTolerance", source -> source.yinYangBalanceToleranceMultiplier(store, ref));
    }

    public static float ritualDifficulty(@Nonnull ComponentAccessor<EntityStore> store,
            @Nonnull Ref<EntityStore> ref) {
        return product("ritualDifficulty", source -> source.ritualDifficultyMultiplier(store, ref));
    }

    public static float auraScale(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        return product("auraScale", source -> source.auraScaleMultiplier(store, ref));
    }

    // ── Flag channels (any-of) ─────────────────────────────────────────────────

    public static boolean isImmuneTo(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref,
            @Nonnull String damageCauseId) {
        // The entity is immune to a damage cause if any single active source reports immunity to
        // that cause id.
        return any("immunity", source -> source.isImmuneToDamageCause(store, ref, damageCauseId));
    }

    public static boolean ignoresDaoElementLock(@Nonnull ComponentAccessor<EntityStore> store,
            @Nonnull Ref<EntityStore> ref) {
        return any("daoLock", source -> source.ignoresDaoElementLock(store, ref));
    }

    public static boolean canMeditateInLava(@Nonnull ComponentAccessor<EntityStore> store,
            @Nonnull Ref<EntityStore> ref) {
        return any("lavaMeditation", source -> source.canMeditateInLava(store, ref));
    }

    // ── Rich-state channels (union) ────────────────────────────────────────────

    @Nonnull
    public static List<Message> traits(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        // With no sources this returns an unmodifiable empty list; otherwise it returns a new
        // ArrayList. Callers that modify the result must not assume either kind.
        if (SOURCES.isEmpty()) return List.of();
        List<Message> result = new ArrayList<>();
        for (Map.Entry<String, CultivationModifierSource> entry : SOURCES.entrySet()) {
            if (FAULTED.contains(entry.getKey())) continue;
            try {
                List<Message> got = entry.getValue().traits(store, ref);
                // A null list from a source is treated as contributing nothing, and the source is
                // not faulted.
                if (got == null) continue;
                // Traits are appended in source registration order, with each source's own order
                // kept and duplicates kept.
                result.addAll(got);
            } catch (Throwable t) {
                fault(entry.getKey(), "traits", t);
            }
        }
        return result;
    }

    @Nonnull
    public static List<CultivationBonus> bonuses(@Nonnull ComponentAccessor<EntityStore> store,
            @Nonnull Ref<EntityStore> ref) {
        // Follows the same pattern as traits: an unmodifiable empty list when nothing is
        // registered, otherwise a new list.
        if (SOURCES.isEmpty()) return List.of();
        List<CultivationBonus> result = new ArrayList<>();
        for (Map.Entry<String, CultivationModifierSource> entry : SOURCES.entrySet()) {
            if (FAULTED.contains(entry.getKey())) continue;
            try {
                List<CultivationBonus> got = entry.getValue().bonuses(store, ref);
                // As with traits, a null result is skipped rather than treated as an error.
                if (got == null) continue;
                result.addAll(got);
            } catch (Throwable t) {
                // A source that throws partway contributes none of its bonuses, because addAll is
                // only reached after its call returns.
                fault(entry.getKey(), "bonuses", t);
            }
        }
        return result;
    }

}
