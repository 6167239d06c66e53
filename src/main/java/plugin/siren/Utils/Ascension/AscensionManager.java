package plugin.siren.Utils.Ascension;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;
import com.hypixel.hytale.server.core.util.EventTitleUtil;

import java.util.List;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationBonus;
import plugin.siren.API.CultivationEvents;
import plugin.siren.API.CultivationModifierSource;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.AscensionComponent;
import plugin.siren.ECS.Components.Chunk.SpiritVeinComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.PillEffectComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.AdminBypass;
import plugin.siren.Utils.Config.BreakthroughConfig;
import plugin.siren.Utils.Config.RaceConfig;
import plugin.siren.Utils.Config.SpiritVeinConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.CultivationModifiers;
import plugin.siren.Utils.DaoManager;
import plugin.siren.Utils.ReclusiveManager;
import plugin.siren.Utils.SpiritVeinManager;
import plugin.siren.Utils.TechniqueUnlockManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.Tribulation.TribulationStormManager;
import plugin.siren.Utils.Tribulation.TribulationTier;

/**
 * Coordinates the ascension ritual: starting an attempt, the per-tick progress loop, the paced escalating
 * strikes, completion (peak ascension or prestige), failure by abandonment, and the
 * {@link plugin.siren.API.CultivationAPI} modifier contribution granted by prestige stacks.
 */
public final class AscensionManager {

    private AscensionManager() {}

    /** Ascension counts that mark prestige title thresholds. */
    public static final int[] PRESTIGE_TITLE_THRESHOLDS = {1, 3, 5, 7, 10};

    /** Thunder sound played on each strike. */
    private static final String STRIKE_SOUND_EVENT_ID = "SFX_Global_Weather_Thunder";
    private static final float STRIKE_THUNDER_VOLUME = 1.2f;
    private static final float STRIKE_THUNDER_PITCH = 0.8f;

    /**
     * Storm lifetime per pulse: a few meditation ticks, never less than the minimum, so the storm stays up
     * between pulses.
     */
    private static final int STORM_TTL_TICKS = 3;
    private static final long STORM_MIN_TTL_MILLIS = 3000L;

    /** Progress fractions (of the required duration) that trigger a milestone callout. */
    private static final float[] MILESTONE_FRACTIONS = {0.25f, 0.5f, 0.75f};

    /**
     * Registers this feature's built-in integrations: its {@link plugin.siren.API.CultivationModifierSource}
     * and its admin config section.
     */
    public static void registerBuiltins() {
        registerModifierSource();
        registerAdminConfigSection();
    }

    /** Advances an in-progress ascension ritual each tick: gates on the chunk's spirit vein, keeps the storm up,
     *  adds progress, calls out milestones, strikes on each interval and completes once the duration is reached.
     *  Aborts the attempt if ascension was disabled mid-ritual. No-op while a progression provider is registered. */
    public static void tick(
        float dt,
        @Nonnull CommandBuffer<EntityStore> commandBuffer,
        @Nonnull Ref<EntityStore> entityRef,
        @Nonnull CultivationComponent cultivation,
        @Nonnull PlayerRef playerRef,
        @Nonnull ChunkStore chunkStore,
        @Nonnull Store<ChunkStore> chunkStoreData,
        long worldSeed,
        long nowMillis,
        int centerChunkX,
        int centerChunkZ,
        @Nonnull Vector3d playerPosition
    ) {
        // With a provider active, the attempt is neither advanced nor reset. It stays as it was
        // until the provider is removed.
        if (CultivationAPI.getProgressionProvider() != null) {
            return;
        }
        AscensionComponent ascension = commandBuffer.getComponent(entityRef, AscensionComponent.getComponentType());
        if (ascension == null || !ascension.isAttempting()) {
            return;
        }
        // The config is re-read every tick, so admin panel changes apply mid-ritual.
        BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
        if (!config.isAscensionEnabled()) {
            // Ascension was switched off mid-ritual — abort so a disabled feature stops progressing and the
            // storm doesn't linger.
            ascension.resetAttempt();
            // The attempt is reset before the storm ends. endStorm checks validity itself, so it
            // is safe to call for a disconnected player.
            endStorm(playerRef);
            if (playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.disabledMidRitual"));
            }
            return;
        }
        // While the vein blocks progress, pulseStorm is not called, so the storm is left to the
        // lifetime of its last pulse.
        if (!veinReady(chunkStore, chunkStoreData, worldSeed, nowMillis, centerChunkX, centerChunkZ,
            config.getAscensionMinChunkQi(), ascension, playerRef)) {
            // The vein can't sustain the ritual: progress pauses until it holds enough qi.
            return;
        }
        pulseStorm(commandBuffer, playerRef, playerPosition, config);
        // Progress is captured before adding, because milestone and strike detection both compare
        // the values before and after this tick.
        float before = ascension.getProgressSeconds();
        float after = ascension.addProgress(dt);
        // The required duration is computed after adding progress, from the current count, so a
        // config change during a ritual moves the finish line.
        float required = requiredSeconds(ascension, config);
        milestoneCallout(playerRef, before, after, required);
        // The interval is floored at 0.5 s, so a zero, negative or tiny configured interval cannot
        // strike on every tick. For example, a configured 0 becomes 0.5.
        float interval = Math.max(0.5f, config.getAscensionStrikeIntervalSeconds());
        // A strike fires when progress moves into a new interval bucket. With a 5 s interval,
        // going from 9.8 to 10.1 moves from bucket 1 to bucket 2 and strikes with index 2. A tick
        // that spans several buckets still fires only one strike, and the index starts at 1, so
        // the first strike is already escalated once.
        if (crossedInterval(before, after, interval)) {
            strike(commandBuffer, entityRef, playerRef, playerPosition,
                (int) (after / interval), config);
        }
        // Completion is checked after the strike, so a strike that falls on the final boundary
        // lands before the ritual resolves. With required 60 and interval 5, reaching 60 strikes
        // with index 12 and then completes.
        if (after >= required) {
            complete(commandBuffer, entityRef, cultivation, ascension, playerRef);
        }
    }

    /** Result of attempting to start an ascension ritual. */
    public enum BeginResult {
        /** Cancelled by a {@code PreAscensionEvent} listener. */
        CANCELLED,
        /** Started. */
        SUCCESS,
        /** A progression provider owns cultivation, so ascension is inert. */
        PROVIDER_ACTIVE,
        /** Ascension is disabled by config. */
        DISABLED,
        /** Prestige was requested but neither prestige nor Reclusive Mode is enabled. */
        PRESTIGE_DISABLED,
        /** Not at the realm ceiling yet. */
        NOT_MAX_LEVEL,
        /** Already mid-ritual. */
        ALREADY_ATTEMPTING,
        /** Already true ascended; the non-prestige ritual can't repeat. */
        ALREADY_TRUE_ASCENDED,
        /** Still on the post-failure cooldown. */
        ON_COOLDOWN,
        /** No {@link AscensionComponent} on the entity. */
        NO_COMPONENT
    }

    /**
     * Begins an ascension ritual for the player: validates the gates (ascension enabled, max realm, cooldown,
     * not already attempting, not already fully ascended unless prestiging), fires
     * {@code PreAscensionEvent}, and on success starts the attempt and broadcasts the beginning.
     */
    @Nonnull
    public static BeginResult begin(
        @Nonnull Store<EntityStore> store,
        @Nonnull Ref<EntityStore> entityRef,
        @Nonnull CultivationComponent cultivation,
        @Nonnull PlayerRef playerRef,
        boolean prestige
    ) {
        // A registered progression provider owns cultivation, so ascension is inert here.
        if (CultivationAPI.getProgressionProvider() != null) {
            playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.providerActive"));
            return BeginResult.PROVIDER_ACTIVE;
        }
        BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
        if (!config.isAscensionEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.featureDisabled"));
            return BeginResult.DISABLED;
        }
        // Prestige is reachable if either prestige or Reclusive Mode is enabled.
        if (prestige && !config.isAscensionPrestigeEnabled() && !ReclusiveManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.prestigeDisabled"));
            return BeginResult.PRESTIGE_DISABLED;
        }
        // The max-level check runs before the component lookup, so an entity below the ceiling
        // gets NOT_MAX_LEVEL even without an AscensionComponent.
        if (!CultivationManager.isMaxLevel(store, entityRef, cultivation)) {
            playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.notReady"));
            return BeginResult.NOT_MAX_LEVEL;
        }
        AscensionComponent ascension = store.getComponent(entityRef, AscensionComponent.getComponentType());
        if (ascension == null) {
            playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.noComponent"));
            return BeginResult.NO_COMPONENT;
        }
        if (ascension.isAttempting()) {
            playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.alreadyAttempting"));
            return BeginResult.ALREADY_ATTEMPTING;
        }
        // The non-prestige ritual is one-shot: refuse it once true ascension has been reached.
        if (!prestige && ascension.isTrueAscension()) {
            playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.alreadyTrueAscended"));
            return BeginResult.ALREADY_TRUE_ASCENDED;
        }
        long now = System.currentTimeMillis();
        long cooldownUntil = ascension.getCooldownUntilMillis();
        if (cooldownUntil > now) {
            // Integer division truncates, so 2.9 s left shows as 2, and less than a second shows
            // as 0.
            long remaining = (cooldownUntil - now) / 1000L;
            playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.onCooldown")
                .param("seconds", String.valueOf(remaining)));
            return BeginResult.ON_COOLDOWN;
        }
        // The event fires only after every gate passes, so listeners see only eligible attempts. A
        // cancelled start sends no message from here.
        if (!CultivationEvents.firePreAscension(new CultivationEvents.PreAscensionEvent(entityRef, playerRef, prestige))) {
            return BeginResult.CANCELLED;
        }

        ascension.startAttempt(prestige);
        if (playerRef.isValid()) {
            EventTitleUtil.showEventTitleToPlayer(playerRef,
                Text.of("server.cultivation.ascension.title.begin"),
                Text.of(prestige ? "server.cultivation.ascension.title.beginSubPrestige"
                    : "server.cultivation.ascension.title.beginSub"), true);
            playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.begun"));
        }
        // The broadcast goes to everyone online, whether or not the starting player is still
        // valid.
        announce(Text.of(prestige ? "server.cultivation.ascension.broadcast.beginPrestige"
            : "server.cultivation.ascension.broadcast.begin")
            .param("player", Message.raw(playerRef.getUsername())));
        return BeginResult.SUCCESS;
    }

    /**
     * Fails the ritual because the player stopped meditating mid-ritual: ends the storm, demotes the player's
     * stage, applies the failure cooldown, announces the failure and fires the failed event.
     */
    public static void onAbandonedByStanding(
        @Nonnull Store<EntityStore> store,
        @Nonnull Ref<EntityStore> entityRef,
        @Nonnull CultivationComponent cultivation,
        @Nonnull AscensionComponent ascension,
        @Nonnull PlayerRef playerRef
    ) {
        endStorm(playerRef);
        CultivationManager.demoteStage(store, entityRef, cultivation, playerRef, true);

        BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
        // Negative config values are clamped to 0. A zero cooldown leaves any existing cooldown
        // untouched. For example, 30 s sets the deadline to now + 30000 ms, with fractional
        // milliseconds truncated.
        float cooldown = Math.max(0.0f, config.getAscensionCooldownSecondsOnFailure());
        if (cooldown > 0.0f) {
            ascension.setCooldownUntilMillis(System.currentTimeMillis() + (long) (cooldown * 1000.0f));
        }
        if (playerRef.isValid()) {
            EventTitleUtil.showEventTitleToPlayer(playerRef,
                Text.of("server.cultivation.ascension.title.failed"),
                Text.of("server.cultivation.ascension.title.failedSub"), true);
            playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.abandoned"));
        }
        announce(Text.of("server.cultivation.ascension.broadcast.failed")
            .param("player", Message.raw(playerRef.getUsername())));
        // The failed event fires before resetAttempt, so listeners still see the attempt state.
        CultivationEvents.fireAscensionFailed(new CultivationEvents.AscensionFailedEvent(entityRef, playerRef, true));
        ascension.resetAttempt();
    }

    /**
     * Completes the ritual. Two resolutions by the attempt's mode:
     * <ul>
     *   <li><b>Prestige</b> (prestigeRequested) — bumps the ascension count, nudges the Dao alignment by the
     *       prestige stacks, grants the configured starting technique on the first prestige, and resets to
     *       {@code Body Refinement / Early} with qi zeroed.</li>
     *   <li><b>Peak ascension</b> (not prestigeRequested) — sets the one-shot {@code trueAscension} flag.</li>
     * </ul>
     * Both stand the player up, end the storm, grant the completion rewards and fire the ascension event.
     */
    private static void complete(
        @Nonnull CommandBuffer<EntityStore> commandBuffer,
        @Nonnull Ref<EntityStore> entityRef,
        @Nonnull CultivationComponent cultivation,
        @Nonnull AscensionComponent ascension,
        @Nonnull PlayerRef playerRef
    ) {
        // The mode is read once up front and used both to pick the branch and to tag the event.
        boolean prestige = ascension.isPrestigeRequested();

        // The ritual is over either way: end meditation and the storm.
        standUp(commandBuffer, entityRef, cultivation, playerRef);
        endStorm(playerRef);

        if (prestige) {
            BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
            // The count is incremented before prestigeStacks runs, so the first prestige already
            // yields one stack when the cap is at least 1.
            int newCount = ascension.getAscensionCount() + 1;
            ascension.setAscensionCount(newCount);

            // Deepen the Dao alignment toward its current side, scaled by the prestige stacks (counted with the
            // new ascension count).
            DaoComponent dao = commandBuffer.getComponent(entityRef, DaoComponent.getComponentType());
            if (dao != null) {
                int stacks = prestigeStacks(ascension, config);
                float nudge = stacks * config.getAscensionPrestigeDaoAffinityNudgePerStack();
                if (nudge > 0.0f) {
                    RaceConfig raceConfig = Cultivation.getRaceConfig(CultivationManager.getRace(commandBuffer, entityRef));
                    // Exactly 50% yin counts as the yin side.
                    boolean towardYin = dao.getYinPercent() >= 50.0f;
                    DaoManager.shiftAlignment(dao, nudge, towardYin, raceConfig.getQiAlignmentYinBiasPercent());
                }
            }

            // The configured starting technique is granted on the first prestige only.
            if (newCount == 1) {
                String startId = config.getAscensionPrestigeStartingTechniqueId();
                if (startId != null && !startId.isBlank()) {
                    Technique startTechnique = Technique.fromId(startId);
                    if (startTechnique != null) {
                        TechniqueUnlockManager.grant(commandBuffer, entityRef, playerRef, startTechnique,
                            "server.cultivation.ascension.playerMsg.prestigeStartingTechnique");
                        ascension.setStartingTechniqueGranted(true);
                    }
                }
            }

            // Reset to Body Refinement / Early at qi 0 and reapply the realm stats.
            cultivation.setRealm(CultivationRealm.BODY_REFINEMENT);
            cultivation.setStage(CultivationStage.EARLY);
            cultivation.setQi(0.0f);
            CultivationManager.applyRealmStats(commandBuffer, entityRef, cultivation);

            CultivationManager.refreshHud(commandBuffer, entityRef, cultivation);

            if (playerRef.isValid()) {
                EventTitleUtil.showEventTitleToPlayer(playerRef,
                    Text.of("server.cultivation.ascension.title.prestigeSuccess"),
                    Text.of("server.cultivation.ascension.title.prestigeSuccessSub").param("count", String.valueOf(newCount)), true);
                playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.prestigeSuccess")
                    .param("count", String.valueOf(newCount)));
            }
            announce(Text.of("server.cultivation.ascension.broadcast.prestigeSuccess")
                .param("player", Message.raw(playerRef.getUsername()))
                .param("count", String.valueOf(newCount)));
        } else {
            // PEAK ASCENSION: one-shot; begin() refuses further non-prestige attempts.
            ascension.setTrueAscension(true);
            CultivationManager.refreshHud(commandBuffer, entityRef, cultivation);
            if (playerRef.isValid()) {
                EventTitleUtil.showEventTitleToPlayer(playerRef,
                    Text.of("server.cultivation.ascension.title.peakSuccess"),
                    Text.of("server.cultivation.ascension.title.peakSuccessSub"), true);
                playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.peakSuccess"));
            }
            announce(Text.of("server.cultivation.ascension.broadcast.peakSuccess")
                .param("player", Message.raw(playerRef.getUsername())));
        }

        // For prestige this runs after the realm reset, so rewards see Body Refinement / Early
        // with zero qi.
        AscensionRewards.onCompleted(commandBuffer, entityRef, playerRef);

        // One event for both resolutions, distinguished by the prestige flag.
        CultivationEvents.fireAscension(new CultivationEvents.AscensionEvent(entityRef, playerRef,
            ascension.getAscensionCount(), prestige));

        // The reset comes last, so the attempt state is still set while the rewards and the event
        // run.
        ascension.resetAttempt();
    }

    /**
     * Stands the player up if they are meditating, so the ritual's end doesn't leave them locked in meditation.
     * Fires the cancellable {@code PreMeditationStopEvent} and then {@code MeditationStopEvent}, both with
     * {@code RITUAL_COMPLETE} as the reason.
     */
    private static void standUp(
        @Nonnull CommandBuffer<EntityStore> commandBuffer,
        @Nonnull Ref<EntityStore> entityRef,
        @Nonnull CultivationComponent cultivation,
        @Nonnull PlayerRef playerRef
    ) {
        CultivationStateComponent state = commandBuffer.getComponent(entityRef, CultivationStateComponent.getComponentType());
        if (state == null || !state.isMeditating()) {
            return;
        }
        // If a listener cancels the stop, the player stays meditating, but complete() still
        // finishes the ritual.
        if (!CultivationEvents.firePreMeditationStop(
            new CultivationEvents.PreMeditationStopEvent(entityRef, playerRef,
                CultivationEvents.MeditationStopReason.RITUAL_COMPLETE))) {
            return;
        }
        // Close the meditation streak before clearing the meditating flag.
        CultivationManager.recordMeditationStreakEnd(commandBuffer, entityRef, cultivation, state);
        state.setMeditating(false);
        CultivationManager.setMeditationAnimation(commandBuffer, entityRef, false);
        CultivationEvents.fireMeditationStop(
            new CultivationEvents.MeditationStopEvent(entityRef, playerRef,
                CultivationEvents.MeditationStopReason.RITUAL_COMPLETE));
    }

    /**
     * Whether the chunk vein currently holds at least {@code requiredQi}; admins with an active bypass always
     * pass. On a shortfall it distinguishes two cases, remembered via
     * {@link AscensionComponent#setVeinBlockNotice} so the message is sent once per change rather than each tick:
     * a vein whose {@code maxQi} is below the threshold can never fill it ({@code "vein too weak"}), while one
     * that is merely drained can regenerate ({@code "vein depleted"}). Returns false if the chunk isn't loaded.
     */
    private static boolean veinReady(
        @Nonnull ChunkStore chunkStore,
        @Nonnull Store<ChunkStore> chunkStoreData,
        long worldSeed,
        long nowMillis,
        int centerChunkX,
        int centerChunkZ,
        float requiredQi,
        @Nonnull AscensionComponent ascension,
        @Nonnull PlayerRef playerRef
    ) {
        // The bypass skips the chunk lookup entirely, so it passes even in an unloaded chunk. It
        // also clears the notice, so a later shortfall notifies again.
        if (AdminBypass.isActive(playerRef)) {
            ascension.setVeinBlockNotice(0);
            return true;
        }
        long chunkIndex = ChunkUtil.indexChunk(centerChunkX, centerChunkZ);
        Ref<ChunkStore> chunkRef = chunkStore.getChunkReference(chunkIndex);
        if (chunkRef == null || !chunkRef.isValid()) {
            // An unloaded chunk pauses progress without sending or changing any notice.
            return false;
        }
        SpiritVeinComponent vein = SpiritVeinManager.getOrCreateVein(chunkStoreData, chunkRef, chunkIndex, worldSeed);
        // Regeneration is applied before the read, so qi includes what accrued since the last
        // regeneration.
        SpiritVeinManager.regenerate(vein, nowMillis);
        if (vein.getQi() >= requiredQi) {
            ascension.setVeinBlockNotice(0);
            return true;
        }

        // Notice codes are 0 for no block, 1 for too weak and 2 for depleted. A message is sent
        // only when the code changes. Passing resets it to 0, so the next shortfall notifies
        // again.
        boolean tooWeak = vein.getMaxQi() < requiredQi;
        int notice = tooWeak ? 1 : 2;
        if (ascension.getVeinBlockNotice() != notice) {
            ascension.setVeinBlockNotice(notice);
            if (playerRef.isValid()) {
                playerRef.sendMessage(Text.of(tooWeak
                    ? "server.cultivation.ascension.playerMsg.veinTooWeak"
                    : "server.cultivation.ascension.playerMsg.veinDepleted")
                    .param("qi", String.valueOf(Math.round(vein.getQi())))
                    .param("required", String.valueOf(Math.round(requiredQi))));
            }
        }
        return false;
    }

    /**
     * Delivers one escalating strike: the ascension tier's bolt particles and a thunderclap at the player, then
     * the damage. A tribulation shield charge, if available, is consumed instead and the damage is skipped.
     */
    private static void strike(
        @Nonnull CommandBuffer<EntityStore> commandBuffer,
        @Nonnull Ref<EntityStore> entityRef,
        @Nonnull PlayerRef playerRef,
        @Nonnull Vector3d playerPosition,
        int strikeIndex,
        @Nonnull BreakthroughConfig config
    ) {
        float damage = computeDamage(commandBuffer, entityRef, strikeIndex, config);
        // NaN is the "health unavailable" marker from computeDamage. Particles and sound still
        // play, but no damage is applied.
        boolean damageResolved = !Float.isNaN(damage);
        ParticleUtil.spawnParticleEffect(TribulationTier.forAscension().boltParticleId(), playerPosition, commandBuffer);

        // Thunderclap for nearby listeners.
        int thunderIndex = SoundEvent.getAssetMap().getIndex(STRIKE_SOUND_EVENT_ID);
        // Integer.MIN_VALUE means the sound asset isn't registered. The strike then goes ahead
        // silently.
        if (thunderIndex != Integer.MIN_VALUE) {
            // Skip the struck player in the 3D broadcast so their own 2D report isn't doubled.
            int playerIndex = entityRef.getIndex();
            SoundUtil.playSoundEvent3d(thunderIndex, SoundCategory.SFX,
                playerPosition.x, playerPosition.y, playerPosition.z,
                STRIKE_THUNDER_VOLUME, STRIKE_THUNDER_PITCH,
                listener -> listener.getIndex() != playerIndex, commandBuffer);
            // Always-audible 2D report to the target. This block runs BEFORE the shield-ward early-return, so
            // a warded player still hears the strike.
            if (playerRef.isValid()) {
                SoundUtil.playSoundEvent2dToPlayer(playerRef, thunderIndex, SoundCategory.SFX);
            }
        }
        // A tribulation shield charge absorbs the strike's damage.
        PillEffectComponent pillEffects = commandBuffer.getComponent(entityRef, PillEffectComponent.getComponentType());
        // The shield is checked before the damage result, so a charge is spent even on a strike
        // whose damage is zero or unresolved.
        if (pillEffects != null && pillEffects.consumeTribulationShieldCharge()) {
            if (playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.alchemy.playerMsg.wardAbsorbed")
                    .param("charges", String.valueOf(pillEffects.getTribulationShieldCharges())));
            }
            return;
        }

        if (!damageResolved || damage <= 0.0f) {
            return;
        }
        DamageSystems.executeDamage(entityRef, commandBuffer,
            new Damage(Damage.NULL_SOURCE, DamageCause.ENVIRONMENT, damage));
    }

    /**
     * Damage for the {@code strikeIndex}-th strike: {@code base% × escalation ^ strikeIndex} of max health,
     * scaled by the ritual-difficulty multiplier, and — when {@code ascension-lethal} is off — capped at
     * "current health − min health − 1" so the strike can't kill. Returns NaN if health can't be resolved.
     */
    private static float computeDamage(
        @Nonnull CommandBuffer<EntityStore> commandBuffer,
        @Nonnull Ref<EntityStore> entityRef,
        int strikeIndex,
        @Nonnull BreakthroughConfig config
    ) {
        EntityStatMap statMap = commandBuffer.getComponent(entityRef, EntityStatMap.getComponentType());
        if (statMap == null) {
            return Float.NaN;
        }
        EntityStatValue health = statMap.get(DefaultEntityStatTypes.getHealth());
        if (health == null) {
            return Float.NaN;
        }
        // Escalation is floored at 1, so later strikes never hit softer than earlier ones.
        // Example: a 5% base, 1.2 escalation and strike index 3 give 5 × 1.728 = 8.64%. At 200 max
        // health and difficulty 1.0 that is 17.28 damage.
        float escalation = Math.max(1.0f, config.getAscensionDamageEscalationPerStrike());
        float percent = config.getAscensionDamagePercentOfMaxHealth() * (float) Math.pow(escalation, strikeIndex);
        percent *= CultivationModifiers.ritualDifficulty(commandBuffer, entityRef);
        float damage = health.getMax() * (percent / 100.0f);
        if (!config.isAscensionLethal()) {
            // This keeps health at least 1 above its minimum. With current 20 and min 0 the cap is
            // 19. If health is already at min + 1 or below, the cap is 0 and strike() returns
            // without applying damage.
            float survivableMax = health.get() - health.getMin() - 1.0f;
            damage = Math.min(damage, Math.max(0.0f, survivableMax));
        }
        return damage;
    }

    // --- storm upkeep ---

    private static void pulseStorm(
        @Nonnull CommandBuffer<EntityStore> commandBuffer,
        @Nonnull PlayerRef playerRef,
        @Nonnull Vector3d position,
        @Nonnull BreakthroughConfig config
    ) {
        if (!config.isTribulationStormEnabled() || !playerRef.isValid()) {
            return;
        }
        World world = commandBuffer.getStore().getExternalData().getWorld();
        if (world == null) {
            return;
        }
        // TTL derives from the meditation tick interval so the storm persists between pulses.
        float tickSeconds = Cultivation.getSpiritVeinConfig().get().getMeditationTickIntervalSeconds();
        // Example: a 0.5 s tick × 3 = 1500 ms, which is raised to the 3000 ms floor. A 2 s tick
        // gives 6000 ms.
        long ttlMillis = Math.max(STORM_MIN_TTL_MILLIS, (long) (tickSeconds * STORM_TTL_TICKS * 1000L));
        TribulationStormManager.pulse(playerRef.getUuid(), world.getName(), position,
            config.getAscensionStormRadius(), ttlMillis, TribulationTier.forAscension());
    }

    private static void endStorm(@Nonnull PlayerRef playerRef) {
        if (playerRef.isValid()) {
            TribulationStormManager.end(playerRef.getUuid());
        }
    }

    /**
     * Total seconds the ascension ritual lasts: {@code base × multiplier ^ ascensionCount}, so each successive
     * ascension lasts longer.
     */
    public static float requiredSeconds(@Nonnull AscensionComponent ascension, @Nonnull BreakthroughConfig config) {
        // Example: a base of 60, a multiplier of 1.5 and a count of 2 give 60 × 2.25 = 135 s. The
        // multiplier is floored at 1 so later rituals never get shorter. A first ritual at count 0
        // lasts exactly the base. A non-positive base makes required ≤ 0, so the ritual completes
        // on its first progressing tick.
        return config.getAscensionBaseSeconds()
            * (float) Math.pow(Math.max(1.0f, config.getAscensionDurationPerAscensionMultiplier()), ascension.getAscensionCount());
    }

    /** Calls out a milestone the first tick progress crosses each fraction threshold (25/50/75%). */
    private static void milestoneCallout(@Nonnull PlayerRef playerRef, float before, float after, float required) {
        // A non-positive duration would break the fractions, so no callouts are sent in that case.
        if (required <= 0.0f || !playerRef.isValid()) {
            return;
        }
        float beforeFraction = before / required;
        float afterFraction = after / required;
        for (float milestone : MILESTONE_FRACTIONS) {
            // A single large tick that crosses several fractions announces each one.
            if (beforeFraction < milestone && afterFraction >= milestone) {
                playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.milestone")
                    .param("percent", String.valueOf(Math.round(milestone * 100.0f))));
            }
        }
    }

    /** True if progress crossed a strike-interval boundary this tick. */
    private static boolean crossedInterval(float progressBefore, float progressAfter, float intervalSeconds) {
        if (intervalSeconds <= 0.0f) {
            return false;
        }
        return (int) (progressBefore / intervalSeconds) != (int) (progressAfter / intervalSeconds);
    }

    /** Broadcasts a message to every online player. */
    private static void announce(@Nonnull Message message) {
        Universe universe = Universe.get();
        if (universe == null) {
            return;
        }
        for (PlayerRef target : universe.getPlayers()) {
            if (target != null && target.isValid()) {
                target.sendMessage(message);
            }
        }
    }

    /**
     * Prestige stacks: the ascension count, capped by {@code ascension-prestige-max-stacks} (a negative cap
     * counts as 0).
     */
    private static int prestigeStacks(@Nonnull AscensionComponent ascension, @Nonnull BreakthroughConfig config) {
        // Example: a count of 7 with a cap of 5 gives 5 stacks. A cap of 0 or below disables all
        // stack bonuses.
        return Math.min(ascension.getAscensionCount(), Math.max(0, config.getAscensionPrestigeMaxStacks()));
    }

    // --- integrations: each registered once from registerBuiltins() ---

    /**
     * The built-in {@link CultivationModifierSource} the prestige stacks contribute: each stack grants a qi-gain
     * bonus and a ritual-difficulty reduction (floored at 0.5×), both also listed as structured bonuses.
     * Traits show the ascendant-body count, or the ascended trait for a true ascension.
     * Contributes nothing for a player without stacks.
     */
    private static void registerModifierSource() {
        CultivationAPI.registerModifierSource("cultivation:ascension", new CultivationModifierSource() {
            @Override
            public float qiGainMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> entityRef) {
                int stacks = stacksOf(accessor, entityRef);
                if (stacks <= 0) return 1.0f;
                BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
                // Example: 3 stacks at 10% per stack give 1.3×.
                return 1.0f + stacks * (config.getAscensionPrestigeQiGainPercentPerStack() / 100.0f);
            }

            @Override
            public float ritualDifficultyMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> entityRef) {
                int stacks = stacksOf(accessor, entityRef);
                if (stacks <= 0) return 1.0f;
                BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
                float ease = stacks * (config.getAscensionPrestigeRitualEasePercentPerStack() / 100.0f);
                // Example: 3 stacks at 20% per stack give an ease of 0.6, so the multiplier is
                // 0.4, which is raised to the 0.5 floor.
                return Math.max(0.5f, 1.0f - ease);
            }

            @Override
            @Nonnull
            public java.util.List<CultivationBonus> bonuses(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> entityRef) {
                int stacks = stacksOf(accessor, entityRef);
                if (stacks <= 0) return java.util.List.of();
                BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
                java.util.List<CultivationBonus> out = new java.util.ArrayList<>();
                float qi = stacks * config.getAscensionPrestigeQiGainPercentPerStack();
                // Raw percentages are listed only when positive, and a zero per-stack setting adds
                // no entry.
                if (qi > 0.0f) out.add(CultivationAPI.newBonus("server.cultivation.ascension.bonus.source",
                    CultivationAPI.BonusStats.QI_GAIN_PERCENT, qi, true));
                float ease = stacks * config.getAscensionPrestigeRitualEasePercentPerStack();
                if (ease > 0.0f) out.add(CultivationAPI.newBonus("server.cultivation.ascension.bonus.source",
                    CultivationAPI.BonusStats.RITUAL_SPEED_PERCENT, ease, true));
                return out;
            }

            @Override
            @Nonnull
            public java.util.List<Message> traits(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> entityRef) {
                AscensionComponent ascension = accessor.getComponent(entityRef, AscensionComponent.getComponentType());
                if (ascension == null) return java.util.List.of();
                // The count is checked first, so a player who is both prestiged and truly ascended
                // shows only the ascendant-body trait. The trait uses the uncapped count, not the
                // capped stacks.
                if (ascension.getAscensionCount() > 0) {
                    return java.util.List.of(Text.of("server.cultivation.ascension.trait.ascendantBody")
                        .param("count", String.valueOf(ascension.getAscensionCount())));
                }
                if (ascension.isTrueAscension()) {
                    return java.util.List.of(Text.of("server.cultivation.ascension.trait.ascended"));
                }
                return java.util.List.of();
            }

            private int stacksOf(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> entityRef) {
                AscensionComponent ascension = accessor.getComponent(entityRef, AscensionComponent.getComponentType());
                if (ascension == null) return 0;
                // The config is read on each call, so the stack cap follows live config changes.
                return prestigeStacks(ascension, Cultivation.getBreakthroughConfig().get());
            }
        });
    }

    /**
     * Registers this feature's "Ascension" section of the admin panel: numeric, boolean, integer and text fields
     * backed by {@link BreakthroughConfig}, saved through the config holder.
     */
    private static void registerAdminConfigSection() {
        Config<BreakthroughConfig> holder = Cultivation.getBreakthroughConfig();
        CultivationAPI.registerAdminConfigSection(CultivationAPI.newAdminConfigSection(
            "Cultivation:Ascension",
            "server.customUI.cultivation.admin.section.ascension",
            "server.customUI.cultivation.admin.section.ascensionHint",
            100000,
            holder::save,
            List.of(
                CultivationAPI.newAdminBooleanField(
                    "Cultivation:AscensionEnabled",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionEnabled"),
                    () -> holder.get().isAscensionEnabled(),
                    holder.get()::setAscensionEnabled),
                CultivationAPI.newAdminConfigField(
                    "Cultivation:AscensionMinChunkQi",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionMinChunkQi"),
                    () -> holder.get().getAscensionMinChunkQi(),
                    v -> holder.get().setAscensionMinChunkQi((float) v)),
                CultivationAPI.newAdminConfigField(
                    "Cultivation:AscensionBaseSeconds",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionBaseSeconds"),
                    () -> holder.get().getAscensionBaseSeconds(),
                    v -> holder.get().setAscensionBaseSeconds((float) v)),
                CultivationAPI.newAdminConfigField(
                    "Cultivation:AscensionDurationPerAscensionMultiplier",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionDurationPerAscensionMultiplier"),
                    () -> holder.get().getAscensionDurationPerAscensionMultiplier(),
                    v -> holder.get().setAscensionDurationPerAscensionMultiplier((float) v)),
                CultivationAPI.newAdminConfigField(
                    "Cultivation:AscensionStrikeIntervalSeconds",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionStrikeIntervalSeconds"),
                    () -> holder.get().getAscensionStrikeIntervalSeconds(),
                    v -> holder.get().setAscensionStrikeIntervalSeconds((float) v)),
                CultivationAPI.newAdminConfigField(
                    "Cultivation:AscensionDamagePercent",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionDamagePercent"),
                    () -> holder.get().getAscensionDamagePercentOfMaxHealth(),
                    v -> holder.get().setAscensionDamagePercentOfMaxHealth((float) v)),
                CultivationAPI.newAdminConfigField(
                    "Cultivation:AscensionDamageEscalationPerStrike",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionDamageEscalationPerStrike"),
                    () -> holder.get().getAscensionDamageEscalationPerStrike(),
                    v -> holder.get().setAscensionDamageEscalationPerStrike((float) v)),
                CultivationAPI.newAdminBooleanField(
                    "Cultivation:AscensionLethal",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionLethal"),
                    () -> holder.get().isAscensionLethal(),
                    holder.get()::setAscensionLethal),
                CultivationAPI.newAdminConfigField(
                    "Cultivation:AscensionCooldownSecondsOnFailure",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionCooldownSecondsOnFailure"),
                    () -> holder.get().getAscensionCooldownSecondsOnFailure(),
                    v -> holder.get().setAscensionCooldownSecondsOnFailure((float) v)),
                CultivationAPI.newAdminConfigField(
                    "Cultivation:AscensionStormRadius",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionStormRadius"),
                    () -> holder.get().getAscensionStormRadius(),
                    v -> holder.get().setAscensionStormRadius((float) v)),
                CultivationAPI.newAdminBooleanField(
                    "Cultivation:AscensionPrestigeEnabled",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionPrestigeEnabled"),
                    () -> holder.get().isAscensionPrestigeEnabled(),
                    holder.get()::setAscensionPrestigeEnabled),
                CultivationAPI.newAdminConfigField(
                    "Cultivation:AscensionPrestigeQiGainPercentPerStack",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionPrestigeQiGainPercentPerStack"),
                    () -> holder.get().getAscensionPrestigeQiGainPercentPerStack(),
                    v -> holder.get().setAscensionPrestigeQiGainPercentPerStack((float) v)),
                CultivationAPI.newAdminConfigField(
                    "Cultivation:AscensionPrestigeRitualEasePercentPerStack",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionPrestigeRitualEasePercentPerStack"),
                    () -> holder.get().getAscensionPrestigeRitualEasePercentPerStack(),
                    v -> holder.get().setAscensionPrestigeRitualEasePercentPerStack((float) v)),
                CultivationAPI.newAdminIntField(
                    "Cultivation:AscensionPrestigeMaxStacks",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionPrestigeMaxStacks"),
                    () -> holder.get().getAscensionPrestigeMaxStacks(),
                    v -> holder.get().setAscensionPrestigeMaxStacks((int) Math.rint(v))),
                CultivationAPI.newAdminConfigField(
                    "Cultivation:AscensionPrestigeDaoAffinityNudgePerStack",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionPrestigeDaoAffinityNudgePerStack"),
                    () -> holder.get().getAscensionPrestigeDaoAffinityNudgePerStack(),
                    v -> holder.get().setAscensionPrestigeDaoAffinityNudgePerStack((float) v)),
                CultivationAPI.newAdminTextField(
                    "Cultivation:AscensionPrestigeStartingTechniqueId",
                    Message.translation("server.customUI.cultivation.admin.field.ascensionPrestigeStartingTechniqueId"),
                    () -> holder.get().getAscensionPrestigeStartingTechniqueId(),
                    holder.get()::setAscensionPrestigeStartingTechniqueId)
            )));
    }
}
