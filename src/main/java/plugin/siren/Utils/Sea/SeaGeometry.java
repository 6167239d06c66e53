package plugin.siren.Utils.Sea;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Realms.CultivationRealm;

/**
 * Builds the fixed landmark geometry of the sea, one landmark per cultivation realm.
 *
 * <p>Each landmark is laid out from simple primitives (disks, rings, columns, boxes)
 * around a centre offset east of ({@link #ORIGIN_X}, {@link #ORIGIN_Z}). Blocks are
 * grouped by chunk and written through each chunk's {@link WorldChunk#setBlock} in
 * batches of {@link #CHUNKS_PER_BATCH} chunks.
 */
public final class SeaGeometry {

    /** Geometry schema version. */
    public static final int VERSION = 1;

    /** Settings flags passed to each chunk block write. */
    private static final int WRITE_SETTINGS = 6;
    /**
     * Most blocks one landmark may queue, counted across all of its primitives.
     */
    private static final int STAGE_WRITE_BUDGET = 15_000;
    private static final int CHUNKS_PER_BATCH = 8;

    private static final int SEA_FLOOR_Y = 64;
    private static final int SEA_LEVEL_Y = 96;
    private static final int SPAWN_SURFACE_Y = SEA_LEVEL_Y + 1; // first block above sea level
    private static final int ORIGIN_X = 16;           // centre of the home islet
    private static final int ORIGIN_Z = 16;

    // Eastward offsets of the five outer landmarks from the origin, one per realm.
    private static final int DIST_CORAL_REEF = 180;        // Foundation Establishment
    private static final int DIST_DROWNED_SHRINE = 360;   // Golden Core Formation
    private static final int DIST_MOON_TERRACE = 700;     // Nascent Soul
    private static final int DIST_ABYSSAL_GATE = 1_100;   // Soul Formation
    private static final int DIST_STILL_POINT = 1_400;    // Void Refinement

    private SeaGeometry() {
    }

    /**
     * A cylindrical submerged zone given by its horizontal centre and radius.
     */
    public record SubmergedZone(double centerX, double centerZ, double radius) {
    }

    /** Submerged zones around the coral reef, drowned shrine and abyssal gate. */
    public static final List<SubmergedZone> SUBMERGED_LANDMARK_ZONES = List.of(
        new SubmergedZone(ORIGIN_X + DIST_CORAL_REEF, ORIGIN_Z, 26.0),
        new SubmergedZone(ORIGIN_X + DIST_DROWNED_SHRINE, ORIGIN_Z, 24.0),
        new SubmergedZone(ORIGIN_X + DIST_ABYSSAL_GATE, ORIGIN_Z, 18.0)
    );

    /**
     * One queued write: world position and block type name.
     */
    private record Block(int x, int y, int z, String type) {
    }

    /** Mutable remaining-write budget threaded through a landmark build. */
    private static final class Budget {
        private int remaining;

        Budget(int total) {
            this.remaining = total;
        }

        boolean has() {
            return remaining > 0;
        }

        void consume() {
            remaining--;
        }
    }

    /**
     * Carve the landmark owned by the given cultivation realm (compared by ordinal)
     * into the world. Realms without a landmark return a completed future without
     * touching the world.
     */
    @Nonnull
    public static CompletableFuture<Void> carveStage(@Nonnull World world, int realmOrdinal) {
        // A LinkedHashMap keeps chunks in the order they were first touched, and each list keeps
        // its blocks in build order. Where two primitives cover the same position, the later call
        // is written last within that chunk.
        Map<Long, List<Block>> blocksByChunk = new LinkedHashMap<>();
        // A fresh budget per call, so carving one realm never eats into another's allowance.
        Budget budget = new Budget(STAGE_WRITE_BUDGET);

        // Dispatch is by enum ordinal, so reordering the CultivationRealm constants moves the
        // landmarks to different realms.
        if (realmOrdinal == CultivationRealm.QI_CONDENSATION.ordinal()) {
            buildHomeIslet(blocksByChunk, budget);
        } else if (realmOrdinal == CultivationRealm.FOUNDATION_ESTABLISHMENT.ordinal()) {
            buildCoralReef(blocksByChunk, budget);
        } else if (realmOrdinal == CultivationRealm.GOLDEN_CORE_FORMATION.ordinal()) {
            buildDrownedShrine(blocksByChunk, budget);
        } else if (realmOrdinal == CultivationRealm.NASCENT_SOUL.ordinal()) {
            buildMoonTerrace(blocksByChunk, budget);
        } else if (realmOrdinal == CultivationRealm.SOUL_FORMATION.ordinal()) {
            buildAbyssalGate(blocksByChunk, budget);
        } else if (realmOrdinal == CultivationRealm.VOID_REFINEMENT.ordinal()) {
            buildStillPoint(blocksByChunk, budget);
        } else {
            return CompletableFuture.completedFuture(null);
        }
        return writeBatched(world, blocksByChunk);
    }

    // ------------------------------------------------------------------
    // Qi Condensation — THE HOME ISLET
    //
    // A marble plateau with a sand rim just above sea level, a stepped
    // underside, a gold plinth, a lantern post and a wooden post.
    // ------------------------------------------------------------------
    private static void buildHomeIslet(@Nonnull Map<Long, List<Block>> blocksByChunk, @Nonnull Budget budget) {
        int cx = ORIGIN_X;
        int cz = ORIGIN_Z;
        int y = SPAWN_SURFACE_Y;

        // Plateau raised above sea level.
        fillDisk(blocksByChunk, budget, cx, cz, y, 8, "Rock_Marble");
        fillAnnulus(blocksByChunk, budget, cx, cz, y, 8, 11, "Soil_Sand");

        // Stepped tapering underside.
        int layers = 12;
        for (int i = 1; i <= layers && budget.has(); i++) {
            int layerY = y - i;
            // The outer radius shrinks 0.8 per layer, from 10.2 at i = 1 down to 1.4 at i = 12. At
            // that point inner is 0 and only the four blocks at distance 1 remain.
            double outer = Math.max(1, 11 - i * 0.8);
            double inner = Math.max(0, outer - 3);
            // layers / 2 = 6, so the upper six layers are chalk and the lower six are marble
            // rubble.
            String mat = (i <= layers / 2) ? "Rock_Chalk" : "Rubble_Marble";
            fillAnnulus(blocksByChunk, budget, cx, cz, layerY, inner, outer, mat);
        }

        // 1. central gold plinth with an ornate gold rim.
        fillDisk(blocksByChunk, budget, cx, cz, y + 1,
            3, "Rock_Gold_Brick_Smooth");
        fillAnnulus(blocksByChunk, budget, cx, cz, y + 1,
            3, 4, "Rock_Gold_Brick_Ornate");

        // 2. ornate marble lantern post with a light source on top.
        addColumn(blocksByChunk, budget, cx + 5, cz + 2, y + 1, y + 2, "Rock_Marble_Brick_Ornate");
        addBlock(blocksByChunk, budget, cx + 5, y + 3, cz + 2, "Build_Lightsource_White");

        // 3. wooden post running from below the surface up past it.
        addColumn(blocksByChunk, budget, cx + 9, cz - 6, y - 3, y + 2, "Wood_Goldenwood_Planks");
    }

    // ------------------------------------------------------------------
    // Foundation Establishment — THE CORAL REEF
    // Chalk centre → white crystal ring → yellow crystal ring → calcite rim,
    // small crystal clusters on top, and a taper down to the sea floor.
    // ------------------------------------------------------------------
    private static void buildCoralReef(@Nonnull Map<Long, List<Block>> blocksByChunk, @Nonnull Budget budget) {
        int cx = ORIGIN_X + DIST_CORAL_REEF;
        int cz = ORIGIN_Z;
        // shelfY = 93 is three blocks under sea level, so the reef and its clusters at 94 and 95
        // stay below the surface.
        int shelfY = SEA_LEVEL_Y - 3;

        // Chalk centre.
        fillDisk(blocksByChunk, budget, cx, cz, shelfY, 6, "Rock_Chalk");

        // Concentric rings (white crystal → yellow crystal → calcite rim).
        fillAnnulus(blocksByChunk, budget, cx, cz, shelfY, 6, 12, "Rock_Crystal_White_Block");
        fillAnnulus(blocksByChunk, budget, cx, cz, shelfY, 12, 18, "Rock_Crystal_Yellow_Block");
        fillAnnulus(blocksByChunk, budget, cx, cz, shelfY, 18, 22, "Rock_Calcite");

        // Crystal clusters — a crystal block topped by a crystal bush.
        int[][] patches = {{-16, -4}, {-8, 14}, {4, -18}, {12, 10}, {-4, 4}, {18, -2}};
        // The budget checks in these loops only stop iterating early; addBlock itself refuses
        // writes once the budget is spent.
        for (int i = 0; i < patches.length && budget.has(); i++) {
            int tx = cx + patches[i][0];
            int tz = cz + patches[i][1];
            String[] crystals = {"Rock_Crystal_White_Small", "Rock_Crystal_White_Medium", "Rock_Crystal_White_Large"};
            // i % 3 cycles through small, medium and large, so each size appears twice across the
            // six patches.
            addBlock(blocksByChunk, budget, tx, shelfY + 1, tz, crystals[i % crystals.length]);
            addBlock(blocksByChunk, budget, tx, shelfY + 2, tz, "Plant_Bush_Crystal");
        }

        // Underside taper driven to the floor.
        int topOfTaper = shelfY - 1;
        int bottomOfTaper = SEA_FLOOR_Y;
        int layers = topOfTaper - bottomOfTaper;
        for (int i = 0; i <= layers && budget.has(); i++) {
            int layerY = topOfTaper - i;
            // The guard keeps t at 0 if the shelf ever sits at or below the floor. With shelfY =
            // 93 there are 28 steps, giving 29 layers from y = 92 down to y = 64 as the outer
            // radius goes from 22 to 3.
            double t = (layers <= 0) ? 0.0 : (double) i / layers;
            double outer = 22 - 19 * t;
            // Each layer is a hollow ring three blocks wide, not a solid disk.
            double inner = Math.max(0, outer - 3);
            String mat = (i % 2 == 0) ? "Rock_Calcite" : "Rock_Chalk";
            fillAnnulus(blocksByChunk, budget, cx, cz, layerY, inner, outer, mat);
        }
    }

    // ------------------------------------------------------------------
    // Golden Core Formation — THE DROWNED SHRINE
    // Marble floor six blocks above the sea floor on a chalk support, a ring of
    // fourteen tall gold pillars, six shorter inner pillars, an ornate marble
    // ring at pillar-top height, a central lit plinth, and scattered rubble.
    // ------------------------------------------------------------------
    private static void buildDrownedShrine(@Nonnull Map<Long, List<Block>> blocksByChunk, @Nonnull Budget budget) {
        int cx = ORIGIN_X + DIST_DROWNED_SHRINE;
        int cz = ORIGIN_Z;
        int floorY = SEA_FLOOR_Y + 6;

        // Marble floor disk.
        fillDisk(blocksByChunk, budget, cx, cz, floorY, 18, "Rock_Marble_Brick_Smooth");
        // Chalk support column under the centre of the floor.
        addColumnFill(blocksByChunk, budget, cx, cz, 4, SEA_FLOOR_Y, floorY - 1, "Rock_Chalk");

        // Outer ring of pillars, each on its own chalk footing and capped with crystal.
        double ringR = 17;
        int ringCount = 14;
        for (int i = 0; i < ringCount && budget.has(); i++) {
            double ang = Math.PI * 2 * i / ringCount;
            int bx = cx + (int) Math.round(Math.cos(ang) * ringR);
            int bz = cz + (int) Math.round(Math.sin(ang) * ringR);
            // Each pillar stands on a radius-2 chalk footing running from the sea floor at 64 up
            // to 69, just under the floor.
            addColumnFill(blocksByChunk, budget, bx, bz, 2, SEA_FLOOR_Y, floorY - 1, "Rock_Chalk");
            // The pillar has its base at 70, 22 middles at 71..92 and the crystal cap at 93. That
            // is also the layer of the ornate marble ring queued later (floorY + 23, radii
            // 14..19), which contains this ring radius of 17.
            int ly = floorY;
            addBlock(blocksByChunk, budget, bx, ly, bz, "Rock_Gold_Brick_Pillar_Base");
            for (int k = 0; k < 22; k++) {
                ly++;
                addBlock(blocksByChunk, budget, bx, ly, bz, "Rock_Gold_Brick_Pillar_Middle");
            }
            ly++;
            addBlock(blocksByChunk, budget, bx, ly, bz, "Rock_Crystal_Yellow_Block");
        }

        // Six shorter inner pillars, offset half a step from the outer ring.
        double innerR = 7;
        int innerPillars = 6;
        for (int i = 0; i < innerPillars && budget.has(); i++) {
            // The extra PI / 6 turns the inner pillars by half of their own 60-degree spacing,
            // placing them at 30, 90, 150 degrees and so on.
            double ang = Math.PI * 2 * i / innerPillars + Math.PI / innerPillars;
            int bx = cx + (int) Math.round(Math.cos(ang) * innerR);
            int bz = cz + (int) Math.round(Math.sin(ang) * innerR);
            int topStub = floorY + 12;
            // The stub starts on the floor layer itself and runs 13 blocks, from y = 70 to 82.
            addColumn(blocksByChunk, budget, bx, bz, floorY, topStub, "Rock_Gold_Brick_Pillar_Middle");
        }

        // Ornate marble ring at pillar-top height, then the central plinth with a lit post.
        fillAnnulus(blocksByChunk, budget, cx, cz, floorY + 23, 14, 19, "Rock_Marble_Brick_Ornate");
        fillDisk(blocksByChunk, budget, cx, cz, floorY + 1, 3, "Rock_Gold_Brick_Ornate");
        addColumn(blocksByChunk, budget, cx, cz, floorY + 2, floorY + 3, "Rock_Marble_Brick_Ornate");
        addBlock(blocksByChunk, budget, cx, floorY + 4, cz, "Build_Lightsource_White");

        // Rubble scattered on the floor.
        int[][] rubble = {{-11, 3}, {9, -6}, {-4, -12}, {13, 8}, {2, 14}, {-14, -4}};
        for (int[] r : rubble) {
            addBlock(blocksByChunk, budget, cx + r[0], floorY + 1, cz + r[1], "Rubble_Marble");
        }
    }

    // ------------------------------------------------------------------
    // Nascent Soul — THE MOON TERRACE
    // A white-crystal terrace just above sea level with a calcite centre, a
    // crystal ring, a stepped underside, a small crystal grove and a lantern post.
    // ------------------------------------------------------------------
    private static void buildMoonTerrace(@Nonnull Map<Long, List<Block>> blocksByChunk, @Nonnull Budget budget) {
        int cx = ORIGIN_X + DIST_MOON_TERRACE;
        int cz = ORIGIN_Z;
        int shelfY = SEA_LEVEL_Y + 1;

        // White crystal terrace.
        fillDisk(blocksByChunk, budget, cx, cz, shelfY, 12, "Rock_Crystal_White_Block");
        // This is the same layer as the crystal disk above. The calcite centre is queued after it,
        // so it comes later in the chunk lists over the inner radius-4 part of the crystal.
        fillDisk(blocksByChunk, budget, cx, cz, shelfY, 4, "Rock_Calcite");
        fillAnnulus(blocksByChunk, budget, cx, cz, shelfY + 1, 5, 7, "Rock_Crystal_White_Medium");

        // Stepped tapering underside.
        int layers = 10;
        for (int i = 1; i <= layers && budget.has(); i++) {
            int layerY = shelfY - i;
            double outer = Math.max(1, 12 - i * 0.9);
            double inner = Math.max(0, outer - 3);
            String mat = (i <= layers / 2) ? "Rock_Chalk" : "Rubble_Marble";
            fillAnnulus(blocksByChunk, budget, cx, cz, layerY, inner, outer, mat);
        }

        // Small crystal grove patch.
        addBlock(blocksByChunk, budget, cx - 8, shelfY + 1, cz + 3, "Wood_Crystal_Trunk");
        addBlock(blocksByChunk, budget, cx - 8, shelfY + 2, cz + 3, "Rock_Crystal_White_Small");
        addBlock(blocksByChunk, budget, cx - 8, shelfY + 1, cz + 4, "Plant_Bush_Crystal");

        // Ornate marble lantern marker with light source lit.
        addColumn(blocksByChunk, budget, cx + 8, cz - 5, shelfY + 1, shelfY + 2, "Rock_Marble_Brick_Ornate");
        addBlock(blocksByChunk, budget, cx + 8, shelfY + 3, cz - 5, "Build_Lightsource_White");
    }

    // ------------------------------------------------------------------
    // Soul Formation — THE ABYSSAL GATE
    // Two 3×3 gold-brick pillars from the sea floor to just below sea level,
    // joined by an ornate marble beam and a lower quartzite band, with
    // crystal caps above the pillars.
    // ------------------------------------------------------------------
    private static void buildAbyssalGate(@Nonnull Map<Long, List<Block>> blocksByChunk, @Nonnull Budget budget) {
        int cx = ORIGIN_X + DIST_ABYSSAL_GATE;
        int cz = ORIGIN_Z;
        int baseY = SEA_FLOOR_Y;
        // topY = 95, so the pillars span y = 64..95 (32 layers). With gap = 8 they occupy z = cz -
        // 9..cz - 7 and cz + 7..cz + 9.
        int topY = SEA_LEVEL_Y - 1;
        int gap = 8;  // half-distance between the two pillars along Z

        // Two gold-brick pillars, 3×3 each. The space between them on the walk
        // axis (X) is left open — the gate is an entrance you pass through.
        fillBox(blocksByChunk, budget, cx - 1, cx + 1, baseY, topY, cz - gap - 1, cz - gap + 1, "Rock_Gold_Brick");
        fillBox(blocksByChunk, budget, cx - 1, cx + 1, baseY, topY, cz + gap - 1, cz + gap + 1, "Rock_Gold_Brick");

        // Ornate marble beam spanning the tops of both pillars.
        int beamY = topY - 2;
        // The beam covers y = 93..95 and reaches two blocks past each pillar, z = cz - 11..cz +
        // 11, so its overlap with the pillar tops is queued twice. The caps below then sit at
        // beamY + 3 = 96, just above it.
        fillBox(blocksByChunk, budget, cx - 1, cx + 1, beamY, beamY + 2, cz - gap - 3, cz + gap + 3, "Rock_Marble_Brick_Ornate");
        // Two-block-high quartzite band between the pillars, below the beam.
        int bandY = topY - 8;
        fillBox(blocksByChunk, budget, cx - 1, cx + 1, bandY, bandY + 1, cz - gap, cz + gap, "Rock_Quartzite_Brick_Smooth");

        // Crystal-yellow caps on the beam above each pillar.
        addBlock(blocksByChunk, budget, cx, beamY + 3, cz - gap, "Rock_Crystal_Yellow_Block");
        addBlock(blocksByChunk, budget, cx, beamY + 3, cz + gap, "Rock_Crystal_Yellow_Block");
    }

    // ------------------------------------------------------------------
    // Void Refinement — THE STILL POINT
    // Small calcite dais just above sea level on a shrinking rubble base.
    // ------------------------------------------------------------------
    private static void buildStillPoint(@Nonnull Map<Long, List<Block>> blocksByChunk, @Nonnull Budget budget) {
        int cx = ORIGIN_X + DIST_STILL_POINT;
        int cz = ORIGIN_Z;
        int shelfY = SEA_LEVEL_Y + 1;

        // Small calcite dais.
        fillDisk(blocksByChunk, budget, cx, cz, shelfY, 4, "Rock_Calcite");
        // Four shrinking rubble layers beneath the dais.
        for (int i = 1; i <= 4 && budget.has(); i++) {
            // The radii are 3.3, 2.6, 1.9 and 1.2 for i = 1..4, so the floor of 1 is never
            // reached.
            double r = Math.max(1, 4 - i * 0.7);
            fillDisk(blocksByChunk, budget, cx, cz, shelfY - i, r, "Rubble_Marble");
        }

    }

    // ----- Geometry primitives ---------------------------------------------

    /** Fill a horizontal disk at height {@code y} centred on {@code (cx, cz)}. */
    private static void fillDisk(@Nonnull Map<Long, List<Block>> blocksByChunk, @Nonnull Budget budget,
                                 int cx, int cz, int y, double radius, @Nonnull String type) {
        double r2 = radius * radius;
        // The bound rounds the radius up so the scan square covers the whole disk; for example,
        // radius 3.3 scans dx and dz from -4 to 4.
        int bound = (int) Math.ceil(radius);
        for (int dx = -bound; dx <= bound && budget.has(); dx++) {
            for (int dz = -bound; dz <= bound && budget.has(); dz++) {
                if (dx * dx + dz * dz <= r2) {
                    addBlock(blocksByChunk, budget, cx + dx, y, cz + dz, type);
                }
            }
        }
    }

    /** Fill a horizontal ring (annulus) at height {@code y} between two radii. */
    private static void fillAnnulus(@Nonnull Map<Long, List<Block>> blocksByChunk, @Nonnull Budget budget,
                                    int cx, int cz, int y, double innerRadius, double outerRadius,
                                    @Nonnull String type) {
        double r2Outer = outerRadius * outerRadius;
        double r2Inner = innerRadius * innerRadius;
        int bound = (int) Math.ceil(outerRadius);
        for (int dx = -bound; dx <= bound && budget.has(); dx++) {
            for (int dz = -bound; dz <= bound && budget.has(); dz++) {
                double d2 = dx * (double) dx + dz * (double) dz;
                // The ring is open at the inner radius and closed at the outer one, so a disk of
                // radius r and a ring starting at r share no block. With an inner radius of 0, the
                // centre block (d2 = 0) is still left out.
                if (d2 <= r2Outer && d2 > r2Inner) {
                    addBlock(blocksByChunk, budget, cx + dx, y, cz + dz, type);
                }
            }
        }
    }

    /** Fill an axis-aligned box of {@code type} spanning the given bounds. */
    private static void fillBox(@Nonnull Map<Long, List<Block>> blocksByChunk, @Nonnull Budget budget,
                                int minX, int maxX, int minY, int maxY, int minZ, int maxZ,
                                @Nonnull String type) {
        for (int x = minX; x <= maxX && budget.has(); x++) {
            for (int y = minY; y <= maxY && budget.has(); y++) {
                for (int z = minZ; z <= maxZ && budget.has(); z++) {
                    addBlock(blocksByChunk, budget, x, y, z, type);
                }
            }
        }
    }

    /** Stack a single-block column at (x,z) from {@code fromY} to {@code toY} inclusive of {@code type}. */
    private static void addColumn(@Nonnull Map<Long, List<Block>> blocksByChunk, @Nonnull Budget budget,
                                  int x, int z, int fromY, int toY, @Nonnull String type) {
        for (int y = fromY; y <= toY && budget.has(); y++) {
            addBlock(blocksByChunk, budget, x, y, z, type);
        }
    }

    /** Fill a disk footprint in a column from {@code fromY} to {@code toY}. */
    private static void addColumnFill(@Nonnull Map<Long, List<Block>> blocksByChunk, @Nonnull Budget budget,
                                      int cx, int cz, double radius, int fromY, int toY, @Nonnull String type) {
        for (int y = fromY; y <= toY && budget.has(); y++) {
            fillDisk(blocksByChunk, budget, cx, cz, y, radius, type);
        }
    }

    private static void addBlock(@Nonnull Map<Long, List<Block>> blocksByChunk, @Nonnull Budget budget,
                                 int x, int y, int z, @Nonnull String type) {
        if (!budget.has()) {
            return;
        }
        // The budget is charged for every queued block, including ones that repeat an earlier
        // position. Once it reaches zero, every later call is dropped silently, so a landmark that
        // overruns it loses whatever its builder lays down last.
        budget.consume();
        // The chunk key depends only on x and z, so every height of a column lands in the same
        // chunk's list.
        long chunkIndex = ChunkUtil.indexChunkFromBlock(x, z);
        blocksByChunk.computeIfAbsent(chunkIndex, ignored -> new ArrayList<>()).add(new Block(x, y, z, type));
    }

    // ----- Batched async writer --------------------------------------------

    @Nonnull
    private static CompletableFuture<Void> writeBatched(@Nonnull World world,
                                                        @Nonnull Map<Long, List<Block>> blocksByChunk) {
        List<Map.Entry<Long, List<Block>>> entries = new ArrayList<>(blocksByChunk.entrySet());
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        for (int i = 0; i < entries.size(); i += CHUNKS_PER_BATCH) {
            // Each batch is a view over entries, which does not change after this point. For
            // example, 20 chunks give batches of 8, 8 and 4.
            List<Map.Entry<Long, List<Block>>> batch = entries.subList(i, Math.min(i + CHUNKS_PER_BATCH, entries.size()));
            // Batches run strictly one after another, because thenCompose starts the next batch
            // only once every chunk of the previous one has finished. If any chunk future fails,
            // allOf fails and the remaining batches never run, so the returned future completes
            // exceptionally with only part of the landmark written.
            chain = chain.thenCompose(ignored -> writeBatch(world, batch));
        }
        return chain;
    }

    @Nonnull
    private static CompletableFuture<Void> writeBatch(@Nonnull World world,
                                                      @Nonnull List<Map.Entry<Long, List<Block>>> batch) {
        List<CompletableFuture<Void>> perChunkFutures = new ArrayList<>(batch.size());
        for (Map.Entry<Long, List<Block>> entry : batch) {
            long chunkIndex = entry.getKey();
            List<Block> blocks = entry.getValue();
            CompletableFuture<Void> chunkFuture = world.getChunkAsync(chunkIndex).thenAccept(chunk -> {
                // A chunk that resolves to null is skipped and its blocks are dropped without
                // failing the batch.
                if (chunk == null) {
                    return;
                }
                for (Block block : blocks) {
                    chunk.setBlock(block.x(), block.y(), block.z(), block.type(), WRITE_SETTINGS);
                }
            });
            perChunkFutures.add(chunkFuture);
        }
        return CompletableFuture.allOf(perChunkFutures.toArray(new CompletableFuture[0]));
    }
}
