package plugin.siren.Utils.Formation;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nullable;

import plugin.siren.ECS.Formation.FormationType;

/**
 * One placed zone effect — the codec-persisted record of a formation.
 * {@code world}/{@code chunkX}/{@code chunkZ} are the centre chunk, and {@code radiusChunks} is a
 * square half-width measured in chunks.
 *
 * <p>A formation belongs to either a <em>sect</em> (when {@link #sectName} is set — benefits go to
 * the sect's members) or directly to a player (when {@code sectName} is empty — benefits only the
 * placer themselves).
 */
public class Formation {

    public static final BuilderCodec<Formation> CODEC =
            BuilderCodec.builder(Formation.class, Formation::new)
                    .append(new KeyedCodec<>("Type", Codec.STRING),        (f, v) -> f.type = v, f -> f.type).add()
                    .append(new KeyedCodec<>("World", Codec.STRING),       (f, v) -> f.world = v, f -> f.world).add()
                    .append(new KeyedCodec<>("ChunkX", Codec.INTEGER),     (f, v) -> f.chunkX = v, f -> f.chunkX).add()
                    .append(new KeyedCodec<>("ChunkZ", Codec.INTEGER),     (f, v) -> f.chunkZ = v, f -> f.chunkZ).add()
                    .append(new KeyedCodec<>("RadiusChunks", Codec.INTEGER), (f, v) -> f.radiusChunks = v, f -> f.radiusChunks).add()
                    .append(new KeyedCodec<>("OwnerUuid", Codec.STRING),   (f, v) -> f.ownerUuid = v, f -> f.ownerUuid).add()
                    .append(new KeyedCodec<>("SectName", Codec.STRING),    (f, v) -> f.sectName = v, f -> f.sectName).add()
                    .append(new KeyedCodec<>("CreatedMillis", Codec.LONG), (f, v) -> f.createdMillis = v, f -> f.createdMillis).add()
                    // 0 = permanent placed formation;
                    // a temporary one expires lazily on the next query/scan past this instant.
                    .append(new KeyedCodec<>("ExpiresAtMillis", Codec.LONG), (f, v) -> f.expiresAtMillis = v, f -> f.expiresAtMillis).add()
                    .build();

    private String type = FormationType.QI_GATHERING.name();
    private String world = "";
    private int chunkX;
    private int chunkZ;
    private int radiusChunks;
    private String ownerUuid = "";
    /** Sect name when sect-owned; empty when owned by and benefiting a single player. */
    private String sectName = "";
    private long createdMillis;
    /** Epoch-millis expiry for a temporary formation ({@code 0} = permanent). */
    private long expiresAtMillis;

    public Formation() { }

    public Formation(FormationType type, String world, int chunkX, int chunkZ, int radiusChunks,
                     String ownerUuid, String sectName) {
        this.type = type.name();
        this.world = world;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.radiusChunks = radiusChunks;
        this.ownerUuid = ownerUuid;
        this.sectName = sectName == null ? "" : sectName;
        this.createdMillis = System.currentTimeMillis();
    }

    @Nullable
    public FormationType getType() { return FormationType.fromName(type); }

    public String getWorld() { return world; }

    public int getChunkX() { return chunkX; }

    public int getChunkZ() { return chunkZ; }

    public int getRadiusChunks() { return radiusChunks; }

    public String getOwnerUuid() { return ownerUuid; }

    /** Empty when the placer had no sect. */
    public String getSectName() { return sectName; }

    public void setSectName(String sectName) { this.sectName = sectName == null ? "" : sectName; }

    public long getCreatedMillis() { return createdMillis; }

    /** Expiry in epoch-millis; {@code 0} = permanent. */
    public long getExpiresAtMillis() { return expiresAtMillis; }

    public void setExpiresAtMillis(long expiresAtMillis) { this.expiresAtMillis = expiresAtMillis; }

    /** True once a temporary formation has lapsed. Permanent formations never expire. */
    public boolean isExpired(long now) { return expiresAtMillis != 0 && now >= expiresAtMillis; }

    /** True if {@code (world, chunkX, chunkZ)} lies inside this formation's square footprint. */
    public boolean encloses(String world, int chunkX, int chunkZ) {
        return this.world.equals(world)
                && Math.max(Math.abs(chunkX - this.chunkX), Math.abs(chunkZ - this.chunkZ)) <= radiusChunks;
    }

    /** Canonical controller key: {@code "sect:<name>"} for a sect's formation, else {@code "uuid:"+owner}. */
    public String controllerKey() {
        return sectName.isEmpty() ? "uuid:" + ownerUuid.toLowerCase() : "sect:" + sectName.toLowerCase();
    }
}
