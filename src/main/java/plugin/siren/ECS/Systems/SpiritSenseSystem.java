/*
 * Runs a per-player pulse that turns the chunk vein data around each cultivating player into HUD
 * state and private particle effects. Each tick passes three gates (server config, the player's
 * own toggle, unlock stage), and each failed gate goes through clearSense. A tick that passes all
 * gates finds the centre chunk, looks up a treasure cache if the sense is precise, and publishes a
 * snapshot. It then reads the centre vein, diffs the reading against the stored state to decide
 * whether the HUD needs a refresh, and writes the new reading. A map created once per tick is
 * shared by readVein, spawnMotes and spawnBeacons, so every chunk touched in that tick is read
 * from SpiritVeinManager only once.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.Utils.ChunkGeometry;
import plugin.siren.Utils.Config.SpiritVeinConfig;
import plugin.siren.Utils.Config.TreasureConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.SpiritSenseRange;
import plugin.siren.Utils.SpiritSenseSnapshot;
import plugin.siren.Utils.SpiritSenseStage;
import plugin.siren.Utils.SpiritVeinManager;
import plugin.siren.Utils.Treasure.TreasureCacheManager;
import plugin.siren.Utils.Treasure.TreasureCacheSite;
import plugin.siren.Utils.Treasure.TreasureTier;

/**
 * Streams the player's Spirit Sense reading to their HUD each pulse and shows the
 * sensed field as particles visible only to that player.
 *
 * <p>Each pulse it reads the vein at the player's current chunk and refreshes the
 * HUD when the reading changed. It then scatters motes around the player whose
 * density tracks the local vein ratio and whose hue tracks the alignment, raises
 * beacons over sufficiently rich chunks in range and, when the sense is precise,
 * a beacon over the nearest unclaimed treasure cache.
 *
 * <p>When Spirit Sense is disabled in config, switched off by the player, or not yet
 * unlocked, any active reading is cleared once and the system idles.
 */
public class SpiritSenseSystem extends DelayedEntitySystem<EntityStore> {

    /**
     * Particle asset ids passed to ParticleUtil; the turbid mote replaces the plain one for chunks
     * whose alignment is 1.
     */
    private static final String MOTE_PARTICLE_ID = "Cultivation_SpiritMote";
    private static final String MOTE_TURBID_PARTICLE_ID = "Cultivation_SpiritMoteTurbid";
    private static final String BEACON_RICH_PARTICLE_ID = "Cultivation_VeinBeaconRich";
    private static final String BEACON_DRAGON_PARTICLE_ID = "Cultivation_VeinBeaconDragon";
    private static final String TREASURE_BEACON_PARTICLE_ID = "Cultivation_TreasureBeacon";
    /** Outermost spawn ring at the base radius; each extra chunk of range widens it. */
    private static final double MOTE_SPREAD_BASE_BLOCKS = 3.5D;
    /**
     * Worked example: at radius 2 the ring reaches 3.5 + 2 × 5.0 = 13.5 blocks from the player.
     */
    private static final double MOTE_SPREAD_PER_CHUNK = 5.0D;
    /**
     * Motes spawn at a random height between one block below and two blocks above the player's
     * position.
     */
    private static final double MOTE_MIN_Y_OFFSET = -1.0D;
    private static final double MOTE_MAX_Y_OFFSET = 2.0D;
    /**
     * Mote sizes chosen by moteScale from a chunk's tier: tier 2, tier 1, anything else.
     */
    private static final float MOTE_SCALE_NORMAL = 1.0F;
    private static final float MOTE_SCALE_RICH = 1.35F;
    private static final float MOTE_SCALE_DRAGON = 1.8F;
    /** Beacons raised per pulse at most. */
    private static final int MAX_BEACONS_PER_PULSE = 12;
    /** Lift the beacon a block above the ground. */
    private static final double BEACON_Y_OFFSET = 1.0D;

    /**
     * The same component types define the query and are used to pull the components out of the
     * archetype chunk in tick.
     */
    private final ComponentType<EntityStore, CultivationComponent> cultivationComponentType;
    private final ComponentType<EntityStore, CultivationStateComponent> cultivationStateComponentType;

    /**
     * intervalSec goes to the DelayedEntitySystem superclass; the two component types are kept for
     * the query and lookups.
     */
    public SpiritSenseSystem(
            float intervalSec,
            ComponentType<EntityStore, CultivationComponent> cultivationComponentType,
            ComponentType<EntityStore, CultivationStateComponent> cultivationStateComponentType
    ) {
        super(intervalSec);
        this.cultivationComponentType = cultivationComponentType;
        this.cultivationStateComponentType = cultivationStateComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Only entities holding both components are ticked; settings, player, PlayerRef and
        // transform are fetched later through the command buffer and may be absent.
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
        // The reference can be missing or already invalid if the entity was removed; such entities
        // are skipped without touching state.
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) {
            return;
        }

        CultivationStateComponent state = archetypeChunk.getComponent(index, this.cultivationStateComponentType);
        CultivationComponent cultivation = archetypeChunk.getComponent(index, this.cultivationComponentType);
        if (state == null || cultivation == null) {
            return;
        }

        // The config is fetched again on every tick, so a changed setting takes effect on the next
        // pulse.
        SpiritVeinConfig config = Cultivation.getSpiritVeinConfig().get();
        if (!config.isSpiritSenseEnabled()) {
            clearSense(commandBuffer, ref, cultivation, state);
            return;
        }

        CultivationSettingsComponent settings = commandBuffer.getComponent(
                ref,
                CultivationSettingsComponent.getComponentType()
        );
        // A player with no settings component is treated as having the sense switched on; only an
        // explicit off clears it.
        if (settings != null && !settings.isSenseEnabled()) {
            clearSense(commandBuffer, ref, cultivation, state);
            return;
        }

        // The gates run in a fixed order (config, player toggle, unlock stage), and every failed
        // gate goes through clearSense before returning.
        SpiritSenseStage senseStage = SpiritSenseRange.stageOf(commandBuffer, ref, cultivation, config);
        if (!senseStage.isUnlocked()) {
            clearSense(commandBuffer, ref, cultivation, state);
            return;
        }

        Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        // Unlike the gates above, missing player data returns without clearing, so the last
        // reading and snapshot stay as they were.
        if (player == null || playerRef == null || !playerRef.isValid() || transform == null) {
            return;
        }

        World world = player.getWorld();
        if (world == null) {
            return;
        }

        // radius is in chunks and sizes both the mote ring and the square scanned for beacons.
        int radius = SpiritSenseRange.radiusChunks(commandBuffer, ref, cultivation, config);
        boolean precise = senseStage.isPrecise();
        ChunkStore chunkStore = world.getChunkStore();
        Store<ChunkStore> chunkDataStore = chunkStore.getStore();
        // Every vein read in this pulse receives the same seed and the same timestamp, so all
        // readings in one tick are computed against one moment.
        long worldSeed = world.getWorldConfig().getSeed();
        long now = System.currentTimeMillis();

        Vector3d pos = transform.getPosition();
        // Flooring before the int cast keeps negative positions in the right block: x = -0.5
        // becomes block -1, where a plain cast would give 0.
        int centerChunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        int centerChunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));

        // Look for the nearest unclaimed cache only when the sense is precise and the
        // treasure feature is on.
        TreasureCacheSite treasureSite = null;
        if (precise && TreasureCacheManager.isEnabled()) {
            TreasureConfig treasureConfig = Cultivation.getTreasureConfig().get();
            treasureSite = TreasureCacheManager.findNearestUnclaimed(
                    world.getName(), centerChunkX, centerChunkZ,
                    treasureConfig.getSenseDetectionRangeChunks()
            );
        }
        // Without a cache, the coordinates are 0 and the vault flag false; everything below reads
        // them only when treasurePresent is true, but the snapshot still receives these values.
        boolean treasurePresent = treasureSite != null;
        int treasureChunkX = treasurePresent ? treasureSite.getChunkX() : 0;
        int treasureChunkZ = treasurePresent ? treasureSite.getChunkZ() : 0;
        boolean treasureIsVault = treasurePresent && treasureSite.getTier() == TreasureTier.VAULT;

        // Publish this pulse's field and treasure snapshot for the player.
        SpiritSenseSnapshot.publish(
                playerRef.getUuid(),
                radius,
                precise,
                world.getName(),
                centerChunkX,
                centerChunkZ,
                treasurePresent,
                treasureChunkX,
                treasureChunkZ,
                treasureIsVault
        );

        // A fresh map on each tick means readings never outlive a pulse; it is handed to both
        // spawn methods so their overlapping chunks reuse these reads.
        Map<Long, SpiritVeinManager.VeinReading> pulseCache = new HashMap<>();
        SpiritVeinManager.VeinReading here = readVein(
                pulseCache,
                chunkStore,
                chunkDataStore,
                centerChunkX,
                centerChunkZ,
                worldSeed,
                now
        );
        // The ritual verdict is judged against the reading of the player's own chunk only.
        float ritualRequired = SpiritSenseRange.ritualRequirement(commandBuffer, ref, cultivation);
        int ritualVerdict = SpiritSenseRange.verdictFor(here, ritualRequired);

        // Chebyshev distance in chunks from the player to the cache.
        int treasureDistanceChunks = treasurePresent
                ? Math.max(Math.abs(treasureChunkX - centerChunkX), Math.abs(treasureChunkZ - centerChunkZ))
                : 0;
        // Bearing from the player toward the cache in clockwise degrees: 0 = north (-Z), 90 = east (+X).
        float treasureDirectionDegrees = treasurePresent
                ? (float) Math.toDegrees(Math.atan2(treasureChunkX - centerChunkX, -(treasureChunkZ - centerChunkZ)) + 2.0D * Math.PI) % 360.0f
                : 0.0f;

        // Values are compared after rounding (ratio to whole percent, qi and ritual requirement to
        // whole units), so small drift does not refresh the HUD. Qi counts only when the sense is
        // precise, and vault and distance count only while a cache is present. Bearing is not
        // compared, so walking around a cache at the same distance does not trigger a refresh.
        boolean changed = !state.isSenseActive()
                || state.isSensePrecise() != precise
                || state.getSenseTier() != here.tier()
                || state.getSenseAlignment() != here.alignment()
                || Math.round(state.getSenseRatio() * 100F) != Math.round(here.ratio() * 100F)
                || (precise && Math.round(state.getSenseQi()) != Math.round(here.qi()))
                || state.getSenseRitualVerdict() != ritualVerdict
                || Math.round(state.getSenseRitualRequired()) != Math.round(ritualRequired)
                || state.isSenseTreasureActive() != treasurePresent
                || (treasurePresent && (state.isSenseTreasureVault() != treasureIsVault
                        || state.getSenseTreasureDistanceChunks() != treasureDistanceChunks));

        // State is written on every pulse, even when nothing counted as changed, so the next pulse
        // compares against this pulse's exact values.
        state.setSenseReading(
                precise,
                here.tier(),
                here.alignment(),
                here.qi(),
                here.maxQi(),
                ritualRequired,
                ritualVerdict
        );
        // Worked example: a cache 3 chunks east and 4 north gives dx 3, dz -4, distance max(3, 4)
        // = 4 and bearing atan2(3, 4) ≈ 36.9°. A cache due west gives atan2(-1, 0) = -90°, which
        // the added 2π and the modulo turn into 270°.
        if (treasurePresent) {
            state.setSenseTreasureReading(treasureIsVault, treasureDirectionDegrees, treasureDistanceChunks);
        } else {
            state.clearSenseTreasureReading();
        }

        // Only refresh the HUD when the reading actually changed.
        if (changed) {
            // refreshHud runs only on change here; clearSense is the other caller that refreshes.
            CultivationManager.refreshHud(commandBuffer, ref, cultivation);
        }

        // Only the sensing player sees the field.
        List<Ref<EntityStore>> audience = List.of(ref);

        // The treasure beacon is spawned separately, so it does not count toward the per-pulse
        // beacon cap.
        if (treasurePresent) {
            spawnTreasureBeacon(commandBuffer, world, treasureChunkX, treasureChunkZ, audience);
        }

        spawnMotes(commandBuffer, pulseCache, chunkStore, chunkDataStore, worldSeed, now, config, pos, radius, audience);
        spawnBeacons(
                commandBuffer,
                pulseCache,
                world,
                chunkStore,
                chunkDataStore,
                worldSeed,
                now,
                config,
                centerChunkX,
                centerChunkZ,
                radius,
                audience
        );
    }

    private void spawnMotes(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Map<Long, SpiritVeinManager.VeinReading> pulseCache,
            @Nonnull ChunkStore chunkStore,
            @Nonnull Store<ChunkStore> chunkDataStore,
            long worldSeed,
            long now,
            @Nonnull SpiritVeinConfig config,
            @Nonnull Vector3d pos,
            int radius,
            @Nonnull List<Ref<EntityStore>> audience
    ) {
        // A negative configured budget is clamped to zero, which disables motes entirely.
        int budget = Math.max(0, config.getSpiritSenseMoteBudget());
        if (budget <= 0) {
            return;
        }

        ThreadLocalRandom random = ThreadLocalRandom.current();
        // The ring widens with the field radius.
        double spread = MOTE_SPREAD_BASE_BLOCKS + radius * MOTE_SPREAD_PER_CHUNK;

        // Stratified angles spread the motes evenly around the player instead of clumping.
        for (int i = 0; i < budget; i++) {
            // Slot i covers the arc from i/budget to (i+1)/budget of a full turn; with a budget of
            // 4, mote 1 lands somewhere between π/2 and π.
            double angle = ((i + random.nextDouble()) / (double) budget) * (Math.PI * 2D);
            // The distance is uniform along the radius rather than by area, so motes are denser
            // close to the player than at the rim.
            double distance = spread * random.nextDouble();
            double x = pos.x + Math.cos(angle) * distance;
            double z = pos.z + Math.sin(angle) * distance;

            // A mote far out can land in a neighbouring chunk, and its density, hue and size then
            // follow that chunk's reading.
            int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(x));
            int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(z));
            SpiritVeinManager.VeinReading reading = readVein(
                    pulseCache,
                    chunkStore,
                    chunkDataStore,
                    chunkX,
                    chunkZ,
                    worldSeed,
                    now
            );

            // Density: the richer the chunk, the more of its motes appear.
            if (random.nextFloat() >= reading.ratio()) {
                // A ratio of 0.3 lets about 30% of attempts through; 0 or below never spawns and 1
                // or above always does. Skipped attempts still use up their slot of the budget.
                continue;
            }

            // nextDouble(origin, bound) includes the lower offset and excludes the upper one.
            double y = pos.y + random.nextDouble(MOTE_MIN_Y_OFFSET, MOTE_MAX_Y_OFFSET);
            String particleId = reading.alignment() == 1
                    ? MOTE_TURBID_PARTICLE_ID
                    : MOTE_PARTICLE_ID;
            // The spawn has zero rotation and a scale from the chunk tier; passing the audience
            // list limits who receives the effect.
            ParticleUtil.spawnParticleEffect(
                    particleId,
                    x,
                    y,
                    z,
                    0.0F,
                    0.0F,
                    0.0F,
                    moteScale(reading.tier()),
                    null,
                    null,
                    audience,
                    commandBuffer
            );
        }
    }

    /**
     * Raises a particle pillar over each chunk in range whose tier reaches the configured
     * minimum, at most {@link #MAX_BEACONS_PER_PULSE} per pulse.
     */
    private void spawnBeacons(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Map<Long, SpiritVeinManager.VeinReading> pulseCache,
            @Nonnull World world,
            @Nonnull ChunkStore chunkStore,
            @Nonnull Store<ChunkStore> chunkDataStore,
            long worldSeed,
            long now,
            @Nonnull SpiritVeinConfig config,
            int centerChunkX,
            int centerChunkZ,
            int radius,
            @Nonnull List<Ref<EntityStore>> audience
    ) {
        // Beacons pick only between a tier-2-and-above pillar and a lower one, so a configured
        // minimum above 2 switches beacons off.
        int minTier = config.getSpiritSenseBeaconMinTier();
        if (minTier > 2) {
            return;
        }

        int raised = 0;
        // The scan covers (2r + 1)² chunks, 49 at radius 3, column by column from the -X, -Z
        // corner. Once the cap is reached, chunks later in that order get no beacon this pulse.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // The cap is checked before reading the next chunk, so no further vein reads
                // happen once twelve beacons are up.
                if (raised >= MAX_BEACONS_PER_PULSE) {
                    return;
                }

                int chunkX = centerChunkX + dx;
                int chunkZ = centerChunkZ + dz;
                SpiritVeinManager.VeinReading reading = readVein(
                        pulseCache,
                        chunkStore,
                        chunkDataStore,
                        chunkX,
                        chunkZ,
                        worldSeed,
                        now
                );
                // Chunks below the minimum tier are skipped and do not count toward the cap.
                if (reading.tier() < minTier) {
                    continue;
                }

                // The beacon column sits 16 blocks in from the chunk's minimum corner on each
                // axis.
                int blockX = ChunkUtil.minBlock(chunkX) + 16;
                int blockZ = ChunkUtil.minBlock(chunkZ) + 16;
                // A chunk with no ground height is skipped and does not count toward the cap.
                Integer groundY = ChunkGeometry.groundHeightAt(world, blockX, blockZ);
                if (groundY == null) {
                    continue;
                }

                // With a minimum tier of 0, even tier-0 chunks qualify and get the rich pillar.
                String particleId = reading.tier() >= 2
                        ? BEACON_DRAGON_PARTICLE_ID
                        : BEACON_RICH_PARTICLE_ID;
                // The 0.5 offsets put the pillar in the middle of its block column.
                ParticleUtil.spawnParticleEffect(
                        particleId,
                        blockX + 0.5D,
                        groundY + BEACON_Y_OFFSET,
                        blockZ + 0.5D,
                        0.0F,
                        0.0F,
                        0.0F,
                        1.0F,
                        null,
                        null,
                        audience,
                        commandBuffer
                );
                raised++;
            }
        }
    }

    /**
     * Raises a beacon over the nearest unclaimed treasure cache found this pulse.
     */
    private void spawnTreasureBeacon(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull World world,
            int treasureChunkX,
            int treasureChunkZ,
            @Nonnull List<Ref<EntityStore>> audience
    ) {
        // Placement matches spawnBeacons: the same in-chunk offset, ground lookup and one-block
        // lift.
        int blockX = ChunkUtil.minBlock(treasureChunkX) + 16;
        int blockZ = ChunkUtil.minBlock(treasureChunkZ) + 16;
        Integer groundY = ChunkGeometry.groundHeightAt(world, blockX, blockZ);
        // With no ground height, no beacon is shown this pulse, although the snapshot and HUD
        // still report the cache.
        if (groundY == null) {
            return;
        }
        ParticleUtil.spawnParticleEffect(
                TREASURE_BEACON_PARTICLE_ID,
                blockX + 0.5D,
                groundY + BEACON_Y_OFFSET,
                blockZ + 0.5D,
                0.0F,
                0.0F,
                0.0F,
                1.0F,
                null,
                null,
                audience,
                commandBuffer
        );
    }

    /**
     * Returns the vein reading for a chunk. Memoized per pulse, so the motes and
     * beacons sharing a chunk read it only once per tick.
     */
    @Nonnull
    private static SpiritVeinManager.VeinReading readVein(
            @Nonnull Map<Long, SpiritVeinManager.VeinReading> pulseCache,
            @Nonnull ChunkStore chunkStore,
            @Nonnull Store<ChunkStore> chunkDataStore,
            int chunkX,
            int chunkZ,
            long worldSeed,
            long now
    ) {
        // The combined chunk index is both the cache key and the index passed to
        // SpiritVeinManager.
        long chunkIndex = ChunkUtil.indexChunk(chunkX, chunkZ);
        SpiritVeinManager.VeinReading cached = pulseCache.get(chunkIndex);
        if (cached != null) {
            return cached;
        }

        SpiritVeinManager.VeinReading fresh = SpiritVeinManager.read(
                chunkDataStore,
                chunkStore.getChunkReference(chunkIndex),
                chunkIndex,
                worldSeed,
                now
        );
        // Every result is stored as returned, so later lookups in the same pulse get the same
        // object back.
        pulseCache.put(chunkIndex, fresh);
        return fresh;
    }

    /**
     * Any tier other than 1 or 2, including negative values, falls back to the normal scale.
     */
    private static float moteScale(int tier) {
        return switch (tier) {
            case 2 -> MOTE_SCALE_DRAGON;
            case 1 -> MOTE_SCALE_RICH;
            default -> MOTE_SCALE_NORMAL;
        };
    }

    /**
     * Clears an active reading once: when Spirit Sense is disabled in config, switched
     * off by the player, or not unlocked.
     */
    private static void clearSense(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull CultivationComponent cultivation,
            @Nonnull CultivationStateComponent state
    ) {
        // Drop the published snapshot for this player (also when a command already cleared the reading).
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        // The snapshot is dropped on every gated pulse, even when the state below is already
        // inactive.
        if (playerRef != null && playerRef.getUuid() != null) {
            SpiritSenseSnapshot.forget(playerRef.getUuid());
        }
        // An inactive state returns here, so the clear and HUD refresh below run once on the
        // transition, not on every gated pulse.
        if (!state.isSenseActive()) {
            return;
        }

        // The field and treasure readings are both cleared before the HUD refresh, so the
        // refreshed HUD no longer shows either.
        state.clearSenseReading();
        state.clearSenseTreasureReading();
        CultivationManager.refreshHud(commandBuffer, ref, cultivation);
    }
}
