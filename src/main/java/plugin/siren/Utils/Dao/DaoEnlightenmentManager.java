package plugin.siren.Utils.Dao;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.EventTitleUtil;

import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.DaoComprehensionEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.DaoComprehensionComponent;
import plugin.siren.ECS.Dao.HeavenlyDaoRank;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Celestial.CelestialManager;
import plugin.siren.Utils.Config.DaoComprehensionConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.ReclusiveManager;
import plugin.siren.Utils.Text;

/**
 * Rolls Dao Enlightenment: an occasional flash of insight that hands the cultivator a free bite of
 * whatever Dao they just progressed, and optionally an instant sliver of Qi.
 *
 * <h2>Where the roll is triggered</h2>
 * Dao Enlightenment is not itself a comprehension source. It is offered a roll by
 * {@link DaoComprehensionManager#addComprehension} whenever a comprehension gain actually lands with
 * a non-zero amount, with the amount that landed as the input.
 *
 * <h2>Chance</h2>
 * Chance per unit of comprehension gained is {@code DaoEnlightenmentChancePerComprehension}, scaled
 * by {@code 1 + fraction * (HeavenlyDaoEnlightenmentChanceMultiplierAtMax - 1)} on the Heavenly
 * fraction, by Reclusive's enlightenment chance multiplier when Reclusive is enabled, and by the
 * celestial multiplier.
 *
 * <h2>The reward</h2>
 * A free comprehension bite for the same subject, sized as a percentage of its own
 * {@link DaoComprehensionManager.Subject#getMaxComprehension()}, plus an optional Qi credit sized as
 * a percentage of the next realm's Qi requirement and limited to a ceiling fraction of that
 * requirement. Nothing is granted at the maximum level except comprehension. Both amounts pass
 * through a cancellable {@code Pre} event, and the comprehension goes through
 * {@link DaoComprehensionManager#addComprehension} and Qi through {@link CultivationManager#addQi}.
 */
public final class DaoEnlightenmentManager {

    private static final String ENLIGHTENMENT_PARTICLE_ID = "Cultivation_AdvancementBeam";

    /** Sound played to the cultivator on enlightenment. */
    private static final String ENLIGHTENMENT_SOUND_EVENT_ID = "SFX_Discovery_Z1_Medium";

    private DaoEnlightenmentManager() {}

    /**
     * Gives a cultivator Heavenly comprehension when the Heavenly Dao is enabled, then announces a
     * change of Heavenly rank if the gain moved it.
     */
    public static void gainHeavenly(@Nonnull ComponentAccessor<EntityStore> store,
                                    @Nonnull Ref<EntityStore> ref,
                                    float amount,
                                    @Nullable PlayerRef playerRef) {
        if (amount <= 0f) return;

        DaoComprehensionConfig config = Cultivation.getDaoComprehensionConfig().get();
        if (!config.isHeavenlyDaoEnabled()) return;

        DaoComprehensionManager.addComprehension(store, ref, DaoComprehensionManager.HEAVENLY, amount, playerRef);
        announceHeavenlyRankIfChanged(store, ref, playerRef);
    }

    /**
     * Compares the score's current rank against the last rank the cultivator was told about, and
     * announces the new rank when it differs. An equal rank is silent; the stored rank is only
     * overwritten when the cancellable rank-change event is not vetoed.
     */
    private static void announceHeavenlyRankIfChanged(@Nonnull ComponentAccessor<EntityStore> store,
                                                      @Nonnull Ref<EntityStore> ref,
                                                      @Nullable PlayerRef playerRef) {
        DaoComprehensionComponent comprehension = DaoComprehensionManager.getIfPresent(store, ref);
        if (comprehension == null) return;

        HeavenlyDaoRank newRank = HeavenlyDaoRank.forFraction(DaoComprehensionManager.getHeavenlyFraction(store, ref));
        HeavenlyDaoRank oldRank = HeavenlyDaoRank.fromName(comprehension.getHeavenlyAnnouncedRank());
        if (oldRank == null) oldRank = HeavenlyDaoRank.UNHEEDING;

        if (newRank == oldRank) return; // unchanged: stay silent

        DaoComprehensionEvents.PreHeavenlyDaoRankChangeEvent preRankChange =
                new DaoComprehensionEvents.PreHeavenlyDaoRankChangeEvent(playerRef, comprehension, oldRank, newRank);
        if (!DaoComprehensionEvents.firePreHeavenlyDaoRankChange(preRankChange)) {
            return;
        }

        comprehension.setHeavenlyAnnouncedRank(newRank.name());

        if (playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.heavenlyDao.playerMsg.rankUp")
                    .param("rank", Text.of(newRank.getTranslationKey())));
        }

        DaoComprehensionEvents.fireHeavenlyDaoRankChange(
                new DaoComprehensionEvents.HeavenlyDaoRankChangeEvent(playerRef, comprehension, oldRank, newRank));
    }

    /**
     * The realm a cultivator must have reached to attempt Dao Enlightenment, resolved from the
     * {@code DaoEnlightenmentUnlockRealm} config. Cached so the roll does not re-parse the realm name
     * on every comprehension gain; re-resolves automatically if the config value changes.
     */
    private static final AtomicReference<String> unlockRealmSource = new AtomicReference<>();
    private static volatile CultivationRealm unlockRealmCache;

    /** Resolves the configured unlock realm, or null when enlightenment is ungated. */
    @Nullable
    private static CultivationRealm resolveUnlockRealm(@Nonnull String configValue) {
        if (!configValue.equals(unlockRealmSource.get())) {
            unlockRealmCache = CultivationRealm.fromName(configValue);
            unlockRealmSource.set(configValue);
        }
        return unlockRealmCache;
    }

    /**
     * Rolls for enlightenment off a gain that just landed of {@code amountGained} comprehension toward
     * {@code subject}. Matches {@link DaoComprehensionManager.EnlightenmentRoller}, so it can be
     * registered with {@link DaoComprehensionManager#setEnlightenmentRoller}.
     *
     * <p>Guards: the master switch, the cultivation and comprehension components, the per-player
     * cooldown, the unlock realm, then the chance roll. The chance scales with the Heavenly fraction,
     * Reclusive's enlightenment multiplier and the celestial multiplier.
     */
    public static void tryRoll(@Nonnull ComponentAccessor<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull DaoComprehensionManager.Subject subject,
                               float amountGained,
                               @Nullable PlayerRef playerRef) {
        DaoComprehensionConfig config = Cultivation.getDaoComprehensionConfig().get();
        if (!config.isDaoEnlightenmentEnabled()) return;

        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation == null) return;

        DaoComprehensionComponent comprehension = DaoComprehensionManager.getIfPresent(store, ref);
        if (comprehension == null) return;

        long now = System.currentTimeMillis();
        long cooldownMillis = (long) (Math.max(0f, config.getDaoEnlightenmentCooldownHours()) * 3_600_000f);
        if (now - comprehension.getEnlightenmentMillis() < cooldownMillis) return;

        CultivationRealm required = resolveUnlockRealm(config.getDaoEnlightenmentUnlockRealm());
        if (required != null && cultivation.getRealm().ordinal() < required.ordinal()) return;

        // The chance climbs with the Heavenly fraction toward the configured multiplier at max.
        float heavenlyFraction = DaoComprehensionManager.getHeavenlyFraction(store, ref);
        float heavenlyMultiplier = 1f + heavenlyFraction
                * (config.getHeavenlyDaoEnlightenmentChanceMultiplierAtMax() - 1f);

        float chance = config.getDaoEnlightenmentChancePerComprehension() * amountGained * heavenlyMultiplier;
        chance = Math.max(0f, chance);
        if (ReclusiveManager.isEnabled()) {
            chance *= ReclusiveManager.getDaoEnlightenmentChanceMultiplier();
        }
        // Celestial state scales the chance too.
        chance *= CelestialManager.enlightenmentChanceMultiplier();
        if (ThreadLocalRandom.current().nextFloat() >= chance) return;

        roll(store, ref, subject, comprehension, cultivation, config, playerRef, now);
    }

    private static void roll(@Nonnull ComponentAccessor<EntityStore> store,
                             @Nonnull Ref<EntityStore> ref,
                             @Nonnull DaoComprehensionManager.Subject subject,
                             @Nonnull DaoComprehensionComponent comprehension,
                             @Nonnull CultivationComponent cultivation,
                             @Nonnull DaoComprehensionConfig config,
                             @Nullable PlayerRef playerRef,
                             long now) {
        // The free comprehension bite: a percentage of the subject's own max. Computed up front so
        // the Pre event can rescale it.
        float comprehensionGain = Math.max(0f, config.getDaoEnlightenmentComprehensionPercentOfMax() / 100f
                * subject.getMaxComprehension());

        boolean maxRealm = CultivationManager.isMaxLevel(store, ref, cultivation);
        boolean presetHasProgression = CultivationAPI.getProgressionProvider() != null;
        float qiGain = 0f;
        float qiCeiling = 0f;
        if (!maxRealm) {
            float before = CultivationManager.getQi(store, ref, cultivation);
            float required = CultivationManager.getQiRequiredForNext(store, ref, cultivation);

            // The sliver toward the next realm, limited so the pool does not pass the ceiling.
            float desired = required * (config.getDaoEnlightenmentQiPercentOfRequirement() / 100f);
            qiCeiling = required * config.getDaoEnlightenmentQiCapFractionOfRequirement();
            qiGain = Math.max(0f, Math.min(desired, qiCeiling - before));
        }

        DaoComprehensionEvents.PreDaoEnlightenmentEvent pre = new DaoComprehensionEvents.PreDaoEnlightenmentEvent(
                playerRef, comprehension, subject, comprehensionGain, qiGain);
        if (!DaoComprehensionEvents.firePreDaoEnlightenment(pre)) {
            return;
        }
        // Re-read the (possibly rescaled) amounts; a cancelled roll already returned above, so it
        // costs no cooldown and no reward.
        comprehensionGain = Math.max(0f, pre.comprehensionGain());
        qiGain = Math.max(0f, pre.qiGain());

        // Route the free comprehension bite through the manager so its Pre event, clamp and manifest
        // crossing detection apply.
        boolean wasManifested = comprehension.isManifested(subject.getSubjectKey());
        DaoComprehensionManager.ComprehensionResult granted =
                DaoComprehensionManager.addComprehension(store, ref, subject, comprehensionGain, playerRef);
        PersonalDaoManager.handleManifestCrossing(store, ref, granted, playerRef);
        boolean newlyManifested = !wasManifested && comprehension.isManifested(subject.getSubjectKey());

        // No Qi is granted at the maximum level.
        if (qiGain > 0f && !maxRealm) {
            CultivationManager.addQi(store, ref, cultivation, qiGain, playerRef);
            // Without a progression provider, read the effective value back and clamp it onto the
            // ceiling if the rescaled gain pushed it past.
            if (!presetHasProgression) {
                float effective = CultivationManager.getQi(store, ref, cultivation);
                if (effective > qiCeiling) {
                    cultivation.setQi(Math.max(0f, qiCeiling));
                    CultivationManager.refreshHud(store, ref, cultivation);
                }
            }
        } else {
            qiGain = 0f;
        }

        comprehension.setEnlightenmentMillis(now);
        comprehension.incrementEnlightenmentCount();
        present(playerRef, store, ref, subject, granted.amountApplied(), qiGain, newlyManifested, config);
        DaoComprehensionEvents.fireDaoEnlightenment(
                new DaoComprehensionEvents.DaoEnlightenmentEvent(playerRef, comprehension, subject,
                        granted.amountApplied(), qiGain));
    }

    /** Presents the enlightenment: a title flash, the chat line, and a particle + sound burst. */
    private static void present(@Nullable PlayerRef playerRef,
                                @Nonnull ComponentAccessor<EntityStore> store,
                                @Nonnull Ref<EntityStore> ref,
                                @Nonnull DaoComprehensionManager.Subject subject,
                                float comprehensionGained,
                                float qiGained,
                                boolean newlyManifested,
                                @Nonnull DaoComprehensionConfig config) {
        if (playerRef == null || !playerRef.isValid()) return;

        Message daoName = subject.getSubjectName();

        // Center-screen flash so the cultivator notices even away from the chat log.
        EventTitleUtil.showEventTitleToPlayer(
                playerRef,
                Text.of("server.cultivation.daoEnlightenment.title"),
                Text.of("server.cultivation.daoEnlightenment.titleSub").param("dao", daoName),
                true);

        Message chat = qiGained > 0f
                ? Text.of("server.cultivation.daoEnlightenment.playerMsg.gained")
                    .param("dao", daoName)
                    .param("comprehension", (int) comprehensionGained)
                    .param("qi", (int) qiGained)
                : Text.of("server.cultivation.daoEnlightenment.playerMsg.gainedNoQi")
                    .param("dao", daoName)
                    .param("comprehension", (int) comprehensionGained);
        playerRef.sendMessage(chat);

        // This gain manifested the Dao; announced when DaoEnlightenmentBroadcastManifestations is on.
        // Sent only to the manifesting cultivator.
        if (newlyManifested && config.isDaoEnlightenmentBroadcastManifestations()) {
            playerRef.sendMessage(Text.of("server.cultivation.daoEnlightenment.broadcast.manifested")
                    .param("dao", daoName));
        }

        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (transform != null) {
            ParticleUtil.spawnParticleEffect(
                    ENLIGHTENMENT_PARTICLE_ID,
                    new Vector3d(transform.getPosition()),
                    store);
        }

        int soundIndex = SoundEvent.getAssetMap().getIndex(ENLIGHTENMENT_SOUND_EVENT_ID);
        if (soundIndex != Integer.MIN_VALUE) {
            SoundUtil.playSoundEvent2dToPlayer(playerRef, soundIndex, SoundCategory.SFX);
        }
    }
}
