package plugin.siren.Utils.Dungeon;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/**
 * Carves the Sunken Foundry's boss room into a fresh instance world: a floor slab under the
 * entry point and the boss's spawn, ringed by walls, written block by block on the world's
 * thread. The returned future completes once every block is set.
 */
public final class DungeonGeometryBuilder {

    public static final String FLOOR_BLOCK = "Cultivation_Foundry_Floor";
    public static final String WALL_BLOCK = "Cultivation_Foundry_Wall";

    /** Room bounds in block coordinates (inclusive), floor level and wall height. */
    static final int MIN_X = -12;
    static final int MAX_X = 12;
    static final int MIN_Z = -6;
    static final int MAX_Z = 58;
    static final int FLOOR_Y = 63;
    static final int WALL_HEIGHT = 5;

    private DungeonGeometryBuilder() {}

    @Nonnull
    public static CompletableFuture<Void> carve(@Nonnull World world) {
        // This first stage runs on the world's thread and only requests chunks. Many columns share
        // one chunk index, so computeIfAbsent asks for each chunk just once.
        return CompletableFuture.supplyAsync(() -> {
            Map<Long, CompletableFuture<WorldChunk>> pending = new HashMap<>();
            for (int x = MIN_X; x <= MAX_X; x++) {
                for (int z = MIN_Z; z <= MAX_Z; z++) {
                    pending.computeIfAbsent(ChunkUtil.indexChunkFromBlock(x, z), world::getChunkAsync);
                }
            }
            return pending;
        }, world).thenCompose(pending -> CompletableFuture
                .allOf(pending.values().toArray(new CompletableFuture[0]))
                .thenApply(v -> pending)).thenAcceptAsync(pending -> {
            // Writing starts only after allOf has seen every chunk load. The join below therefore
            // returns at once. If any load fails, this stage never runs.
            for (int x = MIN_X; x <= MAX_X; x++) {
                for (int z = MIN_Z; z <= MAX_Z; z++) {
                    // get never misses, because the first stage indexed chunks over the same x and
                    // z range.
                    WorldChunk chunk = pending.get(ChunkUtil.indexChunkFromBlock(x, z)).join();
                    // The room spans 25 by 65 columns. Edge columns get walls from FLOOR_Y + 1 to
                    // FLOOR_Y + WALL_HEIGHT, which is 64 to 68. Inner columns are set to "Empty"
                    // over the same height.
                    boolean edge = x == MIN_X || x == MAX_X || z == MIN_Z || z == MAX_Z;
                    chunk.setBlock(x, FLOOR_Y, z, FLOOR_BLOCK, 0);
                    for (int y = FLOOR_Y + 1; y <= FLOOR_Y + WALL_HEIGHT; y++) {
                        chunk.setBlock(x, y, z, edge ? WALL_BLOCK : "Empty", 0);
                    }
                }
            }
        }, world);
    }
}
