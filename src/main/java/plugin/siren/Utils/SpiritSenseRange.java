package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.Config.SpiritVeinConfig;

/**
 * The cultivator-facing spirit-qi sense: which stage a cultivator senses at, how far
 * in chunks, and how a chunk's vein compares to a pending breakthrough or advancement.
 *
 * <p>Stages are gated by a flat rank ({@code realm * stageCount + stage}) compared
 * against the configured realm/stage gates:</p>
 * <ul>
 *   <li>{@link SpiritSenseStage#LOCKED LOCKED} — below the qualitative gate.</li>
 *   <li>{@link SpiritSenseStage#QUALITATIVE QUALITATIVE} — at or past the qualitative gate.</li>
 *   <li>{@link SpiritSenseStage#PRECISE PRECISE} — at or past the precise gate.</li>
 * </ul>
 */
public final class SpiritSenseRange {

    /** {@link #radiusChunks} result while the sense is locked. */
    public static final int LOCKED = -1;

    private SpiritSenseRange() {
    }

    /** The sense stage this cultivator currently reads at. */
    @Nonnull
    public static SpiritSenseStage stageOf(@Nonnull ComponentAccessor<EntityStore> accessor,
                                           @Nonnull Ref<EntityStore> playerRef,
                                           @Nonnull CultivationComponent cultivation,
                                           @Nonnull SpiritVeinConfig config) {
        int current = rankOf(accessor, playerRef, cultivation);
        if (current >= rankGate(config.getSpiritSensePreciseMinRealm(),
                config.getSpiritSensePreciseMinStage())) {
            return SpiritSenseStage.PRECISE;
        }
        if (current >= rankGate(config.getSpiritSenseQualitativeMinRealm(),
                config.getSpiritSenseQualitativeMinStage())) {
            return SpiritSenseStage.QUALITATIVE;
        }
        return SpiritSenseStage.LOCKED;
    }

    /**
     * Chunk radius of the sense right now: {@link #LOCKED} while locked, otherwise the
     * base radius plus a per-realm increment past the qualitative gate realm, clamped
     * between 0 and the configured maximum.
     */
    public static int radiusChunks(@Nonnull ComponentAccessor<EntityStore> accessor,
                                   @Nonnull Ref<EntityStore> playerRef,
                                   @Nonnull CultivationComponent cultivation,
                                   @Nonnull SpiritVeinConfig config) {
        if (!stageOf(accessor, playerRef, cultivation, config).isUnlocked()) {
            return LOCKED;
        }
        int realmsPastUnlock = Math.max(0,
                realmOrdinal(accessor, playerRef, cultivation) - config.getSpiritSenseQualitativeMinRealm());
        int radius = config.getSpiritSenseBaseRadiusChunks()
                + realmsPastUnlock * config.getSpiritSenseRadiusPerRealm();
        return Math.max(0, Math.min(config.getSpiritSenseMaxRadiusChunks(), radius));
    }

    /**
     * Minimum chunk qi the player's pending breakthrough or advancement needs, or 0
     * when neither is ready.
     */
    public static float ritualRequirement(@Nonnull ComponentAccessor<EntityStore> accessor,
                                          @Nonnull Ref<EntityStore> playerRef,
                                          @Nonnull CultivationComponent cultivation) {
        if (CultivationManager.isReadyForBreakthrough(accessor, playerRef, cultivation)) {
            return Cultivation.getBreakthroughConfig().get().getBreakthroughMinChunkQi();
        }
        if (CultivationManager.isReadyForAdvancement(accessor, playerRef, cultivation)) {
            return Cultivation.getBreakthroughConfig().get().getAdvancementMinChunkQi();
        }
        return 0.0f;
    }

    /**
     * Classify a vein reading against the ritual minimum: 0 when no requirement is
     * pending or the vein already holds enough qi, 1 when even a full vein falls short,
     * 2 when the vein could reach the requirement by regenerating.
     */
    public static int verdictFor(@Nonnull SpiritVeinManager.VeinReading reading, float required) {
        if (required <= 0.0f || reading.qi() >= required) return 0;
        if (reading.maxQi() < required) return 1;
        return 2;
    }

    /**
     * Read one chunk's vein without modifying it; unloaded or untouched chunks yield
     * their seed roll.
     */
    @Nonnull
    public static SpiritVeinManager.VeinReading read(@Nonnull World world, int chunkX, int chunkZ, long nowMillis) {
        long chunkIndex = ChunkUtil.indexChunk(chunkX, chunkZ);
        Ref<ChunkStore> ref = world.getChunkStore().getChunkReference(chunkIndex);
        return SpiritVeinManager.read(world.getChunkStore().getStore(), ref, chunkIndex,
                world.getWorldConfig().getSeed(), nowMillis);
    }

    /**
     * Flat rank for a (realm, stage) pair: {@code realm * stageCount + stage}. Inputs
     * are clamped into range.
     */
    public static int rankGate(int realmOrdinal, int stageOrdinal) {
        int stageCount = CultivationStage.values().length;
        int realmCount = CultivationRealm.values().length;
        int realm = Math.max(0, Math.min(realmCount - 1, realmOrdinal));
        int stage = Math.max(0, Math.min(stageCount - 1, stageOrdinal));
        return realm * stageCount + stage;
    }

    private static int rankOf(@Nonnull ComponentAccessor<EntityStore> accessor,
                              @Nonnull Ref<EntityStore> playerRef,
                              @Nonnull CultivationComponent cultivation) {
        return realmOrdinal(accessor, playerRef, cultivation) * CultivationStage.values().length
                + cultivation.getStage().ordinal();
    }

    private static int realmOrdinal(@Nonnull ComponentAccessor<EntityStore> accessor,
                                    @Nonnull Ref<EntityStore> playerRef,
                                    @Nonnull CultivationComponent cultivation) {
        CultivationRealm realm = CultivationManager.getEffectiveRealm(accessor, playerRef, cultivation);
        return realm == null ? 0 : realm.ordinal();
    }
}
