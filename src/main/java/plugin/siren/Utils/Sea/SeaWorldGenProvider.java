/*
 * Generates a flat sea world: a solid floor block from y 0 up to seaFloorY, then fluid from
 * seaFloorY up to seaLevelY, with one environment and tint on every column. Settings arrive
 * through CODEC or the full constructor. getGenerator checks the heights, resolves the
 * environment, block and fluid names to asset indices, and passes only those numbers to the nested
 * SeaWorldGen. SeaWorldGen's generate builds each chunk on the calling thread: solid blocks go
 * into the block chunk, and fluid goes into per-section fluid components. It returns an already
 * completed future.
 */
package plugin.siren.Utils.Sea;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.environment.config.Environment;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.asset.util.ColorParseUtil;
import com.hypixel.hytale.server.core.codec.ProtocolCodecs;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.worldgen.GeneratedBlockChunk;
import com.hypixel.hytale.server.core.universe.world.worldgen.GeneratedBlockStateChunk;
import com.hypixel.hytale.server.core.universe.world.worldgen.GeneratedChunk;
import com.hypixel.hytale.server.core.universe.world.worldgen.GeneratedEntityChunk;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenLoadException;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenTimingsCollector;
import com.hypixel.hytale.server.core.universe.world.worldgen.provider.IWorldGenProvider;

import java.util.concurrent.CompletableFuture;
import java.util.function.LongPredicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The Sea world's generator. Fills a chunk with a solid {@link #floorBlockType sea floor} up to
 * {@code seaFloorY} and then with a Fluid body up to {@code seaLevelY}, which is live fluid rather than
 * a faked surface (see {@link #getGenerator()}).
 */
public class SeaWorldGenProvider implements IWorldGenProvider {
    public static final String ID = "CultivationSea";
    public static final Color DEFAULT_TINT = new Color((byte) 0x14, (byte) 0x46, (byte) 0x41);
    public static final String DEFAULT_ENVIRONMENT = "Default";
    public static final String DEFAULT_FLOOR_BLOCK_TYPE = "Soil_Sand";
    public static final String DEFAULT_FLUID_ID = "Water_Source";
    public static final int DEFAULT_SEA_FLOOR_Y = 64;
    public static final int DEFAULT_SEA_LEVEL_Y = 96;
    /**
     * Each keyed entry maps one config key to one field. A key missing from the config leaves its
     * field at the initializer, so environment, floorBlockType and fluidId stay null and only fall
     * back to their defaults inside getGenerator. The validators check the environment, block type
     * and fluid names against their asset caches.
     */
    public static final BuilderCodec<SeaWorldGenProvider> CODEC = BuilderCodec.builder(SeaWorldGenProvider.class,
                    SeaWorldGenProvider::new)
            .documentation(
                    "World generation provider for the permanent Sea of Consciousness world: a solid sea floor plus a"
                            + " real, ticking body of fluid above it."
            )
            .append(new KeyedCodec<>("Tint", ProtocolCodecs.COLOR), (c, v) -> c.tint = v, c -> c.tint)
            .documentation("The tint to set for all chunks that are generated.")
            .add()
            .append(
                    new KeyedCodec<>("Environment", Codec.STRING), (c, v) -> c.environment = v, c -> c.environment
            )
            .documentation("The environment to set for every column in generated chunks.")
            .addValidator(Environment.VALIDATOR_CACHE.getValidator())
            .add()
            .append(new KeyedCodec<>("SeaFloorY", Codec.INTEGER), (c, v) -> c.seaFloorY = v, c -> c.seaFloorY)
            .documentation("The Y coordinate (exclusive) the solid sea floor stops at and the fluid body begins.")
            .add()
            .append(new KeyedCodec<>("SeaLevelY", Codec.INTEGER), (c, v) -> c.seaLevelY = v, c -> c.seaLevelY)
            .documentation("The Y coordinate (exclusive) the fluid body stops at, i.e. the water's surface.")
            .add()
            .append(
                    new KeyedCodec<>("FloorBlockType", Codec.STRING), (c, v) -> c.floorBlockType = v, c -> c.floorBlockType
            )
            .documentation("The BlockType used to fill the solid sea floor.")
            .addValidator(BlockType.VALIDATOR_CACHE.getValidator())
            .add()
            .append(new KeyedCodec<>("FluidId", Codec.STRING), (c, v) -> c.fluidId = v, c -> c.fluidId)
            .documentation("The Fluid used to fill the sea body.")
            .addValidator(Fluid.VALIDATOR_CACHE.getValidator())
            .add()
            .build();
    /**
     * Starts at DEFAULT_TINT. getGenerator still maps a null tint to colour id 0.
     */
    private Color tint = DEFAULT_TINT;
    /**
     * Null unless configured, so toString can print null even though getGenerator resolves it to
     * DEFAULT_ENVIRONMENT.
     */
    private String environment;
    private int seaFloorY = DEFAULT_SEA_FLOOR_Y;
    private int seaLevelY = DEFAULT_SEA_LEVEL_Y;
    private String floorBlockType;
    private String fluidId;

    /**
     * Used by CODEC as the instance factory before the configured keys are applied.
     */
    public SeaWorldGenProvider() {
    }

    /**
     * Null references are replaced with the defaults here. The two heights are stored as given and
     * are only checked when getGenerator runs.
     */
    public SeaWorldGenProvider(
            @Nullable Color tint,
            @Nullable String environment,
            int seaFloorY,
            int seaLevelY,
            @Nullable String floorBlockType,
            @Nullable String fluidId
    ) {
        this.tint = tint != null ? tint : DEFAULT_TINT;
        this.environment = environment != null ? environment : DEFAULT_ENVIRONMENT;
        this.seaFloorY = seaFloorY;
        this.seaLevelY = seaLevelY;
        this.floorBlockType = floorBlockType != null ? floorBlockType : DEFAULT_FLOOR_BLOCK_TYPE;
        this.fluidId = fluidId != null ? fluidId : DEFAULT_FLUID_ID;
    }

    @Nonnull
    @Override
    public IWorldGen getGenerator() throws WorldGenLoadException {
        // Each height must lie in [0, 319]. For example, the defaults 64 and 96 pass, while a
        // SeaLevelY of 320 fails.
        if (seaFloorY < 0 || seaFloorY > 319) {
            throw new WorldGenLoadException("SeaFloorY is out of world bounds [0, 319]: " + seaFloorY);
        }

        if (seaLevelY < 0 || seaLevelY > 319) {
            throw new WorldGenLoadException("SeaLevelY is out of world bounds [0, 319]: " + seaLevelY);
        }

        // Equal heights would leave an empty fluid range. For example, 96 and 96 is rejected here,
        // while 64 and 96 gives 32 layers of fluid.
        if (seaFloorY >= seaLevelY) {
            throw new WorldGenLoadException("SeaFloorY must be less than SeaLevelY: " + seaFloorY + " >= " + seaLevelY);
        }

        // The tint is packed into one ARGB int so every column can store the same value cheaply.
        int tintId = tint == null ? 0 : ColorParseUtil.colorToARGBInt(tint);
        String environmentKey = (environment != null) ? environment : DEFAULT_ENVIRONMENT;
        int environmentId = Environment.getAssetMap().getIndex(environmentKey);
        // getIndex signals an unknown key with Integer.MIN_VALUE, and an unknown key stops world
        // loading here instead of failing later during chunk generation.
        if (environmentId == Integer.MIN_VALUE) {
            throw new WorldGenLoadException("Unknown key! " + environmentKey);
        }

        String floorBlockTypeKey = floorBlockType != null ? floorBlockType : DEFAULT_FLOOR_BLOCK_TYPE;
        int floorBlockId = BlockType.getAssetMap().getIndex(floorBlockTypeKey);
        if (floorBlockId == Integer.MIN_VALUE) {
            throw new WorldGenLoadException("Unknown key! " + floorBlockTypeKey);
        }

        String fluidIdKey = fluidId != null ? fluidId : DEFAULT_FLUID_ID;
        int fluidIndex = Fluid.getAssetMap().getIndex(fluidIdKey);
        if (fluidIndex == Integer.MIN_VALUE) {
            throw new WorldGenLoadException("Unknown key! " + fluidIdKey);
        }

        Fluid fluid = Fluid.getAssetMap().getAsset(fluidIndex);
        // Every fluid cell is given the fluid's maximum level. The cast to byte keeps only the low
        // eight bits of that value.
        byte fluidLevel = (byte) fluid.getMaxFluidLevel();

        // Only resolved indices and checked heights reach the generator, so generate does no asset
        // lookups or validation of its own.
        return new SeaWorldGen(tintId, environmentId, seaFloorY, seaLevelY, floorBlockId, fluidIndex, fluidLevel);
    }

    @Nonnull
    @Override
    public String toString() {
        // Shows the raw configured fields, not the resolved defaults, and leaves out the tint.
        return "SeaWorldGenProvider{environment='" + environment + "', seaFloorY=" + seaFloorY + ", seaLevelY="
                + seaLevelY + ", floorBlockType='" + floorBlockType + "', fluidId='" + fluidId + "'}";
    }

    /**
     * All fields are final and generate builds each chunk from fresh objects, so one instance
     * keeps no mutable state between chunks.
     */
    private static class SeaWorldGen implements IWorldGen {
        private final int tintId;
        private final int environmentId;
        private final int seaFloorY;
        private final int seaLevelY;
        private final int floorBlockId;
        private final int fluidId;
        private final byte fluidLevel;

        SeaWorldGen(
                int tintId,
                int environmentId,
                int seaFloorY,
                int seaLevelY,
                int floorBlockId,
                int fluidId,
                byte fluidLevel
        ) {
            this.tintId = tintId;
            this.environmentId = environmentId;
            this.seaFloorY = seaFloorY;
            this.seaLevelY = seaLevelY;
            this.floorBlockId = floorBlockId;
            this.fluidId = fluidId;
            this.fluidLevel = fluidLevel;
        }

        @Nullable
        @Override
        public WorldGenTimingsCollector getTimings() {
            // Returns null, so no timing data is collected for this generator.
            return null;
        }

        @Nonnull
        @Override
        public Transform[] getSpawnPoints(int seed) {
            // Returns one spawn point, whatever the seed. With the default seaLevelY of 96, the
            // fluid's top layer is y 95 and the spawn point is y 98, above the surface at x and z
            // 16.
            return new Transform[]{ new Transform(16.0, seaLevelY + 2, 16.0) };
        }

        @Nonnull
        @Override
        public CompletableFuture<GeneratedChunk> generate(
                int seed,
                long index,
                int cx,
                int cz,
                LongPredicate stillNeeded
        ) {
            // Holds the solid blocks and the per-column environment and tint for the chunk at cx,
            // cz.
            GeneratedBlockChunk blockChunk = new GeneratedBlockChunk(index, cx, cz);

            // Visits every local column in the chunk once, from 0 to ChunkUtil.SIZE - 1 along x
            // and z.
            for (int x = 0; x < ChunkUtil.SIZE; x++) {
                for (int z = 0; z < ChunkUtil.SIZE; z++) {
                    blockChunk.setEnvironmentColumn(x, z, this.environmentId);
                    blockChunk.setTint(x, z, this.tintId);

                    // Fills the half-open range [0, seaFloorY). With the default of 64, layers 0
                    // to 63 are solid and y 64 is the first fluid layer.
                    for (int y = 0; y < seaFloorY; y++) {
                        blockChunk.setBlock(x, y, z, this.floorBlockId, 0, (byte) 0);
                    }
                }
            }

            // A fluid component is ensured on every section before any writes, because the fluid
            // loop below can reach any section between seaFloorY and seaLevelY.
            Holder<ChunkStore>[] sections = GeneratedChunk.makeSections();
            FluidSection[] fluidSections = new FluidSection[sections.length];

            for (int i = 0; i < sections.length; i++) {
                fluidSections[i] = sections[i].ensureAndGetComponent(FluidSection.getComponentType());
            }

            for (int x = 0; x < ChunkUtil.SIZE; x++) {
                for (int z = 0; z < ChunkUtil.SIZE; z++) {
                    // Converts each world y into a section index and a local y. Using the 32-block
                    // section height from the comment below, y 70 gives sectionIndex 2 and
                    // sectionY 70 - 64 = 6.
                    for (int y = seaFloorY; y < seaLevelY; y++) {
                        int sectionIndex = ChunkUtil.indexSection(y);
                        // Y local to the 32-block-tall section
                        int sectionY = y - sectionIndex * ChunkUtil.SIZE;
                        fluidSections[sectionIndex].setFluid(x, sectionY, z, this.fluidId, this.fluidLevel);
                    }
                }
            }

            // The same sections array that received the fluid writes is passed in, so the fluid
            // travels with the chunk. The block state and entity chunks are left empty.
            GeneratedChunk generatedChunk = new GeneratedChunk(
                    blockChunk, new GeneratedBlockStateChunk(), new GeneratedEntityChunk(), sections
            );
            // The chunk is already fully built at this point, so the future is returned in its
            // completed state.
            return CompletableFuture.completedFuture(generatedChunk);
        }
    }
}
