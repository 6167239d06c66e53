/*
 * Runs meditation for each meditating player that has both cultivation components, once per
 * delayed tick. Each tick first pays any tribulation reward earned on an earlier tick and resolves
 * nearby companions. It then gives the whole tick to at most one running ritual (refinement, beast
 * evolution, retreat, Ascension, breakthrough or advancement). Only when none applies does it
 * build a Qi budget from a chain of multipliers and drain that budget from spirit veins in a cross
 * of chunks around the player. State that must last between ticks lives on
 * CultivationStateComponent: meditation seconds, ritual progress, the last element or tier
 * announced, Heart Devil composure and the pending-reward flag. The ritual helpers share
 * crossedInterval, which turns a before/after pair of progress values into periodic pulses.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.builtin.weather.components.WeatherTracker;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.OverlapBehavior;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.asset.type.weather.config.Weather;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.EventTitleUtil;

import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.BeastEvents;
import plugin.siren.API.CultivationEvents;
import plugin.siren.API.ItemEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.Chunk.SpiritVeinComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.PillEffectComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Components.SpiritPactComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.AdminBypass;
import plugin.siren.Utils.Ascension.AscensionManager;
import plugin.siren.Utils.Beast.BeastEvolutionManager;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Beast.BeastRegistry;
import plugin.siren.Utils.ChunkGeometry;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Config.BreakthroughConfig;
import plugin.siren.Utils.Config.DaoConfig;
import plugin.siren.Utils.Config.PartnerConfig;
import plugin.siren.Utils.Config.RaceConfig;
import plugin.siren.Utils.Config.RefinementConfig;
import plugin.siren.Utils.Config.RetreatConfig;
import plugin.siren.Utils.Config.SectConfig;
import plugin.siren.Utils.Config.SpiritVeinConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.CultivationModifiers;
import plugin.siren.Utils.Dao.DaoEnlightenmentManager;
import plugin.siren.Utils.DaoManager;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Formation.FormationManager;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.LifeBound.LifeBoundTraits;
import plugin.siren.Utils.Manual.ManualManager;
import plugin.siren.Utils.MasterDisciple.MasterDiscipleManager;
import plugin.siren.Utils.Meridian.MeridianInjuryManager;
import plugin.siren.Utils.Oath.OathManager;
import plugin.siren.Utils.Partner.PartnerManager;
import plugin.siren.Utils.Partner.TwinPactManager;
import plugin.siren.Utils.QiDeviation.QiDeviationManager;
import plugin.siren.Utils.Realm.SecretRealmManager;
import plugin.siren.Utils.ReclusiveManager;
import plugin.siren.Utils.Refinement.RefinementManager;
import plugin.siren.Utils.Retreat.RetreatManager;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.SkillTreeManager;
import plugin.siren.Utils.SpiritVeinManager;
import plugin.siren.Utils.TechniqueUnlockManager;
import plugin.siren.Utils.TerrainDaoResolver;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.Tribulation.TribulationStormManager;
import plugin.siren.Utils.Tribulation.TribulationTier;

public class CultivationMeditationSystem extends DelayedEntitySystem<EntityStore> {

    /** Particle played on each meditation tick that draws Qi. */
    private static final String QI_GATHERING_PARTICLE_ID = "Cultivation_QiGathering";

    /**
     * Escalating meditation aura, pulsed while meditating. The active
     * particle id steps up through the array as accumulated meditation time
     * crosses {@link #MEDITATION_AURA_TIER_SECONDS}: stirring -> gathering ->
     * converging, so a long session visibly intensifies.
     */
    private static final String[] MEDITATION_AURA_PARTICLE_IDS = {
            "Cultivation_MeditationAura_Stirring",
            "Cultivation_MeditationAura_Gathering",
            "Cultivation_MeditationAura_Converging",
    };
    /** Meditation-seconds thresholds at which each {@link #MEDITATION_AURA_PARTICLE_IDS} tier activates. */
    private static final float[] MEDITATION_AURA_TIER_SECONDS = {0f, 45f, 180f};
    /** Seconds between meditation aura pulses (fires on a crossing of this boundary). */
    private static final float MEDITATION_AURA_PULSE_INTERVAL_SECONDS = 3f;

    /** Aura played during an advancement ritual. */
    private static final String ADVANCEMENT_RITUAL_PARTICLE_ID = "Cultivation_AdvancementAura";

    /** Aura played during a breakthrough ritual (also refinement and beast evolution). */
    private static final String BREAKTHROUGH_RITUAL_PARTICLE_ID = "Cultivation_BreakthroughAura";

    /** Seconds between ritual-progress aura pulses (breakthrough / advancement). */
    private static final float RITUAL_PULSE_INTERVAL_SECONDS = 3f;

    /** Sound played when the heavens strike the tribulation. */
    private static final String TRIBULATION_SOUND_EVENT_ID = "SFX_Global_Weather_Thunder";
    /** Volume of the tribulation thunderclap. */
    private static final float TRIBULATION_THUNDER_VOLUME = 1.0f;
    /** Pitch multiplier of the tribulation thunderclap (1.0 = unchanged). */
    private static final float TRIBULATION_THUNDER_PITCH = 1.0f;

    /** Meditation ticks a tribulation storm pulse lasts. */
    private static final int TRIBULATION_STORM_TTL_TICKS = 3;

    /** Lower bound for a tribulation storm pulse lifetime, in milliseconds, regardless of tick interval. */
    private static final long TRIBULATION_STORM_MIN_TTL_MILLIS = 3_000L;

    /** Particle the Heart Devil trial manifests as. */
    private static final String HEART_DEVIL_PARTICLE_ID = "VoidImpact";

    /** Scale of the Heart Devil particle bursts. */
    private static final float HEART_DEVIL_APPARITION_SCALE = 2.5f;

    /** Relative (x,z) offsets of the burst ring around the player. */
    private static final int[][] FIRST_PERSON_RING_OFFSETS = {
        {3, 0}, {-3, 0}, {0, 3}, {0, -3}
    };

    /**
     * Size of the rotating torment line pool (keys
     * {@code heartDevil.torment.0..3}). The pulse index is folded into this
     * pool with a floored modulo in {@link #strikeHeartDevil}.
     */
    private static final int HEART_DEVIL_TORMENT_LINES = 4;

    /**
     * Per-arm share of a meditation drain. The centre chunk takes half, with
     * the rest split evenly across the four cardinal arms.
     */
    private static final float CENTRE_DRAIN_SHARE = 0.5f;
    /**
     * The four arms take 0.125 each, so together with the centre's 0.5 the shares add up to
     * exactly 1.0 and a tick never asks for more than its budget. Example: a budget of 8 Qi asks 4
     * from the centre chunk and 1 from each arm.
     */
    private static final float NEIGHBOUR_DRAIN_SHARE = 0.125f;
    /**
     * Unit chunk steps as (x, z) pairs: -z, +z, -x, +x. drainArm multiplies each pair by the step
     * count to walk outward along one axis.
     */
    private static final int[][] CARDINALS = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};

    /**
     * Injected at construction and used both by getQuery and by the per-entity reads in tick, so
     * the query and the reads always name the same component types.
     */
    private final ComponentType<EntityStore, CultivationComponent> cultivationComponentType;
    private final ComponentType<EntityStore, CultivationStateComponent> cultivationStateComponentType;

    public CultivationMeditationSystem(
            float intervalSec,
            ComponentType<EntityStore, CultivationComponent> cultivationComponentType,
            ComponentType<EntityStore, CultivationStateComponent> cultivationStateComponentType
    ) {
        // DelayedEntitySystem sets how often tick runs from this interval. Every per-second rate
        // in this class is multiplied by the dt that tick receives, so rates stay per second
        // whatever the interval is.
        super(intervalSec);
        this.cultivationComponentType = cultivationComponentType;
        this.cultivationStateComponentType = cultivationStateComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Entities that lack either component never reach tick, so tick only has to null-check
        // what it reads through the command buffer.
        return Query.and(this.cultivationComponentType, this.cultivationStateComponentType);
    }

    @Override
    public void tick(
            float dt,
            int index,
            @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer
    ) {
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        // A ref can go invalid between scheduling and running, for example after the entity is
        // removed. Nothing below may run on it.
        if (ref == null || !ref.isValid()) {
            return;
        }

        CultivationStateComponent state = archetypeChunk.getComponent(index, this.cultivationStateComponentType);
        // A player who is not meditating is skipped entirely. Every ritual's progress, Qi
        // gathering and the pending tribulation reward therefore advance only while the meditating
        // flag is set.
        if (state == null || !state.isMeditating()) {
            return;
        }

        CultivationComponent cultivation = archetypeChunk.getComponent(index, this.cultivationComponentType);
        if (cultivation == null) {
            return;
        }

        Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        // Entities without a Player or a valid PlayerRef are skipped, because almost every path
        // below sends messages, titles or sounds to the player.
        if (player == null || playerRef == null || !playerRef.isValid()) {
            return;
        }

        World world = player.getWorld();
        if (world == null) {
            return;
        }

        // Honour a tribulation reward committed by an earlier strike.
        awardPendingTribulationReward(commandBuffer, ref, state, playerRef);

        // The pending reward is paid before this check, so a strike from an earlier tick is still
        // settled on a tick that then returns here for lack of a transform.
        TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) {
            return;
        }
        SpiritVeinConfig veinConfig = Cultivation.getSpiritVeinConfig().get();

        Vector3d pos = transform.getPosition();
        // Resolve the dual-cultivation partner at the meditation location.
        Ref<EntityStore> partnerRef =
            PartnerManager.resolvePartner(commandBuffer, ref, playerRef,
                cultivation, state, pos);
        // Master/disciple companion meditating nearby.
        Ref<EntityStore> assistRef =
            MasterDiscipleManager.resolveCompanion(
                commandBuffer, ref, playerRef, cultivation, state, pos);
        // The assist flag is true when either kind of companion is present. A dual-cultivation
        // partner and a master/disciple companion count the same for deviation recovery.
        QiDeviationManager.tickCompanionAssist(
            commandBuffer, ref, playerRef, dt, partnerRef != null || assistRef != null);
        // A Dao-heart flaw from a broken oath burns down faster beside the wronged party meditating.
        OathManager.tickFlawCompanionAssist(commandBuffer, ref, playerRef, pos, dt);
        // The partner wins over the master/disciple companion when both resolve, so injury
        // recovery sees at most one companion player.
        Ref<EntityStore> companionRef = partnerRef != null ? partnerRef : assistRef;
        PlayerRef companionPlayerRef = companionRef == null ? null
            : commandBuffer.getComponent(companionRef, PlayerRef.getComponentType());
        // Meridian injuries mend through meditation; a companion assists.
        MeridianInjuryManager.tickRecovery(
            commandBuffer, ref, playerRef, dt, true, companionRef != null, companionPlayerRef);

        // Positions are floored before the chunk conversion because a cast truncates toward zero.
        // For example, x = -0.5 floors to block -1, which lies in the negative chunk, while a cast
        // would give block 0.
        int centerChunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        int centerChunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));

        ChunkStore chunkStore = world.getChunkStore();
        Store<ChunkStore> chunkDataStore = chunkStore.getStore();
        long worldSeed = world.getWorldConfig().getSeed();
        // Wall-clock milliseconds, shared by vein regeneration in every drain and by the epoch-day
        // arithmetic of the solo streak further down.
        long now = System.currentTimeMillis();

        // Running rituals take the tick instead of normal Qi gathering.
        if (state.isRefinementAttempting()) {
            // The checks run in a fixed order and each match returns, so at most one ritual
            // advances per tick. The order is refinement, beast evolution, retreat, Ascension at
            // max level, breakthrough, then advancement. Qi gathering only runs when none of them
            // applies.
            tickRefinementProgress(dt, commandBuffer, ref, cultivation, state, playerRef,
                chunkStore, chunkDataStore, worldSeed, now, centerChunkX, centerChunkZ, pos);
            return;
        }
        if (state.isBeastEvolutionAttempting()) {
            tickBeastEvolutionProgress(dt, commandBuffer, ref, cultivation, state, playerRef,
                chunkStore, chunkDataStore, worldSeed, now, centerChunkX, centerChunkZ, pos);
            return;
        }
        if (state.isRetreatAttempting()) {
            tickRetreatProgress(dt, commandBuffer, ref, cultivation, state, playerRef, pos);
            return;
        }
        // At the maximum level meditation drives the Ascension ritual.
        if (CultivationManager.isMaxLevel(commandBuffer, ref, cultivation)) {
            // Max level is tested before breakthrough readiness, so a max-level player always goes
            // to Ascension, even if a breakthrough check would also pass.
            AscensionManager.tick(dt, commandBuffer, ref, cultivation,
                playerRef, chunkStore, chunkDataStore, worldSeed, now,
                centerChunkX, centerChunkZ, pos);
            return;
        }
        // Breakthrough and advancement are chosen by readiness, not by a flag set elsewhere. A
        // player who reaches readiness while meditating enters the ritual on the next tick, and
        // breakthrough wins when both are ready.
        if (CultivationManager.isReadyForBreakthrough(commandBuffer, ref, cultivation)) {
            BreakthroughConfig breakthroughConfig = Cultivation.getBreakthroughConfig().get();
            tickBreakthroughProgress(dt, commandBuffer, ref, cultivation, state, playerRef,
                chunkStore, chunkDataStore, worldSeed, now,
                centerChunkX, centerChunkZ, breakthroughConfig, pos);
            return;
        }
        if (CultivationManager.isReadyForAdvancement(commandBuffer, ref, cultivation)) {
            BreakthroughConfig advanceConfig = Cultivation.getBreakthroughConfig().get();
            tickAdvancementProgress(dt, commandBuffer, ref, cultivation, state, playerRef,
                chunkStore, chunkDataStore, worldSeed, now,
                centerChunkX, centerChunkZ, advanceConfig, pos);
            return;
        }

        // Qi budget for this tick, scaled by every multiplier below before it is
        // drawn from the spirit veins around the player.
        float amountNeeded = veinConfig.getSpiritVeinDrainPerSecond() * dt;
        // The budget starts as a per-second drain rate times dt, and every factor below multiplies
        // it. Example: a rate of 2 Qi/s, a dt of 1 s and an absorption multiplier of 1.5 give 3 Qi
        // before the other factors. One factor of zero makes the whole budget zero.
        amountNeeded *= CultivationManager.getQiVeinAbsorptionMultiplier(commandBuffer, ref);

        // Weather and terrain shade the draw by the player's chosen element.
        DaoComponent dao = null;
        DaoConfig weatherDaoConfig = Cultivation.getDaoConfig().get();
        // The DaoComponent is fetched lazily: at most one getOrCreate per tick, reused by the
        // terrain, sect and alignment blocks below.
        if (weatherDaoConfig.isDaoEnabled() && weatherDaoConfig.isWeatherQiEnabled()) {
            String weatherId = currentWeatherId(commandBuffer, ref);
            dao = DaoManager.getOrCreate(commandBuffer, ref);
            amountNeeded *= DaoManager.getWeatherQiMultiplier(weatherId, dao);
            DaoElement weatherElement = DaoManager.elementForWeather(weatherId);
            // The resonance message is sent once per change of matching element. The stored name
            // is cleared whenever the weather stops matching, so leaving and re-entering the same
            // element's weather announces it again.
            if (weatherElement != null && weatherElement == dao.getChosenElement()) {
                if (!weatherElement.name().equals(state.getLastNotifiedWeatherElement())) {
                    state.setLastNotifiedWeatherElement(weatherElement.name());
                    playerRef.sendMessage(Text.of("server.cultivation.playerMsg.weatherResonance")
                        .param("element", Text.of(weatherElement.getTranslationKey())));
                }
            } else {
                state.setLastNotifiedWeatherElement("");
            }
        }
        if (weatherDaoConfig.isDaoEnabled() && weatherDaoConfig.isTerrainDaoEnabled()) {
            if (dao == null) {
                dao = DaoManager.getOrCreate(commandBuffer, ref);
            }
            // The biome is looked up at the floored block column of the player, not at the chunk
            // centre.
            String biomeName = TerrainDaoResolver.getBiomeName(world,
                (int) Math.floor(pos.x()), (int) Math.floor(pos.z()));
            DaoElement terrainElement = DaoManager.elementForTerrain(biomeName);
            amountNeeded *= DaoManager.getTerrainQiMultiplier(biomeName, dao);
            if (terrainElement != null) {
                // Accrue affinity for the terrain's element once per interval of meditation.
                float meditatedBefore = state.getMeditationSeconds();
                // Affinity fires when this tick's dt would carry meditation seconds into a new
                // bucket. The interval is never below 0.5 s. Example: interval 10, clock at 9.5,
                // dt 1 gives buckets 0 and 1, so affinity is added. The clock itself is only
                // advanced later, in pulseMeditationAura, and only on ticks that drew Qi.
                if (crossedInterval(meditatedBefore, meditatedBefore + dt,
                    Math.max(0.5f, weatherDaoConfig.getTerrainAffinityIntervalSeconds()))) {
                    DaoManager.addAffinityAndDrift(commandBuffer, ref, dao, cultivation,
                        terrainElement, weatherDaoConfig.getTerrainAffinityPerInterval(), playerRef);
                }
                if (terrainElement == dao.getChosenElement()
                    && !terrainElement.name().equals(state.getLastNotifiedTerrainElement())) {
                    state.setLastNotifiedTerrainElement(terrainElement.name());
                    playerRef.sendMessage(Text.of("server.cultivation.playerMsg.terrainResonance")
                        .param("element", Text.of(terrainElement.getTranslationKey())));
                }
            } else {
                // A biome with no element clears the stored name, so the next matching terrain is
                // announced again.
                state.setLastNotifiedTerrainElement("");
            }
        }

        // Sect ground Dao: a chunk carrying an element lends its tilt to anyone
        // meditating there -- ambient, or matched when it is the player's element.
        SectConfig sectDaoConfig = Cultivation.getSectConfig().get();
        if (sectDaoConfig.isSectsEnabled() && sectDaoConfig.isSectDaoEnabled()) {
            // The ground Dao is keyed by world name and the centre chunk, so stepping into a
            // neighbouring chunk can change or remove it.
            DaoElement groundDao = SectManager.getGroundDao(world.getName(), centerChunkX, centerChunkZ);
            if (groundDao != null) {
                if (dao == null) {
                    dao = DaoManager.getOrCreate(commandBuffer, ref);
                }
                // The matched multiplier applies when the ground element is the player's chosen
                // element, and the ambient one applies otherwise. Either way the ground element
                // also accrues affinity on the same interval scheme as terrain.
                amountNeeded *= groundDao == dao.getChosenElement()
                    ? sectDaoConfig.getSectDaoMatchedMultiplier()
                    : sectDaoConfig.getSectDaoAmbientMultiplier();
                float sectMeditatedBefore = state.getMeditationSeconds();
                if (crossedInterval(sectMeditatedBefore, sectMeditatedBefore + dt,
                    Math.max(0.5f, sectDaoConfig.getSectDaoAffinityIntervalSeconds()))) {
                    DaoManager.addAffinityAndDrift(commandBuffer, ref, dao, cultivation,
                        groundDao, sectDaoConfig.getSectDaoAffinityPerInterval(), playerRef);
                }
            }
        }

        // Sect buildings lift the flow of anyone meditating near them.
        amountNeeded *= SectManager.getBuildingMeditationMultiplier(
            world.getName(), centerChunkX, centerChunkZ);

        // The qiGain trait on the held item lifts the flow.
        LifeBoundManager.HeldItemLocation qiGainHeld =
            LifeBoundManager.locateHeldItem(commandBuffer, ref);
        // Only a positive trait percent counts, as a 1 + p/100 factor. Example: qiGain 20 gives a
        // factor of 1.2. A missing held item or a zero or negative value leaves the budget
        // unchanged.
        if (qiGainHeld != null) {
            float qiGainPercent = LifeBoundTraits
                .amountOf(qiGainHeld.stack(), "qiGain");
            if (qiGainPercent > 0f) {
                amountNeeded *= 1f + qiGainPercent / 100f;
            }
        }

        // Formations.
        amountNeeded *= FormationManager
            .getMeditationRegenMultiplier(world.getName(), centerChunkX, centerChunkZ, playerRef.getUuid());

        // Dwellings.
        amountNeeded *= DwellingManager
            .getMeditationRegenMultiplier(world.getName(), centerChunkX, centerChunkZ, playerRef.getUuid());

        // Secret realms.
        amountNeeded *= SecretRealmManager
            .getQiMultiplier(world.getName(), centerChunkX, centerChunkZ);

        // A Gatherer spirit beast lifts Qi absorption.
        amountNeeded *= BeastManager.getGathererQiMultiplier(commandBuffer, ref);

        // Dual cultivation: meditating beside a partner quickens the Qi flow.
        amountNeeded *= PartnerManager.getQiMultiplier(ref, playerRef, partnerRef);

        // Solo cultivation: without a partner, a capped bonus that grows with
        // the daily meditation streak.
        PartnerConfig soloConfig = Cultivation.getPartnerConfig().get();
        // The bonus is streak days times the per-day percent, capped at the configured maximum,
        // which is itself floored at 0. Example: 5 days at 4% is 20%; a cap of 15 gives a factor
        // of 1.15. A negative product is clamped to 0 and gives a factor of 1.
        if (partnerRef == null && soloConfig.isSoloCultivationBonusEnabled()) {
            float soloBonusPercent = Math.min(
                cultivation.getSoloStreakDays() * soloConfig.getSoloQiMultiplierPercentPerStreakDay(),
                Math.max(0.0f, soloConfig.getSoloQiMultiplierMaxPercent()));
            amountNeeded *= 1f + Math.max(0.0f, soloBonusPercent) / 100f;
        }

        // Master/disciple companion assist.
        amountNeeded *= MasterDiscipleManager
            .getQiMultiplier(assistRef != null);

        // Qi deviation.
        amountNeeded *= QiDeviationManager.getQiMultiplier(commandBuffer, ref);

        // Meridian injuries.
        amountNeeded *= MeridianInjuryManager.getMeditationQiMultiplier(commandBuffer, ref);

        // Active world modifiers.
        if (!CultivationModifiers.isEmpty()) {
            // The lava test is only done when some world modifier is active, so ordinary ticks
            // avoid the block lookup.
            boolean inLava = ChunkGeometry.isLavaAt(world,
                (int) Math.floor(pos.x), (int) Math.floor(pos.y), (int) Math.floor(pos.z));
            amountNeeded *= CultivationModifiers
                .meditationQi(commandBuffer, ref, inLava);
        }

        // A budget of zero or less ends the tick before any drain. The HUD flow keeps its previous
        // value, no aura pulses, and the meditation clock does not advance.
        if (amountNeeded <= 0f) {
            return;
        }

        // Notify the player when the vein tier of their chunk changes.
        long calloutChunkIndex = ChunkUtil.indexChunk(centerChunkX, centerChunkZ);
        // Tier callouts use only the centre chunk, and are skipped while it is unloaded.
        Ref<ChunkStore> calloutChunkRef = chunkStore.getChunkReference(calloutChunkIndex);
        if (calloutChunkRef != null && calloutChunkRef.isValid()) {
            SpiritVeinComponent calloutVein =
                SpiritVeinManager.getOrCreateVein(chunkDataStore, calloutChunkRef, calloutChunkIndex, worldSeed);
            // A callout is sent only for tiers 1 and 2, but the stored tier is updated for every
            // tier. Dropping back to another tier and then returning to tier 1 or 2 therefore
            // announces it again.
            if (calloutVein.getTier() != state.getLastNotifiedVeinTier()) {
                if (calloutVein.getTier() == 1) {
                    playerRef.sendMessage(Text.of("server.cultivation.playerMsg.richVein"));
                } else if (calloutVein.getTier() == 2) {
                    playerRef.sendMessage(Text.of("server.cultivation.playerMsg.dragonVein"));
                }
                state.setLastNotifiedVeinTier(calloutVein.getTier());
            }
        }

        // Reach is at least 1 chunk plus any skill-tree bonus, and it limits only the four arms.
        // The centre arm reads just its own chunk whatever reach it is passed.
        int reach = Math.max(1, veinConfig.getSpiritVeinDrainRadiusChunks());
        SkillTreeComponent skillTree =
            commandBuffer.getComponent(ref, SkillTreeComponent.getComponentType());
        if (skillTree != null) {
            reach += SkillTreeManager.getVeinDrainRadiusBonus(skillTree);
        }
        float totalDrained = 0f;

        // The centre chunk takes CENTRE_DRAIN_SHARE of the budget and each
        // cardinal arm NEIGHBOUR_DRAIN_SHARE, walking outward up to reach chunks
        // until its share is filled.
        totalDrained += drainArm(chunkStore, chunkDataStore, worldSeed, now,
            centerChunkX, centerChunkZ, 0, 0, amountNeeded * CENTRE_DRAIN_SHARE, 1);
        // Each arm is asked only for its fixed share. A dry or unloaded arm does not pass its
        // shortfall to the others, so totalDrained can be less than amountNeeded.
        for (int[] direction : CARDINALS) {
            totalDrained += drainArm(chunkStore, chunkDataStore, worldSeed, now,
                centerChunkX, centerChunkZ, direction[0], direction[1],
                amountNeeded * NEIGHBOUR_DRAIN_SHARE, reach);
        }
        // Both conditions are checked so that the flow is reset when nothing was drawn and
        // recomputed from credited Qi when something was.
        if (totalDrained <= 0f) {
            // Nothing drawn: the HUD flow reads 0.
            state.setQiFlowPerSecond(0f);
        }
        if (totalDrained > 0f) {
            // A share of the absorbed Qi feeds a summoned beast's XP; optionally
            // it is deducted from the owner's gain.
            float beastShare = shareToBeast(commandBuffer, ref, totalDrained, playerRef);
            // Example: 10 Qi drained with a 20% beast share gives the beast 2 XP. When the share
            // is taken from the owner, 8 Qi is passed to addQi; otherwise all 10 are, and the
            // beast's XP comes on top.
            if (Cultivation.getBeastConfig().get().isMeditationShareTakenFromOwner()) {
                totalDrained = Math.max(0f, totalDrained - beastShare);
            }
            // The flow shown on the HUD uses the Qi that addQi reports as credited, which may
            // differ from the amount passed in, rather than the amount drawn from the veins.
            float credited = CultivationManager.addQi(commandBuffer, ref, cultivation, totalDrained, playerRef);
            // The Qi actually credited this tick, per second.
            state.setQiFlowPerSecond(dt > 0f ? credited / dt : 0f);
            // Solo streak: counted per epoch day; a one-day gap extends it,
            // a longer gap restarts it.
            if (partnerRef == null && soloConfig.isSoloCultivationBonusEnabled()) {
                cultivation.setSoloLifetimeMeditationHours(
                    cultivation.getSoloLifetimeMeditationHours() + dt / 3600f);
                // Milliseconds divided by 86,400,000 give whole days since the Unix epoch.
                // Example: last day 100 and today 101 is a gap of 1, so the streak grows by 1.
                // Today 103 is a gap of 3, so the streak restarts at 1. A stored day of 0 is
                // treated as a gap of 1. A negative gap changes neither streak branch but still
                // overwrites the stored day.
                long todayEpochDay = now / 86_400_000L;
                long lastEpochDay = cultivation.getSoloLastMeditationDayEpoch();
                if (todayEpochDay != lastEpochDay) {
                    long gapDays = lastEpochDay == 0L ? 1L : todayEpochDay - lastEpochDay;
                    if (gapDays == 1L) {
                        cultivation.setSoloStreakDays(cultivation.getSoloStreakDays() + 1);
                    } else if (gapDays > 1L) {
                        cultivation.setSoloStreakDays(1);
                    }
                    cultivation.setSoloLastMeditationDayEpoch(todayEpochDay);
                }
            }
            // Twin pact: meditating with a partner fills the shared reservoir in
            // proportion to the Qi credited.
            if (partnerRef != null && TwinPactManager.isEnabled()) {
                SpiritBeastComponent ownPactBeast =
                    commandBuffer.getComponent(ref, SpiritBeastComponent.getComponentType());
                if (ownPactBeast != null && ownPactBeast.hasBeast()) {
                    SpiritPactComponent ownPact =
                        commandBuffer.getComponent(ref, SpiritPactComponent.getComponentType());
                    // The pact component is created and put on the entity on first use, so later
                    // ticks find it and keep adding to its reservoir and pact seconds.
                    if (ownPact == null) {
                        ownPact = new SpiritPactComponent();
                        commandBuffer.putComponent(ref, SpiritPactComponent.getComponentType(), ownPact);
                    }
                    TwinPactManager.PactResult pact =
                        TwinPactManager.resolve(commandBuffer, ref, playerRef, ownPact, ownPactBeast);
                    if (pact != null) {
                        // The fill is a percent of the Qi credited this tick. Example: 8 credited
                        // at 25% adds 2 to the reservoir, weighted by both beasts' levels inside
                        // addToReservoir.
                        float fillAmount = credited * (Cultivation.getPartnerConfig().get()
                            .getTwinPactFillPercentOfQiDrawn() / 100f);
                        TwinPactManager.addToReservoir(ownPact, fillAmount,
                            pact.getOwnBeastGlobalLevel(), pact.getPartnerBeastGlobalLevel());
                        ownPact.setPactSeconds(ownPact.getPactSeconds() + dt);
                    }
                }
            }
            ParticleUtil.spawnParticleEffect(QI_GATHERING_PARTICLE_ID, pos, commandBuffer);
            // Technique enlightenment, weighted by how much of the budget was filled.
            TechniqueUnlockManager.rollEnlightenment(commandBuffer, ref,
                playerRef, dt, amountNeeded > 0f ? totalDrained / amountNeeded : 0f);
            // Heavenly Dao comprehension trickles in per meditation second.
            DaoEnlightenmentManager.gainHeavenly(commandBuffer, ref,
                Cultivation.getDaoComprehensionConfig().get().getHeavenlyDaoPerMeditationSecond() * dt,
                playerRef);
            // This call is the only place the meditation clock advances, so the terrain and sect
            // affinity intervals above count only seconds in which Qi was actually drawn.
            pulseMeditationAura(commandBuffer, ref, state, pos, dt);

            // Meditation shifts the Yin/Yang alignment toward the centre vein's alignment.
            DaoConfig daoConfig = Cultivation.getDaoConfig().get();
            // The alignment shift needs the centre chunk loaded, because the shift direction comes
            // from whether that chunk's vein is evil-aligned.
            if (daoConfig.isDaoEnabled() && calloutChunkRef != null && calloutChunkRef.isValid()
                && DaoManager.isYinYangActive(cultivation)) {
                SpiritVeinComponent alignmentVein =
                    SpiritVeinManager.getOrCreateVein(chunkDataStore, calloutChunkRef, calloutChunkIndex, worldSeed);
                if (dao == null) { // no weather/terrain/sect path fetched it above
                    dao = DaoManager.getOrCreate(commandBuffer, ref);
                }
                RaceConfig raceConfig = Cultivation.getRaceConfig(
                    CultivationManager.getRace(commandBuffer, ref));
                DaoManager.shiftAlignment(commandBuffer, ref, dao,
                    daoConfig.getMeditationAlignmentShiftPerTick(), alignmentVein.isEvilAligned(),
                    raceConfig.getQiAlignmentYinBiasPercent());
                // A partner pulls both players' alignment together. Without one, and with both
                // solo switches on, a weaker shift is applied instead.
                if (partnerRef != null) {
                    PartnerManager.converge(commandBuffer, ref, dao, cultivation, partnerRef);
                } else if (soloConfig.isSoloCultivationBonusEnabled()
                    && soloConfig.isPartnerConvergenceEnabled()) {
                    // Without a partner, a damped shift toward the balanced midpoint.
                    float soloShift = soloConfig.getPartnerConvergenceShiftPerTick()
                        * soloConfig.getSoloAlignmentStabilizationFraction();
                    // The solo shift is the convergence rate times the stabilisation fraction. It
                    // goes toward Yin when Yin is under 50% and toward Yang otherwise. Example:
                    // Yin at 40 moves toward Yin, while Yin at exactly 50 or at 60 moves toward
                    // Yang, so it settles near the midpoint.
                    if (soloShift > 0f) {
                        boolean towardYin = dao.getYinPercent() < 50.0f;
                        RaceConfig soloRaceConfig = Cultivation.getRaceConfig(
                            CultivationManager.getRace(commandBuffer, ref));
                        DaoManager.shiftAlignment(commandBuffer, ref, dao, soloShift,
                            towardYin, soloRaceConfig.getQiAlignmentYinBiasPercent());
                    }
                }
                // The Dao path is refreshed after any alignment change, whether it came from the
                // vein, a partner or the solo shift.
                DaoManager.refreshPath(dao, cultivation, playerRef);
            }
        }
    }

    /**
     * Draws up to {@code share} Qi along one arm, walking outward from the
     * centre chunk in {@code (stepX,stepZ)} until the share is filled or the
     * arm's reach is spent. The centre arm (0,0) only reads the centre chunk.
     */
    private static float drainArm(
            @Nonnull ChunkStore chunkStore,
            @Nonnull Store<ChunkStore> chunkDataStore,
            long worldSeed, long now,
            int centerChunkX, int centerChunkZ,
            int stepX, int stepZ,
            float share,
            int reach
    ) {
        // A share of zero or less returns at once, without loading or regenerating any vein.
        if (share <= 0f) {
            return 0f;
        }
        float drawn = 0f;
        // The centre arm starts and stops at step 0. Real arms start at step 1 and walk up to
        // reach. Example: reach 3 with step (1, 0) visits chunk x+1, then x+2, then x+3, stopping
        // early once the share is met.
        for (int step = stepX == 0 && stepZ == 0 ? 0 : 1; step <= reach; step++) {
            float remaining = share - drawn;
            if (remaining <= 0f) {
                break;
            }
            int offsetX = centerChunkX + stepX * step;
            int offsetZ = centerChunkZ + stepZ * step;
            long chunkIndex = ChunkUtil.indexChunk(offsetX, offsetZ);
            Ref<ChunkStore> chunkRef = chunkStore.getChunkReference(chunkIndex);
            // An unloaded chunk on an arm is skipped and the walk continues outward, so a gap does
            // not stop a farther loaded chunk from filling the share. At the centre there is no
            // further chunk, so the method returns.
            if (chunkRef == null || !chunkRef.isValid()) {
                // Unloaded chunks are skipped.
                if (stepX == 0 && stepZ == 0) {
                    return drawn;
                }
                continue;
            }
            SpiritVeinComponent vein =
                SpiritVeinManager.getOrCreateVein(chunkDataStore, chunkRef, chunkIndex, worldSeed);
            // The vein is regenerated to the current time before each drain, so Qi that recovered
            // since the last visit is available this tick.
            SpiritVeinManager.regenerate(vein, now);
            float extractionMultiplier = ReclusiveManager.isEnabled()
                ? ReclusiveManager.getVeinDrainMultiplier() : 1f;
            // Each chunk is asked only for what is still missing. Example: a share of 1, where the
            // first chunk yields 0.3 and the second 0.7, leaves nothing remaining, and the loop
            // stops before a third chunk.
            drawn += SpiritVeinManager.drain(vein, remaining, extractionMultiplier);
            if (stepX == 0 && stepZ == 0) {
                return drawn;
            }
        }
        return drawn;
    }

    /** Routes the meditation share to the owner's summoned beast, returning the Qi it took. */
    private static float shareToBeast(CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref,
                                      float drained, PlayerRef playerRef) {
        if (!BeastManager.isEnabled()) {
            return 0f;
        }
        SpiritBeastComponent beast =
            commandBuffer.getComponent(ref, SpiritBeastComponent.getComponentType());
        // Only a beast that exists and is currently summoned takes a share. Otherwise the method
        // returns 0 and the owner keeps all drained Qi.
        if (beast == null || !beast.hasBeast() || !beast.isSummoned()) {
            return 0f;
        }
        // Example: 10 drained at a 15% share gives 1.5 XP to the beast. A zero or negative percent
        // returns 0 without adding XP.
        float share = drained * (Cultivation.getBeastConfig().get().getMeditationQiSharePercent() / 100f);
        if (share <= 0f) {
            return 0f;
        }
        BeastManager.addXp(commandBuffer, ref, beast, share, playerRef);
        return share;
    }

    private static float tribulationIntervalSeconds(
        CommandBuffer<EntityStore> commandBuffer,
        Ref<EntityStore> ref,
        BreakthroughConfig config,
        float requiredSeconds
    ) {
        // Both breakthrough and advancement take their strike spacing from this one call, passing
        // their own ritual duration so the spacing can scale with it.
        return CultivationManager.getTribulationStrikeIntervalSeconds(
            commandBuffer,
            ref,
            config,
            requiredSeconds
        );
    }

    /**
     * Fires the escalating meditation aura on the pulse boundary. The active
     * tier (stirring/gathering/converging) is chosen by how long this sit has
     * run. Gated by the server flag and the player's own toggle; the sit's
     * clock runs either way.
     */
    private static void pulseMeditationAura(
        @Nonnull CommandBuffer<EntityStore> commandBuffer,
        @Nonnull Ref<EntityStore> ref,
        @Nonnull CultivationStateComponent state,
        @Nonnull Vector3d pos,
        float dt
    ) {
        // The clock is advanced before both aura gates, so sessions with the aura turned off still
        // climb tiers and still drive the affinity intervals in tick.
        float before = state.getMeditationSeconds();
        float after = state.addMeditationSeconds(dt);
        if (!Cultivation.getCultivationConfig().get().isAuraEnabled()) {
            return;
        }
        CultivationSettingsComponent settings =
            commandBuffer.getComponent(ref, CultivationSettingsComponent.getComponentType());
        if (settings != null && !settings.isAuraEnabled()) {
            return;
        }
        // Always pulse on the first meditation tick, then once per interval.
        boolean firstPulse = before <= 0f;
        // Example: interval 3, before 2.5 and after 3.5 fall in buckets 0 and 1, so the aura
        // pulses. The first-pulse check covers the very first tick, which has no bucket to cross.
        if (!firstPulse && !crossedInterval(before, after, MEDITATION_AURA_PULSE_INTERVAL_SECONDS)) {
            return;
        }
        // Highest tier whose threshold has been reached.
        int tier = 0;
        // Tiers are scanned from the highest threshold down. Example: 50 s picks tier 1 (45 s) and
        // 200 s picks tier 2. Since the lowest threshold is 0, tier 0 is the fallback.
        for (int i = MEDITATION_AURA_TIER_SECONDS.length - 1; i >= 0; i--) {
            if (after >= MEDITATION_AURA_TIER_SECONDS[i]) {
                tier = i;
                break;
            }
        }
        ParticleUtil.spawnParticleEffect(MEDITATION_AURA_PARTICLE_IDS[tier], pos, commandBuffer);
    }

    /**
     * Pulses the tribulation storm around the player. The TTL scales with the
     * meditation tick interval so the storm does not lapse between ticks.
     * No-op when storms are disabled or the player is no longer valid.
     */
    private static void pulseTribulationStorm(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nonnull CultivationComponent cultivation,
            @Nonnull Vector3d pos,
            @Nonnull BreakthroughConfig config
    ) {
        if (!config.isTribulationStormEnabled() || !playerRef.isValid()) {
            return;
        }
        // The world is read from the store's external data, not from the player, so this helper
        // only needs the command buffer.
        World world = commandBuffer.getStore().getExternalData().getWorld();
        if (world == null) {
            return;
        }
        float tickSeconds = Cultivation.getSpiritVeinConfig().get().getMeditationTickIntervalSeconds();
        // Example: a 2 s tick gives 2 × 3 × 1000 = 6000 ms. A 0.5 s tick gives 1500 ms, which is
        // raised to the 3000 ms floor.
        long ttl = Math.max(TRIBULATION_STORM_MIN_TTL_MILLIS, (long) (tickSeconds * TRIBULATION_STORM_TTL_TICKS * 1000f));
        // The storm's tier follows the player's effective realm.
        TribulationTier tier = TribulationTier.forRealm(
            CultivationManager.getEffectiveRealm(commandBuffer, ref, cultivation));
        TribulationStormManager.pulse(
            playerRef.getUuid(), world.getName(), pos, config.getTribulationStormRadius(), ttl, tier
        );
    }

    /**
     * Ends meditation once a ritual finishes, with the vetoable pre-stop event
     * and the stop event both carrying the RITUAL_COMPLETE reason.
     */
    private static void stopMeditationAfterRitual(
        @Nonnull CommandBuffer<EntityStore> commandBuffer,
        @Nonnull Ref<EntityStore> ref,
        @Nonnull CultivationStateComponent state,
        @Nullable PlayerRef playerRef,
        @Nullable CultivationComponent cultivation
    ) {
        // Returns when meditation has already stopped, so a ritual that has ended can call this
        // again without sending the stop events twice.
        if (!state.isMeditating()) {
            return;
        }
        // A veto leaves the player meditating and skips the streak record, animation change,
        // message and stop event.
        if (!CultivationEvents.firePreMeditationStop(
            new CultivationEvents.PreMeditationStopEvent(ref, playerRef,
                CultivationEvents.MeditationStopReason.RITUAL_COMPLETE))) {
            return; // an integration vetoed the forced stop
        }
        if (cultivation != null) {
            // The streak end is recorded while the meditating flag is still true, before it is
            // cleared below.
            CultivationManager.recordMeditationStreakEnd(commandBuffer, ref, cultivation, state);
        }

        state.setMeditating(false);
        CultivationManager.setMeditationAnimation(commandBuffer, ref, false);
        if (playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.playerMsg.meditationEndedByRitual"));
        }
        // The stop event fires only after the flag and animation have changed, so listeners see
        // the player already out of meditation.
        CultivationEvents.fireMeditationStop(
            new CultivationEvents.MeditationStopEvent(ref, playerRef,
                CultivationEvents.MeditationStopReason.RITUAL_COMPLETE));
    }

    /** Ends {@code playerRef}'s tribulation storm when a ritual ends. */
    private static void endTribulationStorm(@Nonnull PlayerRef playerRef) {
        // The storm is keyed by the player's UUID, so an invalid PlayerRef leaves any storm to end
        // by its own TTL.
        if (playerRef.isValid()) {
            TribulationStormManager.end(playerRef.getUuid());
        }
    }

    /** True when going from {@code progressBefore} to {@code progressAfter} entered a new interval bucket. */
    private static boolean crossedInterval(float progressBefore, float progressAfter, float intervalSeconds) {
        // A zero or negative interval never fires, which keeps the division below from producing
        // infinite buckets.
        if (intervalSeconds <= 0f) {
            return false;
        }
        // Buckets are the truncated quotients. Example: interval 3, before 2.9 and after 3.1 give
        // 0 and 1, so it is true. A large dt that jumps from bucket 0 to bucket 2 still counts as
        // a single crossing.
        return (int) (progressBefore / intervalSeconds) != (int) (progressAfter / intervalSeconds);
    }

    private static void strikeTribulation(
        CommandBuffer<EntityStore> commandBuffer,
        Ref<EntityStore> ref,
        CultivationStateComponent state,
        PlayerRef playerRef,
        Vector3d pos,
        int realmIndex,
        float damagePercent,
        BreakthroughConfig config,
        boolean breakthroughRitual
    ) {
        // NaN marks a player with no health stat. The pre-event then sees 0 damage and the strike
        // later stops before dealing damage or marking a reward.
        float computed = computeTribulationDamage(
            commandBuffer, ref, realmIndex, damagePercent, config);
        boolean resolved = !Float.isNaN(computed);

        // Vetoable pre-event; listeners may also change the damage.
        CultivationEvents.PreTribulationStrikeEvent preStrike =
            new CultivationEvents.PreTribulationStrikeEvent(
                ref, playerRef, resolved ? computed : 0f, breakthroughRitual);
        // A vetoed strike returns before the bolt, thunder, shield, damage, event and reward, as
        // if no strike was due.
        if (!CultivationEvents.firePreTribulationStrike(preStrike)) {
            return;
        }
        // Listeners may change the damage. Negative values are clamped to 0.
        float amount = Math.max(0f, preStrike.damage());

        // The bolt's look follows the tier of the player's effective realm.
        CultivationComponent boltCultivation =
            commandBuffer.getComponent(ref, CultivationComponent.getComponentType());
        // A missing cultivation component passes a null realm to forRealm for the bolt's tier.
        TribulationTier tier = TribulationTier.forRealm(
            boltCultivation == null ? null
                : CultivationManager.getEffectiveRealm(commandBuffer, ref, boltCultivation));
        ParticleUtil.spawnParticleEffect(tier.boltParticleId(), pos, commandBuffer);

        // Thunderclap: positional for others, 2d for the ritual player.
        int soundIndex = SoundEvent.getAssetMap().getIndex(TRIBULATION_SOUND_EVENT_ID);
        // An index of Integer.MIN_VALUE means the sound asset is not registered, and the thunder
        // is skipped while the strike goes on.
        if (soundIndex != Integer.MIN_VALUE) {
            // The index is copied into a local so the listener filter lambda can capture it as
            // effectively final.
            int ritualIndex = ref.getIndex();
            SoundUtil.playSoundEvent3d(
                soundIndex,
                SoundCategory.SFX,
                pos.x, pos.y, pos.z,
                TRIBULATION_THUNDER_VOLUME,
                TRIBULATION_THUNDER_PITCH,
                // Skip the ritual entity; the 2d self-play below covers it.
                listener -> listener.getIndex() != ritualIndex,
                commandBuffer
            );
            if (playerRef.isValid()) {
                SoundUtil.playSoundEvent2dToPlayer(playerRef, soundIndex, SoundCategory.SFX);
            }
        }

        // A tribulation shield charge absorbs the strike entirely.
        PillEffectComponent pillEffects =
            commandBuffer.getComponent(ref, PillEffectComponent.getComponentType());
        // A consumed shield charge fires a zero-damage strike event and returns before the reward
        // is marked, so a shielded strike grants no tribulation reward.
        if (pillEffects != null && pillEffects.consumeTribulationShieldCharge()) {
            if (playerRef.isValid()) {
                playerRef.sendMessage(Text
                    .of("server.cultivation.alchemy.playerMsg.wardAbsorbed")
                    .param("charges", String.valueOf(pillEffects.getTribulationShieldCharges())));
            }
            CultivationEvents.fireTribulationStrike(
                new CultivationEvents.TribulationStrikeEvent(
                    ref, playerRef, 0f, breakthroughRitual));
            return;
        }

        // Without a health stat nothing is damaged, no strike event fires and no reward is marked.
        if (!resolved) {
            return; // no health stat -- nothing to hurt
        }

        // Deal the damage directly with the ENVIRONMENT cause.
        if (amount > 0f) {
            // A damage of 0, for example from non-lethal capping at 1 health, skips executeDamage
            // but still fires the strike event and marks the reward.
            DamageSystems.executeDamage(
                ref,
                commandBuffer,
                new Damage(Damage.NULL_SOURCE, DamageCause.ENVIRONMENT, amount)
            );
        }

        // The event is fired before the reward is marked. The marked flag is consumed on the next
        // tick by awardPendingTribulationReward, after the damage has been resolved.
        CultivationEvents.fireTribulationStrike(
            new CultivationEvents.TribulationStrikeEvent(
                ref, playerRef, amount, breakthroughRitual));
        // The reward is applied on a later tick if the player is still alive.
        state.markTribulationRewardPending(breakthroughRitual);
    }

    /**
     * Resolves a tribulation strike's damage -- the percent from
     * {@link CultivationManager#getTribulationDamagePercent} applied to max
     * health -- capping it to leave the player alive when tribulation is not
     * lethal. Returns {@link Float#NaN} when the player has no health stat.
     */
    private static float computeTribulationDamage(
        CommandBuffer<EntityStore> commandBuffer,
        Ref<EntityStore> ref,
        int realmIndex,
        float damagePercent,
        BreakthroughConfig config
    ) {
        EntityStatMap statMap = commandBuffer.getComponent(ref, EntityStatMap.getComponentType());
        if (statMap == null) {
            return Float.NaN;
        }
        EntityStatValue health = statMap.get(DefaultEntityStatTypes.getHealth());
        if (health == null) {
            return Float.NaN;
        }

        float scaledPercent = CultivationManager.getTribulationDamagePercent(
            commandBuffer, ref, realmIndex, damagePercent, config);
        // Example: 200 max health at a scaled 15% is 30 damage.
        float amount = health.getMax() * (scaledPercent / 100f);

        if (!config.isTribulationLethal()) {
            // The non-lethal cap leaves at least 1 point above the minimum. Example: health 20
            // with minimum 0 caps damage at 19. Health 0.5 gives -0.5, which is floored to 0
            // damage.
            float survivableMax = health.get() - health.getMin() - 1f;
            amount = Math.min(amount, Math.max(0f, survivableMax));
        }
        return amount;
    }

    /**
     * Applies the reward of a survived tribulation, committed earlier by
     * {@link #strikeTribulation}. A dead player gets nothing. The pending flag
     * is cleared on the first call.
     */
    private static void awardPendingTribulationReward(
        CommandBuffer<EntityStore> commandBuffer,
        Ref<EntityStore> ref,
        CultivationStateComponent state,
        PlayerRef playerRef
    ) {
        if (!state.isTribulationRewardPending()) {
            return;
        }
        // Always consume the pending flag (even when dead) so it cannot linger.
        state.clearTribulationRewardPending();
        // A missing stat map or health stat counts like death: the flag is already cleared and no
        // reward follows.
        EntityStatMap statMap = commandBuffer.getComponent(ref, EntityStatMap.getComponentType());
        EntityStatValue health = statMap == null ? null : statMap.get(DefaultEntityStatTypes.getHealth());
        if (health == null || health.get() <= health.getMin()) {
            return; // died during the trial -- no reward
        }
        // The strike may still injure a meridian, weighted by remaining health.
        if (health.getMax() > 0f) {
            // The injury roll receives the health fraction left. Example: 50 of 200 passes 0.25. A
            // max of 0 or less skips the roll.
            MeridianInjuryManager.rollTribulationInjury(
                commandBuffer, ref, playerRef, health.get() / health.getMax());
        }
        // Surviving the tribulation settles karma.
        if (DaoManager.isKarmaEnabled()) {
            DaoComponent dao = commandBuffer.getComponent(
                ref, DaoComponent.getComponentType());
            // Karma is only settled when it is positive. The message is only sent when clearing
            // brought it to 0 or below.
            if (dao != null && dao.getKarma() > 0f) {
                float before = dao.getKarma();
                DaoManager.clearKarmaForTribulation(dao);
                if (playerRef.isValid() && dao.getKarma() <= 0f && before > 0f) {
                    playerRef.sendMessage(Text.of("server.cultivation.karma.playerMsg.settled"));
                }
            }
        }
        DaoEnlightenmentManager.gainHeavenly(commandBuffer, ref,
            Cultivation.getDaoComprehensionConfig().get().getHeavenlyDaoPerTribulationSurvived(),
            playerRef);
        // Chance to find a manual.
        ManualManager.rollAndAward(commandBuffer, ref, playerRef,
            Cultivation.getManualConfig().get().getManualTribulationDropChance(),
            "server.cultivation.manual.playerMsg.foundInTribulation");
        // Chance to receive a spirit stone.
        DwellingManager.rollSpiritStoneDrop(commandBuffer, ref,
            playerRef, Cultivation.getDwellingConfig().get().getSpiritStoneTribulationDropChance(),
            "server.cultivation.dwelling.playerMsg.stoneFromTribulation");
    }

    /**
     * The player's current weather asset id, read from their
     * {@link WeatherTracker}. Returns {@code null} when the tracker is absent
     * or holds no weather.
     */
    @Nullable
    private static String currentWeatherId(
        CommandBuffer<EntityStore> commandBuffer,
        Ref<EntityStore> ref
    ) {
        WeatherTracker tracker =
            commandBuffer.getComponent(ref, WeatherTracker.getComponentType());
        if (tracker == null) {
            return null;
        }
        int weatherIndex = tracker.getWeatherIndex();
        // Weather index 0 is treated as no weather, the same as a missing tracker.
        if (weatherIndex == 0) {
            return null;
        }
        Weather weather = Weather.getAssetMap().getAsset(weatherIndex);
        return weather == null ? null : weather.getId();
    }

    /**
     * The Yin/Yang lean fraction driving the Heart Devil trial, or {@code -1}
     * when there is no trial (feature off, Dao or Yin/Yang inactive, no Dao
     * component, or the lean below the configured threshold).
     */
    private static float heartDevilLean(
        @Nonnull ComponentAccessor<EntityStore> accessor,
        @Nonnull Ref<EntityStore> ref,
        @Nonnull CultivationComponent cultivation,
        @Nonnull BreakthroughConfig config
    ) {
        if (!config.isHeartDevilEnabled()) {
            return -1f;
        }
        if (!DaoManager.isEnabled() || !DaoManager.isYinYangActive(cultivation)) {
            return -1f;
        }
        DaoComponent dao = accessor.getComponent(ref, DaoComponent.getComponentType());
        if (dao == null) {
            return -1f;
        }
        // The stronger of the Yin and Yang leans drives the trial, whichever way the player leans.
        float lean = Math.max(
            DaoManager.getYinLeanFraction(dao, cultivation),
            DaoManager.getYangLeanFraction(dao, cultivation)
        );
        // Example: threshold 0.6 with a lean of 0.7 returns 0.7, and a lean of 0.5 returns -1.
        // Callers test for a result of zero or more, so a lean of exactly 0 still starts a trial
        // when the threshold is 0 or less.
        return lean >= config.getHeartDevilLeanThreshold() ? lean : -1f;
    }

    /**
     * Presents one Heart Devil pulse -- particle bursts around the player plus
     * a torment line in the event title -- and drains their composure.
     * Returns whether the player deviated (composure fully drained).
     */
    private static boolean strikeHeartDevil(
        CommandBuffer<EntityStore> commandBuffer,
        Ref<EntityStore> ref,
        CultivationStateComponent state,
        PlayerRef playerRef,
        Vector3d pos,
        float leanFraction,
        int pulseIndex,
        BreakthroughConfig config,
        boolean breakthroughRitual
    ) {
        // Drain grows with lean from half to one-and-a-half times the base. Example: 20 per pulse
        // at lean 0.7 is 20 × 1.2 = 24.
        float composureDrain = config.getHeartDevilComposureDrainPerPulse() * (0.5f + leanFraction);
        if (ReclusiveManager.isEnabled()) {
            composureDrain *= ReclusiveManager.getTribulationDamageMultiplier();
        }
        CultivationEvents.PreHeartDevilTrialEvent preTrial =
            new CultivationEvents.PreHeartDevilTrialEvent(
                ref, playerRef, composureDrain, leanFraction, pulseIndex, breakthroughRitual);
        // A vetoed pulse shows nothing, applies no debuff and leaves composure untouched.
        if (!CultivationEvents.firePreHeartDevilTrial(preTrial)) {
            return false; // the trial is withheld this pulse
        }
        // Centre burst first, then a ring of bursts around the player.
        ParticleUtil.spawnParticleEffect(HEART_DEVIL_PARTICLE_ID, pos, 0f, 0f, 0f,
            HEART_DEVIL_APPARITION_SCALE, 0f, commandBuffer);
        // Offsets are whole blocks on x and z at the player's height, so the ring sits 3 blocks
        // out on each cardinal side.
        for (int[] offset : FIRST_PERSON_RING_OFFSETS) {
            ParticleUtil.spawnParticleEffect(HEART_DEVIL_PARTICLE_ID,
                new Vector3d(pos.x + offset[0], pos.y, pos.z + offset[1]),
                0f, 0f, 0f, HEART_DEVIL_APPARITION_SCALE, 0f, commandBuffer);
        }
        // Rotate over the fixed torment pool so any pulse index maps to a defined key.
        if (playerRef.isValid()) {
            // floorMod keeps the key in 0..3 for any index. Example: pulse 5 maps to 1 and pulse
            // -1 maps to 3.
            String tormentKey = "server.cultivation.heartDevil.torment."
                + Math.floorMod(pulseIndex, HEART_DEVIL_TORMENT_LINES);
            EventTitleUtil.showEventTitleToPlayer(playerRef,
                Text.of("server.cultivation.heartDevil.title.primary"), Text.of(tormentKey), true);
        }

        // The debuff is applied before the clear-mind check, so a charge that saves composure does
        // not remove the debuff.
        applyHeartDevilDebuff(commandBuffer, ref, config);
        // The value returned here is what the trial event reports when a clear-mind charge absorbs
        // the pulse.
        float composure = state.armHeartDevilComposure(config.getHeartDevilMaxComposure());
        // A clear-mind charge shrugs off the pulse.
        PillEffectComponent pillEffects =
            commandBuffer.getComponent(ref, PillEffectComponent.getComponentType());
        // A consumed charge skips the drain entirely and reports no deviation.
        if (pillEffects != null && pillEffects.consumeClearMindCharge()) {
            if (playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.heartDevil.playerMsg.clearMind")
                    .param("charges", String.valueOf(pillEffects.getClearMindCharges())));
            }
            CultivationEvents.fireHeartDevilTrial(
                new CultivationEvents.HeartDevilTrialEvent(
                    ref, playerRef, composure, false, breakthroughRitual));
            return false;
        }

        // The drain is the possibly listener-changed value from the pre-event, clamped at 0. The
        // player deviates once the remaining composure reaches 0 or below.
        float remaining = state.drainHeartDevilComposure(Math.max(0f, preTrial.composureDrain()));
        boolean deviated = remaining <= 0f;
        CultivationEvents.fireHeartDevilTrial(
            new CultivationEvents.HeartDevilTrialEvent(
                ref, playerRef, remaining, deviated, breakthroughRitual));
        return deviated;
    }

    /**
     * Applies {@link BreakthroughConfig#getHeartDevilDebuffEffect} to the player.
     * A blank id disables the debuff; an unknown id or a missing effect
     * controller skips it.
     */
    private static void applyHeartDevilDebuff(
        CommandBuffer<EntityStore> commandBuffer,
        Ref<EntityStore> ref,
        BreakthroughConfig config
    ) {
        String effectId = config.getHeartDevilDebuffEffect();
        if (effectId == null || effectId.isBlank()) {
            return; // no debuff configured
        }

        // Integer.MIN_VALUE from the asset map means the id is not registered.
        int effectIndex = EntityEffect.getAssetMap().getIndex(effectId);
        if (effectIndex == Integer.MIN_VALUE) {
            return;
        }
        EntityEffect effect = EntityEffect.getAssetMap().getAsset(effectIndex);
        EffectControllerComponent controller = commandBuffer.getComponent(
            ref, EffectControllerComponent.getComponentType()
        );
        if (effect == null || controller == null) {
            return;
        }
        // EXTEND is passed as the overlap behaviour for an effect already running from an earlier
        // pulse.
        controller.addEffect(
            ref,
            effect,
            config.getHeartDevilDebuffDurationSeconds(),
            OverlapBehavior.EXTEND,
            commandBuffer
        );
    }

    /**
     * The consequence of a lost Heart Devil trial: a stage demotion or a Qi
     * loss, as configured and as the vetoable pre-event decides.
     */
    private static void failHeartDevil(
        CommandBuffer<EntityStore> commandBuffer,
        Ref<EntityStore> ref,
        CultivationComponent cultivation,
        PlayerRef playerRef,
        BreakthroughConfig config,
        boolean breakthroughRitual
    ) {
        // The Qi loss is computed from current Qi before the event. Example: 1000 Qi at 25% is
        // 250. Listeners may change the loss or whether demotion applies.
        CultivationEvents.PreQiDeviationEvent preDeviation =
            new CultivationEvents.PreQiDeviationEvent(
                ref, playerRef, config.isHeartDevilDeviationDemotes(),
                cultivation.getQi() * (config.getHeartDevilDeviationQiLossPercent() / 100f),
                breakthroughRitual);
        // A veto cancels the title, demotion and Qi loss, but the callers still reset ritual
        // progress afterwards.
        if (!CultivationEvents.firePreQiDeviation(preDeviation)) {
            return;
        }
        if (playerRef.isValid()) {
            EventTitleUtil.showEventTitleToPlayer(playerRef,
                Text.of("server.cultivation.heartDevil.title.deviation"),
                Text.of("server.cultivation.heartDevil.title.deviationSub"), true);
        }

        // The demotion path reports a Qi loss of 0 and does not touch Qi.
        if (preDeviation.demotes()) {
            CultivationManager.demoteStage(commandBuffer, ref, cultivation, playerRef, breakthroughRitual);
            CultivationEvents.fireQiDeviation(
                new CultivationEvents.QiDeviationEvent(
                    ref, playerRef, true, 0f, breakthroughRitual));
            return;
        }

        float loss = Math.max(0f, preDeviation.qiLoss());
        // Qi never goes below 0, however large a listener set the loss.
        cultivation.setQi(Math.max(0f, cultivation.getQi() - loss));
        CultivationManager.refreshHud(commandBuffer, ref, cultivation);
        if (playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.heartDevil.playerMsg.deviation")
                .param("qi", String.valueOf(Math.round(loss))));
        }
        CultivationEvents.fireQiDeviation(
            new CultivationEvents.QiDeviationEvent(
                ref, playerRef, false, loss, breakthroughRitual));
    }

    /**
     * Ritual Qi gate: checks that the centre chunk's vein (regenerated first)
     * holds at least {@code requiredQi}. While it does not, progress is held and
     * the reason -- too weak or depleted -- is told once per change of reason.
     * Always passes for an admin with the bypass active.
     */
    private static boolean ritualVeinReady(
        ChunkStore chunkStore,
        Store<ChunkStore> chunkDataStore,
        long worldSeed,
        long now,
        int centerChunkX,
        int centerChunkZ,
        float requiredQi,
        CultivationStateComponent state,
        PlayerRef playerRef,
        String tooWeakKey,
        String depletedKey
    ) {
        // The bypass clears any stored notice, so a later non-bypassed block is announced again.
        if (AdminBypass.isActive(playerRef)) {
            state.setVeinBlockNotice(CultivationStateComponent.VEIN_BLOCK_NONE);
            return true;
        }
        long centerChunkIndex = ChunkUtil.indexChunk(centerChunkX, centerChunkZ);
        Ref<ChunkStore> centerChunkRef = chunkStore.getChunkReference(centerChunkIndex);
        // The stored notice is left as it is, so no message repeats while the chunk loads.
        if (centerChunkRef == null || !centerChunkRef.isValid()) {
            // Unloaded chunk: hold progress without a message.
            return false;
        }
        SpiritVeinComponent centerVein =
            SpiritVeinManager.getOrCreateVein(chunkDataStore, centerChunkRef, centerChunkIndex, worldSeed);
        // The vein is regenerated to the current time before the check, so Qi that recovered while
        // the ritual waited counts.
        SpiritVeinManager.regenerate(centerVein, now);
        if (centerVein.getQi() >= requiredQi) {
            state.setVeinBlockNotice(CultivationStateComponent.VEIN_BLOCK_NONE);
            return true;
        }
        // When the vein's capacity is below the requirement, waiting cannot help, so it is
        // reported as too weak; otherwise it is reported as depleted. Example: needing 500 with a
        // capacity of 400 is too weak, while a capacity of 800 holding 300 is depleted.
        boolean tooWeak = centerVein.getMaxQi() < requiredQi;
        int notice = tooWeak ? CultivationStateComponent.VEIN_BLOCK_SHALLOW : CultivationStateComponent.VEIN_BLOCK_DEPLETED;
        // The message is sent only when the reason changes, so a player held for many ticks hears
        // it once.
        if (state.getVeinBlockNotice() != notice) {
            state.setVeinBlockNotice(notice);
            if (playerRef.isValid()) {
                playerRef.sendMessage(Text.of(tooWeak ? tooWeakKey : depletedKey)
                    .param("qi", String.valueOf(Math.round(centerVein.getQi())))
                    .param("required", String.valueOf(Math.round(requiredQi))));
            }
        }
        return false;
    }

    /**
     * Retreat pulse: accrues retreat progress, may roll the optional
     * mid-retreat Heart Devil trial, and completes the retreat once its
     * duration is reached. Disabling retreats mid-ritual ends it.
     */
    private static void tickRetreatProgress(
        float dt,
        CommandBuffer<EntityStore> commandBuffer,
        Ref<EntityStore> ref,
        CultivationComponent cultivation,
        CultivationStateComponent state,
        PlayerRef playerRef,
        Vector3d pos
    ) {
        RetreatConfig config = Cultivation.getRetreatConfig().get();
        // Turning retreats off mid-ritual resets progress and ends meditation; otherwise the
        // retreat branch in tick would keep taking every tick.
        if (!config.isRetreatEnabled()) {
            state.resetRetreatProgress();
            stopMeditationAfterRitual(commandBuffer, ref, state, playerRef, cultivation);
            if (playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.retreat.playerMsg.disabledMidRitual"));
            }
            CultivationManager.refreshHud(commandBuffer, ref, cultivation);
            return;
        }

        // Duration has a floor of 1 second. Example: 30 minutes is 1800 s.
        float requiredSeconds = Math.max(1f, config.getRetreatDurationMinutes() * 60f);
        float progressBefore = state.getRetreatProgressSeconds();
        float progressAfter = state.addRetreatProgress(dt);

        // Optional mid-retreat trial: one roll when progress crosses the check point.
        if (config.isRetreatTrialEnabled() && !state.isRetreatTrialFired()) {
            // The check fraction is clamped to 0..1. Example: 1800 s at 0.5 places the check at
            // 900 s.
            float checkPoint = requiredSeconds * Math.max(0f, Math.min(1f, config.getRetreatTrialCheckFraction()));
            if (progressBefore < checkPoint && progressAfter >= checkPoint) {
                // The trial is marked fired before the chance roll, so a missed roll is not
                // retried later in the same retreat.
                state.markRetreatTrialFired();
                if (playerRef.isValid()) {
                    EventTitleUtil.showEventTitleToPlayer(playerRef,
                        Text.of("server.cultivation.retreat.title.trial"),
                        Text.of("server.cultivation.retreat.title.trialSub"), true);
                }
                if (ThreadLocalRandom.current().nextFloat() < config.getRetreatTrialChance()) {
                    float lean = heartDevilLean(commandBuffer, ref, cultivation,
                        Cultivation.getBreakthroughConfig().get());
                    // A lean below threshold skips the Heart Devil even after a successful roll;
                    // only the title has been shown.
                    if (lean >= 0f) {
                        boolean deviated = strikeHeartDevil(commandBuffer, ref, state, playerRef,
                            pos, lean, 0, Cultivation.getBreakthroughConfig().get(), false);
                        if (deviated) {
                            // Deviation ends the retreat as an interruption and returns before the
                            // completion check below.
                            RetreatManager.onInterruptedByDamage(commandBuffer, ref, cultivation,
                                state, playerRef);
                            CultivationManager.refreshHud(commandBuffer, ref, cultivation);
                            return;
                        }
                    }
                }
            }
        }

        if (progressAfter >= requiredSeconds) {
            RetreatManager.complete(commandBuffer, ref, cultivation, state, playerRef);
            stopMeditationAfterRitual(commandBuffer, ref, state, playerRef, cultivation);
        }
        CultivationManager.refreshHud(commandBuffer, ref, cultivation);
    }

    /**
     * Breakthrough ritual pulse: waits on the vein gate, starts the ritual with a vetoable event,
     * spaces Heart Devil pulses or thunder strikes by the strike interval, and completes once
     * progress reaches the ritual duration.
     */
    private static void tickBreakthroughProgress(
        float dt,
        CommandBuffer<EntityStore> commandBuffer,
        Ref<EntityStore> ref,
        CultivationComponent cultivation,
        CultivationStateComponent state,
        PlayerRef playerRef,
        ChunkStore chunkStore,
        Store<ChunkStore> chunkDataStore,
        long worldSeed,
        long now,
        int centerChunkX,
        int centerChunkZ,
        BreakthroughConfig config,
        Vector3d pos
    ) {
        // The ritual holds until the centre chunk's vein has enough Qi.
        if (!ritualVeinReady(chunkStore, chunkDataStore, worldSeed, now, centerChunkX, centerChunkZ,
            config.getBreakthroughMinChunkQi(), state, playerRef,
            "server.cultivation.playerMsg.breakthroughVeinTooWeak",
            "server.cultivation.playerMsg.breakthroughVeinDepleted")) {
            return;
        }

        // A fresh ritual start is vetoable.
        boolean justStarted = !state.isBreakthroughAttempting();
        // The start check reads the attempting flag before it is set below. A veto leaves it
        // false, so the next ready tick asks listeners again.
        if (justStarted && !CultivationEvents.firePreRitualStart(
            new CultivationEvents.PreRitualStartEvent(ref, playerRef,
                CultivationEvents.RitualType.BREAKTHROUGH,
                CultivationManager.getBreakthroughDurationSeconds(commandBuffer, ref, cultivation)))) {
            return;
        }
        state.setBreakthroughAttempting(true);
        if (justStarted) {
            // The start stamp is set only on a fresh start, so the elapsed time recorded at
            // completion spans the whole ritual.
            state.setBreakthroughRitualStartMillis(now);
            CultivationEvents.fireRitualStart(
                new CultivationEvents.RitualStartEvent(ref, playerRef,
                    CultivationEvents.RitualType.BREAKTHROUGH));
        }

        if (justStarted && playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.playerMsg.breakthroughStarting"));
            // Announce the trial: the Heart Devil takes precedence; otherwise the
            // thunder tribulation with its expected strikes and damage.
            if (heartDevilLean(commandBuffer, ref, cultivation, config) >= 0f) {
                playerRef.sendMessage(Text.of("server.cultivation.heartDevil.playerMsg.begins"));
            } else if (config.isTribulationEnabled()) {
                playerRef.sendMessage(Text.of("server.cultivation.playerMsg.tribulationBegins"));
                // The estimate is only sent when no Heart Devil trial applies, matching the strike
                // rule below, where a high enough lean replaces thunder.
                CultivationManager.TribulationEstimate estimate =
                    CultivationManager.estimateTribulationOutcome(
                        commandBuffer, ref, cultivation, config);
                playerRef.sendMessage(Text.of("server.cultivation.playerMsg.tribulationEstimate")
                    .param("strikes", estimate.expectedStrikes())
                    .param("percent", Math.round(estimate.totalPercent())));
            }
            ParticleUtil.spawnParticleEffect(BREAKTHROUGH_RITUAL_PARTICLE_ID, pos, commandBuffer);
        }

        // The storm shows only when a trial will strike.
        boolean facesTrial = config.isTribulationEnabled()
            || heartDevilLean(commandBuffer, ref, cultivation, config) >= 0f;
        // The storm pulses on every ritual tick that faces a trial, keeping it alive until
        // endTribulationStorm.
        if (facesTrial) {
            pulseTribulationStorm(commandBuffer, ref, playerRef, cultivation, pos, config);
        }

        float progressBefore = state.getBreakthroughProgressSeconds();
        state.addBreakthroughProgress(dt);
        float progressAfter = state.getBreakthroughProgressSeconds();

        // Ritual aura every few seconds while the ritual runs.
        if (!justStarted && crossedInterval(progressBefore, progressAfter, RITUAL_PULSE_INTERVAL_SECONDS)) {
            // The first tick is skipped because the starting burst above already played.
            ParticleUtil.spawnParticleEffect(BREAKTHROUGH_RITUAL_PARTICLE_ID, pos, commandBuffer);
        }

        // On each strike interval: a Heart Devil pulse when the lean is high
        // enough, otherwise a thunder strike if tribulation is enabled.
        float requiredSeconds = CultivationManager.getBreakthroughDurationSeconds(commandBuffer, ref, cultivation);
        // The duration and interval are recomputed each tick from current stats, so changes during
        // the ritual take effect at once.
        float strikeInterval = tribulationIntervalSeconds(commandBuffer, ref, config, requiredSeconds);
        if (crossedInterval(progressBefore, progressAfter, strikeInterval)) {
            float lean = heartDevilLean(commandBuffer, ref, cultivation, config);
            if (lean >= 0f) {
                // The index is the bucket just entered. Example: progress 25 with an interval of
                // 10 gives pulse 2, which picks the torment line.
                int pulseIndex = (int) (state.getBreakthroughProgressSeconds() / strikeInterval);
                boolean deviated = strikeHeartDevil(commandBuffer, ref, state, playerRef, pos,
                    lean, pulseIndex, config, true);
                // Deviation runs the failure, affliction and injury roll, resets progress and ends
                // the storm, returning before the completion check.
                if (deviated) {
                    failHeartDevil(commandBuffer, ref, cultivation, playerRef, config, true);
                    QiDeviationManager.afflict(commandBuffer, ref, playerRef, true);
                    MeridianInjuryManager.rollHeartDevilInjury(commandBuffer, ref, playerRef);
                    state.resetBreakthroughProgress();
                    endTribulationStorm(playerRef);
                    CultivationManager.refreshHud(commandBuffer, ref, cultivation);
                    return;
                }
            } else if (config.isTribulationEnabled()) {
                // The realm ordinal is the index that scales the damage percent.
                strikeTribulation(commandBuffer, ref, state, playerRef, pos, cultivation.getRealm().ordinal(),
                    config.getTribulationDamagePercentOfMaxHealth(), config, true);
            }
        }

        // On completion, elapsed wall-clock time from the start stamp is recorded, rather than
        // progress seconds.
        if (state.getBreakthroughProgressSeconds() >= requiredSeconds) {
            CultivationManager.completeBreakthrough(commandBuffer, ref, cultivation, playerRef);
            state.resetBreakthroughProgress();
            endTribulationStorm(playerRef);
            float elapsedSeconds = (now - state.getBreakthroughRitualStartMillis()) / 1000f;
            CultivationManager.recordBreakthroughCompletion(commandBuffer, ref, cultivation, elapsedSeconds);
            stopMeditationAfterRitual(commandBuffer, ref, state, playerRef, cultivation);
        }
        CultivationManager.refreshHud(commandBuffer, ref, cultivation);
    }

    /**
     * Advancement ritual pulse: the same flow as breakthrough, but with its own Qi minimum,
     * tribulation switch and damage percent. The Heart Devil applies only when configured for
     * advancement, and no start stamp or strike estimate is kept.
     */
    private static void tickAdvancementProgress(
        float dt,
        CommandBuffer<EntityStore> commandBuffer,
        Ref<EntityStore> ref,
        CultivationComponent cultivation,
        CultivationStateComponent state,
        PlayerRef playerRef,
        ChunkStore chunkStore,
        Store<ChunkStore> chunkDataStore,
        long worldSeed,
        long now,
        int centerChunkX,
        int centerChunkZ,
        BreakthroughConfig config,
        Vector3d pos
    ) {
        // The ritual holds until the centre chunk's vein has enough Qi.
        if (!ritualVeinReady(chunkStore, chunkDataStore, worldSeed, now, centerChunkX, centerChunkZ,
            config.getAdvancementMinChunkQi(), state, playerRef,
            "server.cultivation.playerMsg.advancementVeinTooWeak",
            "server.cultivation.playerMsg.advancementVeinDepleted")) {
            return;
        }

        // A fresh advancement start is vetoable.
        boolean justStarted = !state.isAdvancementAttempting();
        // As in breakthrough, a vetoed fresh start leaves the flag unset so the next ready tick
        // asks again.
        if (justStarted && !CultivationEvents.firePreRitualStart(
            new CultivationEvents.PreRitualStartEvent(ref, playerRef,
                CultivationEvents.RitualType.ADVANCEMENT,
                CultivationManager.getAdvancementDurationSeconds(commandBuffer, ref, cultivation)))) {
            return;
        }
        state.setAdvancementAttempting(true);
        if (justStarted) {
            CultivationEvents.fireRitualStart(
                new CultivationEvents.RitualStartEvent(ref, playerRef,
                    CultivationEvents.RitualType.ADVANCEMENT));
        }

        if (justStarted && playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.playerMsg.advancementStarting"));
            // The Heart Devil applies to advancement only when configured.
            if (config.isHeartDevilOnAdvancement()
                && heartDevilLean(commandBuffer, ref, cultivation, config) >= 0f) {
                playerRef.sendMessage(Text.of("server.cultivation.heartDevil.playerMsg.begins"));
            } else if (config.isAdvancementTribulationEnabled()) {
                playerRef.sendMessage(Text.of("server.cultivation.playerMsg.tribulationBegins"));
            }
            ParticleUtil.spawnParticleEffect(ADVANCEMENT_RITUAL_PARTICLE_ID, pos, commandBuffer);
        }

        // The storm shows only when a trial will strike.
        boolean facesTrial = config.isAdvancementTribulationEnabled()
            || (config.isHeartDevilOnAdvancement()
                && heartDevilLean(commandBuffer, ref, cultivation, config) >= 0f);
        if (facesTrial) {
            pulseTribulationStorm(commandBuffer, ref, playerRef, cultivation, pos, config);
        }

        float progressBefore = state.getAdvancementProgressSeconds();
        state.addAdvancementProgress(dt);
        float progressAfter = state.getAdvancementProgressSeconds();

        // Ritual aura every few seconds while the advancement runs.
        if (!justStarted && crossedInterval(progressBefore, progressAfter, RITUAL_PULSE_INTERVAL_SECONDS)) {
            ParticleUtil.spawnParticleEffect(ADVANCEMENT_RITUAL_PARTICLE_ID, pos, commandBuffer);
        }

        float requiredSeconds = CultivationManager.getAdvancementDurationSeconds(commandBuffer, ref, cultivation);
        float strikeInterval = tribulationIntervalSeconds(commandBuffer, ref, config, requiredSeconds);
        if (crossedInterval(progressBefore, progressAfter, strikeInterval)) {
            // When advancement has no Heart Devil, the lean is forced to -1, so thunder is the
            // only trial.
            float lean = config.isHeartDevilOnAdvancement()
                ? heartDevilLean(commandBuffer, ref, cultivation, config) : -1f;
            if (lean >= 0f) {
                int pulseIndex = (int) (state.getAdvancementProgressSeconds() / strikeInterval);
                // Passes false as the breakthrough flag, so listeners see this as a
                // non-breakthrough trial.
                boolean deviated = strikeHeartDevil(commandBuffer, ref, state, playerRef, pos,
                    lean, pulseIndex, config, false);
                if (deviated) {
                    failHeartDevil(commandBuffer, ref, cultivation, playerRef, config, false);
                    QiDeviationManager.afflict(commandBuffer, ref, playerRef, false);
                    MeridianInjuryManager.rollHeartDevilInjury(commandBuffer, ref, playerRef);
                    state.resetAdvancementProgress();
                    endTribulationStorm(playerRef);
                    CultivationManager.refreshHud(commandBuffer, ref, cultivation);
                    return;
                }
            } else if (config.isAdvancementTribulationEnabled()) {
                strikeTribulation(commandBuffer, ref, state, playerRef, pos, cultivation.getRealm().ordinal(),
                    config.getAdvancementTribulationDamagePercentOfMaxHealth(), config, false);
            }
        }

        if (state.getAdvancementProgressSeconds() >= requiredSeconds) {
            CultivationManager.completeAdvancement(commandBuffer, ref, cultivation, playerRef);
            state.resetAdvancementProgress();
            endTribulationStorm(playerRef);
            stopMeditationAfterRitual(commandBuffer, ref, state, playerRef, cultivation);
        }
        CultivationManager.refreshHud(commandBuffer, ref, cultivation);
    }

    /**
     * Weapon refinement pulse: accrues refinement progress under the
     * tribulation storm, with thunder strikes on the tribulation interval,
     * and resolves the refinement once the target tier's duration is reached.
     */
    private static void tickRefinementProgress(
        float dt,
        CommandBuffer<EntityStore> commandBuffer,
        Ref<EntityStore> ref,
        CultivationComponent cultivation,
        CultivationStateComponent state,
        PlayerRef playerRef,
        ChunkStore chunkStore,
        Store<ChunkStore> chunkDataStore,
        long worldSeed,
        long now,
        int centerChunkX,
        int centerChunkZ,
        Vector3d pos
    ) {
        RefinementConfig refinementConfig = Cultivation.getRefinementConfig().get();
        BreakthroughConfig breakthroughConfig = Cultivation.getBreakthroughConfig().get();

        // An unknown element name or a disabled feature resets progress and returns without ending
        // meditation.
        DaoElement element = DaoElement.fromName(state.getRefinementElement());
        if (element == null || !refinementConfig.isRefinementEnabled()) {
            // Nothing to refine against: the ritual ends without progress.
            state.resetRefinementProgress();
            return;
        }

        // The ritual holds until the centre chunk's vein has enough Qi.
        if (!ritualVeinReady(chunkStore, chunkDataStore, worldSeed, now, centerChunkX, centerChunkZ,
            refinementConfig.getRefinementMinChunkQi(), state, playerRef,
            "server.cultivation.refinement.playerMsg.veinTooWeak",
            "server.cultivation.refinement.playerMsg.veinDepleted")) {
            return;
        }

        // The storm is pulsed unconditionally here; pulseTribulationStorm itself checks the storm
        // switch.
        pulseTribulationStorm(commandBuffer, ref, playerRef, cultivation, pos, breakthroughConfig);
        float progressBefore = state.getRefinementProgressSeconds();
        state.addRefinementProgress(dt);
        float progressAfter = state.getRefinementProgressSeconds();
        CultivationManager.refreshHud(commandBuffer, ref, cultivation);
        // There is no fresh-start test, so the aura also fires on the first crossing of a
        // refinement.
        if (crossedInterval(progressBefore, progressAfter, RITUAL_PULSE_INTERVAL_SECONDS)) {
            ParticleUtil.spawnParticleEffect(BREAKTHROUGH_RITUAL_PARTICLE_ID, pos, commandBuffer);
        }
        // Strikes are spaced by the plain configured interval, not by tribulationIntervalSeconds
        // as in the other rituals.
        if (crossedInterval(progressBefore, progressAfter,
                breakthroughConfig.getTribulationStrikeIntervalSeconds())) {
            // The breakthrough flag is false, so the reward marked by this strike is the
            // non-breakthrough kind.
            strikeTribulation(commandBuffer, ref, state, playerRef, pos,
                cultivation.getRealm().ordinal(),
                refinementConfig.getRefinementTribulationDamagePercentOfMaxHealth(),
                breakthroughConfig, false);
        }

        // The ritual's length depends on the target tier stored when the refinement began.
        if (state.getRefinementProgressSeconds()
            < RefinementManager.getDurationSeconds(state.getRefinementTargetTier())) {
            return;
        }

        completeRefinement(commandBuffer, ref, state, playerRef, element, refinementConfig);
        state.resetRefinementProgress();
        endTribulationStorm(playerRef);
        CultivationManager.refreshHud(commandBuffer, ref, cultivation);
    }

    /**
     * Resolves a finished refinement ritual against the held weapon. The
     * weapon must still be in hand and still at the tier the ritual was
     * started for; otherwise nothing is refined.
     */
    private static void completeRefinement(
        CommandBuffer<EntityStore> commandBuffer,
        Ref<EntityStore> ref,
        CultivationStateComponent state,
        PlayerRef playerRef,
        DaoElement element,
        RefinementConfig config
    ) {
        LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(commandBuffer, ref);
        if (held == null) {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.weaponLost"));
            return;
        }
        int targetTier = state.getRefinementTargetTier();
        // If the held stack would now refine to a different tier, it is treated as a different
        // weapon and nothing is refined.
        if (RefinementManager.getTargetTier(held.stack(), element) != targetTier) {
            // The held weapon is no longer the one this ritual started on.
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.weaponSwapped"));
            return;
        }

        ItemEvents.PreRefinementCompleteEvent preEvent =
            new ItemEvents.PreRefinementCompleteEvent(ref, playerRef, element, targetTier,
                RefinementManager.getSuccessChance(targetTier));
        // A vetoed completion sends no message and fires no completion event, and the caller still
        // resets progress.
        if (!ItemEvents.firePreRefinementComplete(preEvent)) {
            return; // the completion is vetoed
        }

        // nextFloat is in [0, 1), so a chance of 0.6 succeeds 60% of the time, 1 or more always
        // succeeds, and 0 or less never does.
        if (ThreadLocalRandom.current().nextFloat() < preEvent.successChance()) {
            ItemStack refined = RefinementManager.applySuccess(held.stack(), element, targetTier);
            // The old stack is passed as the expected occupant of the slot when the refined one is
            // put in.
            held.container().replaceItemStackInSlot(held.slot(), held.stack(), refined);
            ParticleUtil.spawnParticleEffect(
                BREAKTHROUGH_RITUAL_PARTICLE_ID, positionOf(commandBuffer, ref), commandBuffer);
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.success")
                .param("element", Text.of(element.getTranslationKey()))
                .param("tier", RefinementManager.getTierNumeral(targetTier)));
            fireRefinementComplete(ref, playerRef, element, targetTier, ItemEvents.RefinementOutcome.SUCCESS, refined);
            return;
        }

        if (config.isRefinementDestroyOnFail()) {
            held.container().removeItemStackFromSlot(held.slot());
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.destroyed"));
            fireRefinementComplete(ref, playerRef, element, targetTier, ItemEvents.RefinementOutcome.DESTROYED, null);
            return;
        }

        ItemStack after = RefinementManager.applyFailure(held.stack(), targetTier);
        // Identity comparison: applyFailure returning the same object means no change was made.
        if (after == held.stack()) {
            // The failure left the weapon unchanged.
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.failed"));
            fireRefinementComplete(ref, playerRef, element, targetTier, ItemEvents.RefinementOutcome.FAILED, after);
            return;
        }
        held.container().replaceItemStackInSlot(held.slot(), held.stack(), after);
        int remainingTier = RefinementManager.getTier(after);
        // A remaining tier of 0 or less means every refinement was stripped.
        if (remainingTier <= 0) {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.failedStripped"));
        } else {
            playerRef.sendMessage(Text.of("server.cultivation.refinement.playerMsg.failedDemoted")
                .param("tier", RefinementManager.getTierNumeral(remainingTier)));
        }
        fireRefinementComplete(ref, playerRef, element, targetTier, ItemEvents.RefinementOutcome.DEMOTED, after);
    }

    private static void fireRefinementComplete(
        Ref<EntityStore> ref, PlayerRef playerRef,
        DaoElement element, int tier,
        ItemEvents.RefinementOutcome outcome, @Nullable ItemStack result
    ) {
        // Wraps construction of the completion event so each outcome branch of completeRefinement
        // reports the same fields.
        ItemEvents.fireRefinementComplete(
            new ItemEvents.RefinementCompleteEvent(ref, playerRef, element, tier, outcome, result));
    }

    /**
     * Beast evolution ritual: accrues progress while the player meditates and
     * resolves the evolution toward the target species once the configured
     * duration is reached. The ritual ends without progress when the beast or
     * target is gone or evolution is disabled.
     */
    private static void tickBeastEvolutionProgress(
        float dt,
        CommandBuffer<EntityStore> commandBuffer,
        Ref<EntityStore> ref,
        CultivationComponent cultivation,
        CultivationStateComponent state,
        PlayerRef playerRef,
        ChunkStore chunkStore,
        Store<ChunkStore> chunkDataStore,
        long worldSeed,
        long now,
        int centerChunkX,
        int centerChunkZ,
        Vector3d pos
    ) {
        SpiritBeastComponent beast =
            commandBuffer.getComponent(ref, SpiritBeastComponent.getComponentType());
        BeastSpecies target = BeastRegistry.get(state.getBeastEvolutionTargetRoleId());
        // A missing beast, unknown target, or disabled evolution resets progress without ending
        // meditation.
        if (beast == null || !beast.hasBeast() || target == null
            || !BeastEvolutionManager.isEnabled()) {
            state.resetBeastEvolutionProgress();
            return;
        }

        // The ritual holds until the centre chunk's vein has enough Qi.
        if (!ritualVeinReady(chunkStore, chunkDataStore, worldSeed, now, centerChunkX, centerChunkZ,
            Cultivation.getBeastConfig().get().getEvolutionMinChunkQi(), state, playerRef,
            "server.cultivation.beast.evolve.playerMsg.veinTooWeak",
            "server.cultivation.beast.evolve.playerMsg.veinDepleted")) {
            return;
        }

        float progressBefore = state.getBeastEvolutionProgressSeconds();
        state.addBeastEvolutionProgress(dt);
        float progressAfter = state.getBeastEvolutionProgressSeconds();

        // The HUD is refreshed before the completion test, so progress shows on every ritual tick.
        CultivationManager.refreshHud(commandBuffer, ref, cultivation);
        if (crossedInterval(progressBefore, progressAfter, RITUAL_PULSE_INTERVAL_SECONDS)) {
            ParticleUtil.spawnParticleEffect(BREAKTHROUGH_RITUAL_PARTICLE_ID, pos, commandBuffer);
        }

        // Every evolution takes the same fixed duration, whatever the target species.
        if (state.getBeastEvolutionProgressSeconds() < BeastEvolutionManager.getDurationSeconds()) {
            return;
        }
        completeBeastEvolution(commandBuffer, ref, state, playerRef, beast, target);
        state.resetBeastEvolutionProgress();
        CultivationManager.refreshHud(commandBuffer, ref, cultivation);
    }

    /** Resolves a finished beast evolution: success evolves to the target, failure may demote. */
    private static void completeBeastEvolution(
        CommandBuffer<EntityStore> commandBuffer,
        Ref<EntityStore> ref,
        CultivationStateComponent state,
        PlayerRef playerRef,
        SpiritBeastComponent beast,
        BeastSpecies target
    ) {
        BeastSpecies from = BeastManager.getSpecies(beast);
        // An unresolvable current species aborts without a roll, message or event.
        if (from == null) {
            state.resetBeastEvolutionProgress();
            return;
        }

        // The success chance is the one stored on the state for this ritual.
        if (ThreadLocalRandom.current().nextFloat() < state.getBeastEvolutionSuccessChance()) {
            // The beast is dismissed before its species changes, so any summoned form is of the
            // old species.
            BeastManager.dismiss(commandBuffer, beast);
            BeastEvolutionManager.applySuccess(beast, target);
            ParticleUtil.spawnParticleEffect(
                BREAKTHROUGH_RITUAL_PARTICLE_ID, positionOf(commandBuffer, ref), commandBuffer);
            playerRef.sendMessage(Text.of("server.cultivation.beast.evolve.playerMsg.success")
                .param("from", Text.of(from.getTranslationKey()))
                .param("beast", Text.of(target.getTranslationKey())));
            BeastEvents.fireBeastEvolve(
                new BeastEvents.BeastEvolveEvent(ref, playerRef, beast, from, target, true));
        } else {
            boolean demoted = BeastEvolutionManager.applyFailure(beast);
            // The message reads realm and stage after applyFailure, so a demotion shows the
            // beast's new level.
            playerRef.sendMessage(Text.of(demoted
                ? "server.cultivation.beast.evolve.playerMsg.failedDemoted"
                : "server.cultivation.beast.evolve.playerMsg.failed")
                .param("beast", BeastManager.nameOf(beast))
                .param("realm", Text.of(beast.getRealm().getTranslationKey()))
                .param("stage", Text.of(beast.getStage().getTranslationKey())));
            BeastEvents.fireBeastEvolve(
                new BeastEvents.BeastEvolveEvent(ref, playerRef, beast, from, null, false));
        }
    }

    private static Vector3d positionOf(CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref) {
        TransformComponent transform =
            commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        // A missing transform gives a zero-initialised vector, so effects land at the world origin
        // rather than failing.
        return transform == null ? new Vector3d() : transform.getPosition();
    }
}
