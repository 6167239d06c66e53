/*
 * Plans and writes a floating plaza structure: a stepped marble deck, a tapering underside with
 * stalactites, a ring of gold pillars, up to six satellite islands with groves or crystal gardens,
 * and an arched bridge to the first island. carve runs the builders in a fixed order, and each
 * builder adds placements to one insertion-ordered map keyed by chunk. Every placement goes
 * through addBlock, which draws on a single shared Budget of 120,000 and silently drops everything
 * after it runs out. Nothing touches the world until planning finishes; then chunks are written
 * eight at a time, each batch waiting for the previous one.
 */
package plugin.siren.Utils.Heaven;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

public final class HeavenlyRealmGeometry {

    public static final int VERSION = 1;

    /**
     * Passed unchanged as the settings argument to every setBlock call in writeBatch.
     */
    private static final int WRITE_SETTINGS = 6;
    /**
     * Caps the placements planned by one carve call; when it reaches zero, addBlock ignores
     * further calls and the builder loops stop early.
     */
    private static final int WRITE_BUDGET = 120_000;
    /**
     * Chunk futures in one batch are requested together, and the next batch starts only after all
     * of them complete.
     */
    private static final int CHUNKS_PER_BATCH = 8;

    /**
     * Every shape is placed relative to this center and PLAZA_Y, so moving the structure only
     * needs these three values.
     */
    private static final int PLAZA_CENTER_X = 0;
    private static final int PLAZA_CENTER_Z = 0;
    private static final int PLAZA_Y = 128;

    private HeavenlyRealmGeometry() {}

    /**
     * One planned placement in block coordinates, kept until the batched write.
     */
    private record Block(int x, int y, int z, String type) {}
    /**
     * Records where an island was placed so buildBridge can aim at the first one.
     */
    private record Satellite(int centerX, int centerZ, int y, double radius) {}

    /**
     * Mutable counter shared by all builders within one carve call; a new one is made per call, so
     * separate carves never share a count.
     */
    private static final class Budget {
        private int remaining;
        Budget(int total) { this.remaining = total; }
        boolean has() { return remaining > 0; }
        void consume() { remaining--; }
    }

    /**
     * Planning runs synchronously on the caller; the returned future completes when the last batch
     * finishes, or completes exceptionally if a chunk load fails, in which case no later batch is
     * started.
     */
    @Nonnull
    public static CompletableFuture<Void> carve(@Nonnull World world) {
        // LinkedHashMap keeps chunks in first-touch order, so plaza chunks are written first and
        // placements within a chunk keep build order; a later shape's block in the same cell is
        // written after an earlier one.
        Map<Long, List<Block>> blocksByChunk = new LinkedHashMap<>();
        Budget budget = new Budget(WRITE_BUDGET);

        // Plaza deck, raised rings and gold center.
        buildPlaza(blocksByChunk, budget);

        // Floating-land effect: a stacked flat band carved below the deck in shrinking rings.
        buildUnderside(blocksByChunk, budget);

        // Ring of ornate columns around the plaza rim.
        buildPillars(blocksByChunk, budget);

        // Floating islands on a big ring, each with its own little garden.
        List<Satellite> satellites = buildSatellites(blocksByChunk, budget);

        // Arched stone bridge to the first satellite.
        buildBridge(blocksByChunk, budget, satellites);

        return writeBatched(world, blocksByChunk);
    }

    /**
     * Layers step up toward the center: deck cells with distance above 30 up to 44 at Y 128,
     * quartzite above 16 up to 30 at Y 129, gold above 3 up to 16 plus the core disk at Y 130, so
     * nothing from this method fills beneath the inner rings at Y 128.
     */
    private static void buildPlaza(@Nonnull Map<Long, List<Block>> blocksByChunk,
                                   @Nonnull Budget budget) {
        // Wide marble deck.
        fillAnnulus(blocksByChunk, budget, PLAZA_CENTER_X, PLAZA_CENTER_Z, PLAZA_Y, 30, 44, "Rock_Marble_Brick_Smooth");
        // Ornate trim ring at the deck's rim, two blocks tall starting one block up.
        for (int h = 0; h < 2; h++) {
            // Adds trim at Y 129 and 130 only for distances above 43 up to 44, the outermost cells
            // of the deck.
            fillAnnulus(blocksByChunk, budget, PLAZA_CENTER_X, PLAZA_CENTER_Z, PLAZA_Y + 1 + h,
                    43, 44, "Rock_Marble_Brick_Ornate");
        }
        // Raised quartzite ring.
        fillAnnulus(blocksByChunk, budget, PLAZA_CENTER_X, PLAZA_CENTER_Z, PLAZA_Y + 1, 16, 30, "Rock_Quartzite_Brick_Smooth");
        // Gold ring around the center, with an ornate gold core.
        fillAnnulus(blocksByChunk, budget, PLAZA_CENTER_X, PLAZA_CENTER_Z, PLAZA_Y + 2, 3, 16, "Rock_Gold_Brick_Smooth");
        // fillDisk includes distance 3 while the gold annulus above excludes it, so core and ring
        // meet without a gap.
        fillDisk(blocksByChunk, budget, PLAZA_CENTER_X, PLAZA_CENTER_Z, PLAZA_Y + 2, 3, "Rock_Gold_Brick_Ornate");
    }

    private static void buildUnderside(@Nonnull Map<Long, List<Block>> blocksByChunk,
                                       @Nonnull Budget budget) {
        int layers = 22;
        double startRadius = 44.0;
        double shrinkPerLayer = 1.5;
        double bandWidth = 2.5;

        // Example: ring 1 sits at Y 127 with outer 42.5 and inner 40.0; ring 22 sits at Y 106 with
        // outer 11.0 and inner 8.5, so the 1.0 floor is never reached with these constants.
        for (int i = 1; i <= layers && budget.has(); i++) {
            int y = PLAZA_Y - i;
            double outerRadius = Math.max(1.0, startRadius - shrinkPerLayer * i);
            double innerRadius = Math.max(0.0, outerRadius - bandWidth);
            // layers / 2 is integer 11, so rings 1 to 11 are chalk and rings 12 to 22 calcite.
            String material = i <= layers / 2 ? "Rock_Chalk" : "Rock_Calcite";
            fillAnnulus(blocksByChunk, budget, PLAZA_CENTER_X, PLAZA_CENTER_Z, y, innerRadius, outerRadius, material);

            // Hanging stalactites on every 4th ring, along the outer edge.
            if (i % 4 == 0) {
                // Fires on rings 4, 8, 12, 16 and 20, whose outer radii are 38, 32, 26, 20 and 14.
                addStalactiteRing(blocksByChunk, budget, PLAZA_CENTER_X, PLAZA_CENTER_Z, y, outerRadius);
            }
        }

        // Close the underside into a soft point near the very bottom.
        if (budget.has()) {
            // Y 105 is one block below the last ring at Y 106.
            fillDisk(blocksByChunk, budget, PLAZA_CENTER_X, PLAZA_CENTER_Z, PLAZA_Y - layers - 1, 3, "Rock_Calcite");
        }
    }

    /**
     * Places eight blocks at 45-degree steps one block below the ring, alternating large and small
     * starting with large at angle zero.
     */
    private static void addStalactiteRing(@Nonnull Map<Long, List<Block>> blocksByChunk,
                                          @Nonnull Budget budget,
                                          int cx, int cz, int y, double radius) {
        int count = 8;
        for (int i = 0; i < count && budget.has(); i++) {
            double angle = (2.0 * Math.PI * i) / count;
            // Rounding snaps each point to the nearest block; for radius 38, i = 1 gives 26.87 on
            // both axes, so (27, 27).
            int x = cx + (int) Math.round(Math.cos(angle) * radius);
            int z = cz + (int) Math.round(Math.sin(angle) * radius);
            String type = (i % 2 == 0) ? "Rock_Marble_Stalactite_Large" : "Rock_Marble_Stalactite_Small";
            addBlock(blocksByChunk, budget, x, y - 1, z, type);
        }
    }

    /**
     * Twelve columns at 30-degree steps on radius 38, inside the deck band, each taking 17
     * placements: base at Y 128, middles at 129 to 142, capital at 143, light at 144.
     */
    private static void buildPillars(@Nonnull Map<Long, List<Block>> blocksByChunk,
                                     @Nonnull Budget budget) {
        int count = 12;
        double radius = 38.0;
        int middleSegments = 14;

        for (int i = 0; i < count && budget.has(); i++) {
            double angle = (2.0 * Math.PI * i) / count;
            int x = PLAZA_CENTER_X + (int) Math.round(Math.cos(angle) * radius);
            int z = PLAZA_CENTER_Z + (int) Math.round(Math.sin(angle) * radius);

            int y = PLAZA_Y;
            // The base shares its cell with a deck block added earlier to the same chunk list, so
            // it is written after that deck block.
            addBlock(blocksByChunk, budget, x, y, z, "Rock_Gold_Brick_Pillar_Base");
            for (int m = 0; m < middleSegments; m++) {
                y++;
                addBlock(blocksByChunk, budget, x, y, z, "Rock_Gold_Brick_Pillar_Middle");
            }
            // Capital block topped by a light.
            y++;
            addBlock(blocksByChunk, budget, x, y, z, "Rock_Crystal_Yellow_Block");
            y++;
            addBlock(blocksByChunk, budget, x, y, z, "Build_Lightsource_White");
        }
    }

    /**
     * Only islands started before the budget ran out are returned, and the last one may be only
     * partly built.
     */
    private static List<Satellite> buildSatellites(@Nonnull Map<Long, List<Block>> blocksByChunk,
                                                   @Nonnull Budget budget) {
        List<Satellite> satellites = new ArrayList<>();
        int count = 6;
        double ringRadius = 85.0;
        double islandRadius = 11.0;

        for (int i = 0; i < count && budget.has(); i++) {
            double angle = (2.0 * Math.PI * i) / count;
            // Six points 60 degrees apart on radius 85: i = 0 gives (85, 0), and i = 1 gives (43,
            // 74) after rounding.
            int cx = PLAZA_CENTER_X + (int) Math.round(Math.cos(angle) * ringRadius);
            int cz = PLAZA_CENTER_Z + (int) Math.round(Math.sin(angle) * ringRadius);
            // Alternate island heights.
            int y = PLAZA_Y + (i % 2 == 0 ? 6 : -8);

            // Even islands sit at Y 134 with goldenwood groves; odd islands sit at Y 120 with
            // crystal gardens.
            boolean goldenwood = i % 2 == 0;
            buildSatelliteIsland(blocksByChunk, budget, cx, cz, y, islandRadius, goldenwood);
            satellites.add(new Satellite(cx, cz, y, islandRadius));
        }
        return satellites;
    }

    private static void buildSatelliteIsland(@Nonnull Map<Long, List<Block>> blocksByChunk,
                                             @Nonnull Budget budget,
                                             int cx, int cz, int y, double radius,
                                             boolean goldenwood) {
        String floorType = goldenwood ? "Wood_Goldenwood_Planks" : "Rock_Crystal_White_Block";
        // The floor is a full disk of radius 11; the rings below are hollow bands, not solid fill.
        fillDisk(blocksByChunk, budget, cx, cz, y, radius, floorType);

        // Shrinking rings below the floor so the island hangs in the air.
        for (int i = 1; i <= 6 && budget.has(); i++) {
            // Outer radii step down 9.8, 8.6, 7.4, 6.2, 5.0, 3.8, each band two blocks wide, for
            // layers one to six blocks under the floor.
            double outer = Math.max(1.0, radius - i * 1.2);
            double inner = Math.max(0.0, outer - 2.0);
            String material = goldenwood ? "Rock_Chalk" : "Rock_Crystal_White_Medium";
            fillAnnulus(blocksByChunk, budget, cx, cz, y - i, inner, outer, material);
        }

        if (goldenwood) {
            addGoldenwoodGrove(blocksByChunk, budget, cx, cz, y);
        } else {
            addCrystalGarden(blocksByChunk, budget, cx, cz, y);
        }
    }

    // Feature positions relative to an island's center, shared by groves and crystal gardens.
    private static final int[][] CLUSTER_OFFSETS = {
            {-5, -3}, {4, 4}, {-2, 6}, {6, -4}
    };

    /**
     * Four trees of 14 placements each; the budget is checked only between trees, so a tree may be
     * cut off partway when addBlock starts refusing.
     */
    private static void addGoldenwoodGrove(@Nonnull Map<Long, List<Block>> blocksByChunk,
                                           @Nonnull Budget budget,
                                           int cx, int cz, int y) {
        int trunkHeight = 4;
        for (int[] offset : CLUSTER_OFFSETS) {
            if (!budget.has()) { return; }
            int tx = cx + offset[0];
            int tz = cz + offset[1];
            // Trunk.
            for (int h = 1; h <= trunkHeight; h++) {
                addBlock(blocksByChunk, budget, tx, y + h, tz, "Wood_Goldenwood_Planks");
            }
            // Crown: a 3x3 leaf layer topped by a single leaf block.
            int canopyY = y + trunkHeight + 1;
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    addBlock(blocksByChunk, budget, tx + dx, canopyY, tz + dz, "Plant_Leaves_Goldentree");
                }
            }
            addBlock(blocksByChunk, budget, tx, canopyY + 1, tz, "Plant_Leaves_Goldentree");
        }
    }

    /**
     * Indexed by cluster number modulo three, so the four clusters get large, medium, small, then
     * large again.
     */
    private static final String[] CRYSTAL_SIZES = {
            "Rock_Crystal_White_Large",
            "Rock_Crystal_White_Medium",
            "Rock_Crystal_White_Small"
    };

    /**
     * Each cluster adds a trunk one block above the floor, a crystal on top of it, and a bush one
     * block toward positive z.
     */
    private static void addCrystalGarden(@Nonnull Map<Long, List<Block>> blocksByChunk,
                                         @Nonnull Budget budget,
                                         int cx, int cz, int y) {
        for (int i = 0; i < CLUSTER_OFFSETS.length; i++) {
            if (!budget.has()) { return; }
            int tx = cx + CLUSTER_OFFSETS[i][0];
            int tz = cz + CLUSTER_OFFSETS[i][1];
            addBlock(blocksByChunk, budget, tx, y + 1, tz, "Wood_Crystal_Trunk");
            addBlock(blocksByChunk, budget, tx, y + 2, tz, CRYSTAL_SIZES[i % CRYSTAL_SIZES.length]);
            // A crystal bush beside the trunk.
            addBlock(blocksByChunk, budget, tx, y + 1, tz + 1, "Plant_Bush_Crystal");
        }
    }

    private static void buildBridge(@Nonnull Map<Long, List<Block>> blocksByChunk,
                                    @Nonnull Budget budget,
                                    @Nonnull List<Satellite> satellites) {
        // Returns without a bridge when the budget ran out before any island was recorded, or is
        // already spent.
        if (satellites.isEmpty() || !budget.has()) { return; }
        // Example: island 0 is at (85, 0, 134), so rawDx is 41 and rawLength 41, and the end
        // becomes x 78.4, 6.6 blocks short of the center, at Y 135.
        Satellite target = satellites.get(0);

        // Start at the deck's edge and land between the satellite's center and its rim,
        // on the side facing the plaza.
        double startX = PLAZA_CENTER_X + 44;
        double startZ = PLAZA_CENTER_Z;
        double startY = PLAZA_Y + 1.0;

        double rawDx = target.centerX() - startX;
        double rawDz = target.centerZ() - startZ;
        double rawLength = Math.hypot(rawDx, rawDz);
        // Guards the division below when the island center coincides with the start point.
        if (rawLength < 1.0) { return; }
        double endX = target.centerX() - (rawDx / rawLength) * target.radius() * 0.6;
        double endZ = target.centerZ() - (rawDz / rawLength) * target.radius() * 0.6;
        double endY = target.y() + 1.0;

        double dx = endX - startX;
        double dz = endZ - startZ;
        double length = Math.hypot(dx, dz);
        // Guards the unit-vector division when the pulled-back end lands on the start.
        if (length < 1.0) { return; }

        // Unit vectors: along the bridge and perpendicular to it (for rails/width).
        double dirX = dx / length;
        double dirZ = dz / length;
        double perpX = -dirZ;
        double perpZ = dirX;

        // About one step per block of horizontal length, and i runs through steps inclusive so
        // both ends are placed; the example above has length 34.4, so 34 steps and 35 slices.
        int steps = Math.max(1, (int) Math.round(length));
        double archHeight = 6.0;

        for (int i = 0; i <= steps && budget.has(); i++) {
            double t = (double) i / steps;
            double x = startX + dx * t;
            double z = startZ + dz * t;
            double baseY = startY + (endY - startY) * t;
            // Arch: a half-sine bulge, tallest mid-span.
            double arch = Math.sin(Math.PI * t) * archHeight;
            // Midway, t = 0.5 gives base 132 plus an arch of 6, so deckY 138, while both ends have
            // an arch of zero.
            int deckY = (int) Math.round(baseY + arch);

            // 3-wide walkway.
            for (int w = -1; w <= 1; w++) {
                // Offsets along the perpendicular give the three walkway cells; in the example
                // perp is (0, 1), so z runs -1 to 1.
                int px = (int) Math.round(x + perpX * w);
                int pz = (int) Math.round(z + perpZ * w);
                addBlock(blocksByChunk, budget, px, deckY, pz, "Rock_Quartzite_Brick_Smooth");
            }

            // Gold rails on both sides, one block above the deck.
            int railLeftX = (int) Math.round(x + perpX * 2);
            int railLeftZ = (int) Math.round(z + perpZ * 2);
            int railRightX = (int) Math.round(x - perpX * 2);
            int railRightZ = (int) Math.round(z - perpZ * 2);
            addBlock(blocksByChunk, budget, railLeftX, deckY + 1, railLeftZ, "Rock_Gold_Brick");
            addBlock(blocksByChunk, budget, railRightX, deckY + 1, railRightZ, "Rock_Gold_Brick");
        }
    }

    // ---- Shape helpers ----

    private static void fillDisk(@Nonnull Map<Long, List<Block>> blocksByChunk,
                                 @Nonnull Budget budget,
                                 int cx, int cz, int y, double radius,
                                 @Nonnull String type) {
        // Scans the square of side 2 * ceil(radius) + 1 and keeps cells with squared distance at
        // most radius squared, so the edge is included; radius 3 gives 29 cells.
        double r2 = radius * radius;
        int r = (int) Math.ceil(radius);
        // Each loop also checks the budget so that a large shape stops scanning as soon as
        // placements run out.
        for (int dx = -r; dx <= r && budget.has(); dx++) {
            for (int dz = -r; dz <= r && budget.has(); dz++) {
                if (dx * dx + dz * dz <= r2) {
                    addBlock(blocksByChunk, budget, cx + dx, y, cz + dz, type);
                }
            }
        }
    }

    private static void fillAnnulus(@Nonnull Map<Long, List<Block>> blocksByChunk,
                                    @Nonnull Budget budget,
                                    int cx, int cz, int y,
                                    double innerRadius, double outerRadius,
                                    @Nonnull String type) {
        // The inner edge is exclusive and the outer edge inclusive, so with innerRadius 0 the
        // center cell is still left out.
        double innerR2 = innerRadius * innerRadius;
        double outerR2 = outerRadius * outerRadius;
        int r = (int) Math.ceil(outerRadius);
        for (int dx = -r; dx <= r && budget.has(); dx++) {
            for (int dz = -r; dz <= r && budget.has(); dz++) {
                // Squared distances are compared directly, so no square root is taken for each
                // cell.
                double d2 = (double) dx * dx + (double) dz * dz;
                if (d2 <= outerR2 && d2 > innerR2) {
                    addBlock(blocksByChunk, budget, cx + dx, y, cz + dz, type);
                }
            }
        }
    }

    private static void addBlock(@Nonnull Map<Long, List<Block>> blocksByChunk,
                                 @Nonnull Budget budget,
                                 int x, int y, int z,
                                 @Nonnull String type) {
        // Once the budget is spent, placements are dropped without any signal to the caller.
        if (!budget.has()) { return; }
        budget.consume();
        // The chunk key comes from x and z alone, so placements at any height in that column share
        // one list.
        long chunkIndex = ChunkUtil.indexChunkFromBlock(x, z);
        blocksByChunk.computeIfAbsent(chunkIndex, ignored -> new ArrayList<>())
                .add(new Block(x, y, z, type));
    }

    // ---- Batched write ----

    @Nonnull
    private static CompletableFuture<Void> writeBatched(@Nonnull World world,
                                                        @Nonnull Map<Long, List<Block>> blocksByChunk) {
        // Copied into a list so it can be sliced by index; the subList views are read later by the
        // lambdas, and the list is not changed after this point.
        List<Map.Entry<Long, List<Block>>> entries = new ArrayList<>(blocksByChunk.entrySet());
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        // Example: 20 chunks give batches covering indices 0 to 7, 8 to 15 and 16 to 19.
        for (int i = 0; i < entries.size(); i += CHUNKS_PER_BATCH) {
            List<Map.Entry<Long, List<Block>>> batch =
                    entries.subList(i, Math.min(i + CHUNKS_PER_BATCH, entries.size()));
            // thenCompose delays each batch's chunk requests until the previous batch's future
            // completes; after a failure the later functions are skipped and the exception reaches
            // the returned future.
            chain = chain.thenCompose(ignored -> writeBatch(world, batch));
        }
        // An empty map yields the already-completed starting future.
        return chain;
    }

    /**
     * Requests all chunks of the batch at once; allOf completes when every chunk future has
     * finished, exceptionally if any of them failed.
     */
    @Nonnull
    private static CompletableFuture<Void> writeBatch(@Nonnull World world,
                                                      @Nonnull List<Map.Entry<Long, List<Block>>> batch) {
        List<CompletableFuture<Void>> perChunkFutures = new ArrayList<>(batch.size());
        for (Map.Entry<Long, List<Block>> entry : batch) {
            long chunkIndex = entry.getKey();
            List<Block> blocks = entry.getValue();

            CompletableFuture<Void> chunkFuture = world.getChunkAsync(chunkIndex).thenAccept(chunk -> {
                // A null chunk skips its blocks silently rather than failing the batch.
                if (chunk == null) { return; }
                for (Block block : blocks) {
                    // Writes in planned order, so within a chunk a later shape's block is set
                    // after an earlier one at the same position.
                    chunk.setBlock(block.x(), block.y(), block.z(), block.type(), WRITE_SETTINGS);
                }
            });

            perChunkFutures.add(chunkFuture);
        }

        return CompletableFuture.allOf(perChunkFutures.toArray(new CompletableFuture[0]));
    }
}
