package plugin.siren.Utils.Dao;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.DaoComprehensionEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.DaoComprehensionComponent;
import plugin.siren.ECS.Dao.HeavenlyDaoRank;
import plugin.siren.ECS.Dao.PersonalDao;
import plugin.siren.Utils.Meridian.MeridianInjuryManager;
import plugin.siren.Utils.Text;

public final class DaoComprehensionManager {

    private DaoComprehensionManager() {}

    /**
     * A thing a soul may comprehend. It is a fixed menu, not an open type: only
     * {@link #HEAVENLY} and {@link PersonalDao} instances qualify. The interface exists so a
     * routing method can take "one of the valid choices" rather than a raw key string, so a caller
     * that passes a Heavenly Dao never assigns it personal comprehension, and a caller that passes a
     * Personal Dao never advances the Heavenly soul-score.
     *
     * <p>It is not meant to be implemented outside this system: any other implementation is rejected
     * by {@link #addComprehension}.
     */
    public interface Subject {

        @Nonnull
        String getSubjectKey();

        @Nonnull
        Message getSubjectName();

        float getMaxComprehension();
    }

    /** The Heavenly Dao as a {@link Subject}. */
    public static final Subject HEAVENLY = new Subject() {
        @Override
        @Nonnull
        public String getSubjectKey() {
            return "heavenly";
        }

        @Override
        @Nonnull
        public Message getSubjectName() {
            return Text.of("server.cultivation.heavenlyDao.name");
        }

        @Override
        public float getMaxComprehension() {
            // The configured Heavenly Dao cap. The rank the player reads is derived by fraction
            // against this cap (HeavenlyDaoRank), so retuning the cap is a single number.
            return Cultivation.getDaoComprehensionConfig().get().getHeavenlyDaoMax();
        }
    };

    /**
     * Hook for Dao Enlightenment so a comprehension gain can attempt a roll without this class
     * depending on it. A null hook disables the roll.
     */
    @FunctionalInterface
    public interface EnlightenmentRoller {
        void tryRoll(@Nonnull ComponentAccessor<EntityStore> store,
                     @Nonnull Ref<EntityStore> ref,
                     @Nonnull Subject subject,
                     float comprehensionGained,
                     @Nullable PlayerRef playerRef);
    }

    private static volatile EnlightenmentRoller enlightenmentRoller = null;

    public static void setEnlightenmentRoller(@Nullable EnlightenmentRoller roller) {
        enlightenmentRoller = roller;
    }

    /**
     * Guards against recursion: the roller grants comprehension itself, and that gain must never be
     * allowed to roll again on the same thread while a roll is in progress.
     */
    private static final ThreadLocal<Boolean> ROLLING_ENLIGHTENMENT = ThreadLocal.withInitial(() -> Boolean.FALSE);

    /**
     * Outcome of a comprehension gain.
     *
     * @param subject            what was advanced
     * @param previousAmount     comprehension before the gain
     * @param newAmount          comprehension after the gain (clamped to the subject's max)
     * @param amountApplied      the change that actually stuck after the event and the clamp
     *                           (zero when the event was cancelled or the subject was already full)
     * @param crossedManifestThreshold true only for a Personal Dao that was below its manifest bar
     *                           before this gain and is at or above it after. Always false for
     *                           Heavenly, and false once already manifested.
     * @param alreadyManifested  for a Personal Dao, whether it was manifested before the gain
     * @param cancelled          true when a cancellable "Pre" event vetoed the gain
     */
    public record ComprehensionResult(
            @Nonnull Subject subject,
            float previousAmount,
            float newAmount,
            float amountApplied,
            boolean crossedManifestThreshold,
            boolean alreadyManifested,
            boolean cancelled) {

        @Nonnull
        static ComprehensionResult unchanged(@Nonnull Subject subject, float current, boolean cancelled) {
            return new ComprehensionResult(subject, current, current, 0.0f, false, false, cancelled);
        }
    }

    private static final List<PersonalDao> PERSONAL_DAOS = new CopyOnWriteArrayList<>();

    /**
     * Registers a Personal Dao. Idempotent on {@link PersonalDao#getKey()}: re-registering a key
     * replaces the earlier definition, so a Dao cannot be duplicated.
     */
    public static void registerPersonalDao(@Nonnull PersonalDao dao) {
        PERSONAL_DAOS.removeIf(existing -> existing.getKey().equals(dao.getKey()));
        PERSONAL_DAOS.add(dao);
    }

    /** Removes the Personal Dao with the given key. No-op when absent. */
    public static void unregisterPersonalDao(@Nonnull String key) {
        PERSONAL_DAOS.removeIf(existing -> existing.getKey().equals(key));
    }

    /** Personal Daos in ascending {@link PersonalDao#getSortOrder()}. */
    @Nonnull
    public static List<PersonalDao> getPersonalDaos() {
        List<PersonalDao> copy = new ArrayList<>(PERSONAL_DAOS);
        copy.sort(Comparator.comparingInt(PersonalDao::getSortOrder));
        return Collections.unmodifiableList(copy);
    }

    /** Looks up a live Personal Dao by key, or null when it is not registered. */
    @Nullable
    public static PersonalDao getPersonalDao(@Nonnull String key) {
        for (PersonalDao dao : PERSONAL_DAOS) {
            if (dao.getKey().equals(key)) return dao;
        }
        return null;
    }

    /**
     * Returns the entity's {@link DaoComprehensionComponent}, adding a fresh one when it has none.
     */
    @Nonnull
    public static DaoComprehensionComponent getOrCreate(@Nonnull ComponentAccessor<EntityStore> store,
                                                        @Nonnull Ref<EntityStore> ref) {
        DaoComprehensionComponent comprehension = store.getComponent(ref,
                DaoComprehensionComponent.getComponentType());
        if (comprehension == null) {
            comprehension = new DaoComprehensionComponent();
            store.putComponent(ref, DaoComprehensionComponent.getComponentType(), comprehension);
        }
        return comprehension;
    }

    /** The entity's comprehension component, or null when it has none (reads are zero). */
    @Nullable
    public static DaoComprehensionComponent getIfPresent(@Nonnull ComponentAccessor<EntityStore> store,
                                                         @Nonnull Ref<EntityStore> ref) {
        return store.getComponent(ref, DaoComprehensionComponent.getComponentType());
    }

    /**
     * The single routing point for every comprehension gain. Callers must go through here rather
     * than writing the component directly, so the {@code Pre} veto, the clamp and every {@code post}
     * hook stay authoritative. The {@code subject} is a typed choice (see {@link Subject}) rather than
     * a raw key, so a Heavenly gain can never be misrouted to a personal Dao or vice versa.
     *
     * <p>Negative amounts remove comprehension (the result is clamped at zero). A cancelled gain posts
     * no {@code post} event and moves nothing.
     *
     * @throws IllegalArgumentException when {@code subject} is neither {@link #HEAVENLY} nor a
     *         {@link PersonalDao}
     */
    @Nonnull
    public static ComprehensionResult addComprehension(@Nonnull ComponentAccessor<EntityStore> store,
                                                       @Nonnull Ref<EntityStore> ref,
                                                       @Nonnull Subject subject,
                                                       float amount,
                                                       @Nullable PlayerRef playerRef) {
        // The meridian-injury multiplier is applied to positive gains only, so removing
        // comprehension is never scaled by it.
        if (amount > 0f) {
            amount *= MeridianInjuryManager.getComprehensionMultiplier(store, ref);
        }
        DaoComprehensionComponent comprehension = getOrCreate(store, ref);
        ComprehensionResult result;
        if (subject == HEAVENLY) {
            result = addHeavenly(comprehension, amount, playerRef);
        } else if (subject instanceof PersonalDao dao) {
            result = addPersonal(comprehension, dao, amount, playerRef);
        } else {
            throw new IllegalArgumentException("Unknown DaoComprehensionManager.Subject '"
                    + subject.getSubjectKey()
                    + "' - only DaoComprehensionManager.HEAVENLY and a registered PersonalDao are valid subjects.");
        }
        // A gain that actually stuck may attempt Dao Enlightenment, with the amount that landed
        // after the veto and the clamp as the input.
        if (!result.cancelled() && result.amountApplied() > 0f) {
            maybeRollEnlightenment(store, ref, subject, result.amountApplied(), playerRef);
        }
        return result;
    }

    @Nonnull
    private static ComprehensionResult addHeavenly(@Nonnull DaoComprehensionComponent comprehension,
                                                   float amount,
                                                   @Nullable PlayerRef playerRef) {
        DaoComprehensionEvents.PreHeavenlyDaoGainEvent pre =
                new DaoComprehensionEvents.PreHeavenlyDaoGainEvent(playerRef, comprehension, amount);
        if (!DaoComprehensionEvents.firePreHeavenlyDaoGain(pre)) {
            return ComprehensionResult.unchanged(HEAVENLY, comprehension.getHeavenly(), true);
        }
        float max = Math.max(0f, HEAVENLY.getMaxComprehension());
        float before = comprehension.getHeavenly();
        float after = clamp(before + pre.amount(), 0f, max);
        comprehension.setHeavenly(after);

        DaoComprehensionEvents.fireHeavenlyDaoGain(
                new DaoComprehensionEvents.HeavenlyDaoGainEvent(playerRef, comprehension, after - before, after));
        return new ComprehensionResult(HEAVENLY, before, after, after - before, false, false, false);
    }

    @Nonnull
    private static ComprehensionResult addPersonal(@Nonnull DaoComprehensionComponent comprehension,
                                                   @Nonnull PersonalDao dao,
                                                   float amount,
                                                   @Nullable PlayerRef playerRef) {
        DaoComprehensionEvents.PrePersonalDaoComprehensionEvent pre =
                new DaoComprehensionEvents.PrePersonalDaoComprehensionEvent(playerRef, comprehension, dao, amount);
        if (!DaoComprehensionEvents.firePrePersonalDaoComprehension(pre)) {
            return ComprehensionResult.unchanged(dao, comprehension.getPersonalComprehension(dao.getKey()), true);
        }
        float max = Math.max(0f, dao.getMaxComprehension());
        float before = comprehension.getPersonalComprehension(dao.getKey());
        float after = clamp(before + pre.amount(), 0f, max);
        comprehension.setPersonalComprehension(dao.getKey(), after);

        DaoComprehensionEvents.firePersonalDaoComprehension(
                new DaoComprehensionEvents.PersonalDaoComprehensionEvent(playerRef, comprehension, dao,
                        after - before, after));

        boolean alreadyManifested = comprehension.isManifested(dao.getKey());
        boolean crossed = !alreadyManifested
                && before < dao.getManifestThreshold()
                && after >= dao.getManifestThreshold();
        return new ComprehensionResult(dao, before, after, after - before, crossed, alreadyManifested, false);
    }

    /**
     * Offers the resulting {@code amountApplied} to Dao Enlightenment, which rolls its own chance.
     * {@link #ROLLING_ENLIGHTENMENT} guards the re-entry that Enlightenment's own comprehension gain
     * would otherwise cause.
     */
    private static void maybeRollEnlightenment(@Nonnull ComponentAccessor<EntityStore> store,
                                               @Nonnull Ref<EntityStore> ref,
                                               @Nonnull Subject subject,
                                               float amountGained,
                                               @Nullable PlayerRef playerRef) {
        EnlightenmentRoller roller = enlightenmentRoller;
        if (roller == null) return;
        if (Boolean.TRUE.equals(ROLLING_ENLIGHTENMENT.get())) return;

        ROLLING_ENLIGHTENMENT.set(Boolean.TRUE);
        try {
            roller.tryRoll(store, ref, subject, amountGained, playerRef);
        } finally {
            ROLLING_ENLIGHTENMENT.set(Boolean.FALSE);
        }
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    // --- Heavenly read surface ---------------------------------------------------------------------

    /** The raw Heavenly comprehension score, or zero when the entity has none. */
    public static float getHeavenlyDao(@Nonnull ComponentAccessor<EntityStore> store,
                                       @Nonnull Ref<EntityStore> ref) {
        DaoComprehensionComponent comprehension = getIfPresent(store, ref);
        return comprehension == null ? 0f : comprehension.getHeavenly();
    }

    /**
     * The Heavenly Dao score as a fraction in {@code [0, 1]} of the configured cap
     * ({@code HeavenlyDaoMax}). This is the single number behind {@link HeavenlyDaoRank}.
     */
    public static float getHeavenlyFraction(@Nonnull ComponentAccessor<EntityStore> store,
                                            @Nonnull Ref<EntityStore> ref) {
        float max = Math.max(0.0001f, Cultivation.getDaoComprehensionConfig().get().getHeavenlyDaoMax());
        return Math.max(0f, Math.min(1f, getHeavenlyDao(store, ref) / max));
    }

    /** Alias of {@link #getHeavenlyFraction}. */
    public static float getHeavenlyDaoFraction(@Nonnull ComponentAccessor<EntityStore> store,
                                               @Nonnull Ref<EntityStore> ref) {
        return getHeavenlyFraction(store, ref);
    }

    /**
     * The {@link HeavenlyDaoRank} for the entity's Heavenly fraction (see
     * {@link HeavenlyDaoRank#forFraction}).
     */
    @Nonnull
    public static HeavenlyDaoRank getHeavenlyDaoRank(@Nonnull ComponentAccessor<EntityStore> store,
                                                     @Nonnull Ref<EntityStore> ref) {
        return HeavenlyDaoRank.forFraction(getHeavenlyFraction(store, ref));
    }

    // --- Personal read surface ---------------------------------------------------------------------

    /** A Personal Dao's comprehension score, or zero when the entity has none. */
    public static float getPersonalDaoComprehension(@Nonnull ComponentAccessor<EntityStore> store,
                                                    @Nonnull Ref<EntityStore> ref,
                                                    @Nonnull String key) {
        DaoComprehensionComponent comprehension = getIfPresent(store, ref);
        return comprehension == null ? 0f : comprehension.getPersonalComprehension(key);
    }

    /**
     * Whether a Personal Dao is manifested. Reads the entity's own component, so it does not depend
     * on the Dao still being registered.
     */
    public static boolean isPersonalDaoManifested(@Nonnull ComponentAccessor<EntityStore> store,
                                                  @Nonnull Ref<EntityStore> ref,
                                                  @Nonnull String key) {
        DaoComprehensionComponent comprehension = getIfPresent(store, ref);
        return comprehension != null && comprehension.isManifested(key);
    }

    /**
     * Resolves a registered Personal Dao by key and routes a comprehension gain to it, so the caller
     * never builds a {@link Subject} itself. The resulting {@link ComprehensionResult} is handed to
     * {@link PersonalDaoManager#handleManifestCrossing} with the owning player.
     *
     * <p>An unregistered key logs a warning and is ignored.
     */
    public static void addPersonalDaoComprehension(@Nonnull ComponentAccessor<EntityStore> store,
                                                   @Nonnull Ref<EntityStore> ref,
                                                   @Nonnull String key,
                                                   float amount,
                                                   @Nullable PlayerRef playerRef) {
        PersonalDao dao = getPersonalDao(key);
        if (dao == null) {
            Cultivation.LOGGER.atWarning().log(
                    "addPersonalDaoComprehension called for unregistered Personal Dao key '%s' - ignoring.", key);
            return;
        }
        ComprehensionResult result = addComprehension(store, ref, dao, amount, playerRef);
        PersonalDaoManager.handleManifestCrossing(store, ref, result, playerRef);
    }
}
