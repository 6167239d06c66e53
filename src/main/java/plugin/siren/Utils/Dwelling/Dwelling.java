/*
 * Holds one persisted land claim: who owns it, where its centre chunk lies, how far its protection
 * reaches, and its timers, spring qi and access settings. CODEC writes and reads every field by
 * key, and flattens the trusted set into one comma-joined string that setTrustedString splits
 * again on load. The personal and sect factories differ only in which owner field they fill.
 * encloses answers whether a chunk lies inside the claim. Outsider access is stored as an allow
 * mask, while member access is stored as a deny mask, so a zero mask leaves members unrestricted.
 */
package plugin.siren.Utils.Dwelling;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Land.LandPermissions;

/**
 * A dwelling: a claim owned by a player or, when {@link #sectName} is non-empty, by a sect.
 * It protects a square of chunks around its centre chunk and carries its own outsider, member
 * and trust settings.
 */
public class Dwelling {
  /**
   * Decoding starts from the public no-arg constructor and then sets each keyed field; trusted
   * players round-trip through the Trusted string rather than as a list.
   */
  public static final BuilderCodec<Dwelling> CODEC =
      BuilderCodec.builder(Dwelling.class, Dwelling::new)
          .append(new KeyedCodec<>("OwnerUuid", Codec.STRING),
              (e, v) -> e.ownerUuid = v, e -> e.ownerUuid).add()
          .append(new KeyedCodec<>("SectName", Codec.STRING),
              (e, v) -> e.sectName = v, e -> e.sectName).add()
          .append(new KeyedCodec<>("World", Codec.STRING),
              (e, v) -> e.world = v, e -> e.world).add()
          .append(new KeyedCodec<>("ChunkX", Codec.INTEGER),
              (e, v) -> e.chunkX = v, e -> e.chunkX).add()
          .append(new KeyedCodec<>("ChunkZ", Codec.INTEGER),
              (e, v) -> e.chunkZ = v, e -> e.chunkZ).add()
          .append(new KeyedCodec<>("RadiusChunks", Codec.INTEGER),
              (e, v) -> e.radiusChunks = v, e -> e.radiusChunks).add()
          .append(new KeyedCodec<>("VeinTier", Codec.INTEGER),
              (e, v) -> e.veinTier = v, e -> e.veinTier).add()
          .append(new KeyedCodec<>("RealmOrdinal", Codec.INTEGER),
              (e, v) -> e.realmOrdinal = v, e -> e.realmOrdinal).add()
          .append(new KeyedCodec<>("SpringQi", Codec.FLOAT),
              (e, v) -> e.springQi = v, e -> e.springQi).add()
          .append(new KeyedCodec<>("LastAccrualMillis", Codec.LONG),
              (e, v) -> e.lastAccrualMillis = v, e -> e.lastAccrualMillis).add()
          .append(new KeyedCodec<>("UpkeepUntilMillis", Codec.LONG),
              (e, v) -> e.upkeepUntilMillis = v, e -> e.upkeepUntilMillis).add()
          .append(new KeyedCodec<>("CreatedMillis", Codec.LONG),
              (e, v) -> e.createdMillis = v, e -> e.createdMillis).add()
          .append(new KeyedCodec<>("GraceBankedMillis", Codec.LONG),
              (e, v) -> e.graceBankedMillis = v, e -> e.graceBankedMillis).add()
          .append(new KeyedCodec<>("OutsiderAllow", Codec.INTEGER),
              (e, v) -> e.outsiderAllow = v, e -> e.outsiderAllow).add()
          .append(new KeyedCodec<>("MemberDeny", Codec.INTEGER),
              (e, v) -> e.memberDeny = v, e -> e.memberDeny).add()
          .append(new KeyedCodec<>("Trusted", Codec.STRING),
              (e, v) -> e.setTrustedString(v),
              e -> String.join(",", e.trustedUuids)).add()
          .build();

  // Owner — exactly one is non-empty.
  private String ownerUuid = "";
  /**
   * A non-empty value here is what makes isSect return true.
   */
  private String sectName = "";

  // Placement.
  private String world = "";
  /**
   * The centre chunk that encloses measures distance from; moveTo can change it after creation.
   */
  private int chunkX;
  private int chunkZ;

  // Protection radius (in chunks) counted in a square around (chunkX, chunkZ).
  private int radiusChunks;

  private int veinTier;
  private int realmOrdinal; // Owner's realm ordinal at creation; 0 for sect dwellings.

  // Runtime.
  private float springQi;
  /**
   * The factories set this and createdMillis to the same nowMillis.
   */
  private long lastAccrualMillis;
  private long upkeepUntilMillis;
  private long createdMillis;
  private long graceBankedMillis;

  // Outsider allow bitfield.
  private int outsiderAllow;
  // Per-member deny bitfield. Default 0 = full member effect.
  private int memberDeny = 0;
  /**
   * Holds UUIDs in their string form, so the same player is stored once. Iterating the
   * copy-on-write set walks a snapshot, so adds and removes made during a loop do not disturb it.
   */
  private final Set<String> trustedUuids = new CopyOnWriteArraySet<>();

  /**
   * Needed by CODEC, which fills every field after construction.
   */
  public Dwelling() {}

  /**
   * Fields not passed here keep their defaults: springQi and graceBankedMillis start at zero, and
   * both permission masks start at zero.
   */
  private Dwelling(
      String ownerUuid, String sectName, String world, int chunkX, int chunkZ,
      int radiusChunks, int veinTier, int realmOrdinal, long nowMillis, long upkeepUntilMillis) {
    this.ownerUuid = ownerUuid;
    this.sectName = sectName;
    this.world = world;
    this.chunkX = chunkX;
    this.chunkZ = chunkZ;
    this.radiusChunks = radiusChunks;
    this.veinTier = veinTier;
    this.realmOrdinal = realmOrdinal;
    this.lastAccrualMillis = nowMillis;
    this.upkeepUntilMillis = upkeepUntilMillis;
    this.createdMillis = nowMillis;
  }

  /**
   * Leaves sectName empty, so the result reports isSect() as false.
   */
  public static Dwelling personal(
      String ownerUuid, String world, int chunkX, int chunkZ, int radiusChunks,
      int veinTier, int realmOrdinal, long nowMillis, long upkeepUntilMillis) {
    return new Dwelling(
        ownerUuid, "", world, chunkX, chunkZ, radiusChunks, veinTier, realmOrdinal,
        nowMillis, upkeepUntilMillis);
  }

  /**
   * Leaves ownerUuid empty and fixes realmOrdinal at 0.
   */
  public static Dwelling sect(
      String sectName, String world, int chunkX, int chunkZ, int radiusChunks,
      int veinTier, long nowMillis, long upkeepUntilMillis) {
    return new Dwelling(
        "", sectName, world, chunkX, chunkZ, radiusChunks, veinTier, 0,
        nowMillis, upkeepUntilMillis);
  }

  public boolean isSect() { return !sectName.isEmpty(); }

  public String getOwnerUuid() { return ownerUuid; }
  public String getSectName() { return sectName; }
  /**
   * Null becomes the empty string, so isSect never calls isEmpty on null.
   */
  public void setSectName(String sectName) { this.sectName = sectName == null ? "" : sectName; }

  public String getWorld() { return world; }
  public int getChunkX() { return chunkX; }
  public int getChunkZ() { return chunkZ; }

  public int getRadiusChunks() { return radiusChunks; }
  public void setRadiusChunks(int radiusChunks) { this.radiusChunks = radiusChunks; }

  public int getVeinTier() { return veinTier; }
  public int getRealmOrdinal() { return realmOrdinal; }
  public void setRealmOrdinal(int realmOrdinal) { this.realmOrdinal = realmOrdinal; }

  public float getSpringQi() { return springQi; }
  public void setSpringQi(float springQi) { this.springQi = springQi; }

  public long getLastAccrualMillis() { return lastAccrualMillis; }
  public void setLastAccrualMillis(long lastAccrualMillis) { this.lastAccrualMillis = lastAccrualMillis; }

  public long getUpkeepUntilMillis() { return upkeepUntilMillis; }
  public void setUpkeepUntilMillis(long upkeepUntilMillis) { this.upkeepUntilMillis = upkeepUntilMillis; }

  public long getCreatedMillis() { return createdMillis; }

  public long getGraceBankedMillis() { return graceBankedMillis; }
  public void setGraceBankedMillis(long graceBankedMillis) { this.graceBankedMillis = graceBankedMillis; }

  /** Moves the dwelling to a new centre chunk and updates its vein tier. */
  public void moveTo(String world, int chunkX, int chunkZ, int veinTier) {
    this.world = world;
    this.chunkX = chunkX;
    this.chunkZ = chunkZ;
    this.veinTier = veinTier;
  }

  /**
   * Uses the larger of the two axis distances, so the claim covers a (2r+1)-by-(2r+1) square. With
   * centre (10,-4) and radius 2, chunk (12,-6) gives max(2,2)=2 and is inside, while (13,-4) gives
   * 3 and is outside. Radius 2 covers 25 chunks. A different world, or a null world, returns false
   * before any distance is computed.
   */
  public boolean encloses(String world, int chunkX, int chunkZ) {
    if (!this.world.equals(world)) return false;
    return Math.max(Math.abs(chunkX - this.chunkX), Math.abs(chunkZ - this.chunkZ)) <= radiusChunks;
  }

  @Nonnull
  public LandPermissions getOutsiderPermissions() {
    return LandPermissions.of(outsiderAllow);
  }

  public void setOutsiderPermissions(@Nonnull LandPermissions perms) {
    this.outsiderAllow = perms.mask();
  }

  @Nonnull
  public LandPermissions getMemberDenied() {
    return LandPermissions.of(memberDeny);
  }

  @Nonnull
  public LandPermissions getMemberPermissions() {
    // Builds the allowed set as the complement of the deny mask. With the default memberDeny of 0,
    // this passes a mask with every bit set.
    return LandPermissions.of(~memberDeny);
  }

  public void setMemberPermissions(@Nonnull LandPermissions perms) {
    // Stores only the bits of ALL that perms leaves out. If perms lacks exactly one permission
    // from ALL, memberDeny holds just that bit, and bits outside ALL never enter the mask.
    this.memberDeny = LandPermissions.ALL.mask() & ~perms.mask();
  }

  @Nonnull
  public Set<String> getTrustedUuids() { return trustedUuids; }

  public boolean isTrusted(@Nonnull UUID uuid) {
    // Matches on UUID.toString(), the lower-case hyphenated form, so entries loaded from data must
    // be in that exact form to be found.
    return trustedUuids.contains(uuid.toString());
  }

  public void addTrusted(@Nonnull UUID uuid) {
    trustedUuids.add(uuid.toString());
  }

  public void removeTrusted(@Nonnull UUID uuid) {
    trustedUuids.remove(uuid.toString());
  }

  /**
   * Clears the set first, so a decode replaces the previous entries rather than merging with them.
   * Parts are trimmed and empty ones are skipped, so "a, ,b" yields {a, b}, and a null or blank
   * string leaves the set empty.
   */
  private void setTrustedString(@Nullable String csv) {
    trustedUuids.clear();
    if (csv == null || csv.isBlank()) return;
    for (String part : csv.split(",")) {
      String trimmed = part.trim();
      if (!trimmed.isEmpty()) trustedUuids.add(trimmed);
    }
  }
}
