package plugin.siren.Utils.Realm;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One materialised Secret Realm: a bounded, time-limited space anchored to a chunk-aligned
 * footprint. Carries the schedule (open/close/grace), the originating {@link Source}, and the
 * {@link SecretRealmTier rank}.
 *
 * <p>{@code stocked}, {@code warningAnnounced} and {@code closeAnnounced} are {@code transient}:
 * they are per-runtime flags and are not serialised by the codec.</p>
 */
public class SecretRealmSite {

    public enum Source {
        SCHEDULED,
        FRAGMENT,
        ADMIN
    }

    public static final BuilderCodec<SecretRealmSite> CODEC = BuilderCodec.builder(SecretRealmSite.class, SecretRealmSite::new)
            .append(new KeyedCodec<String>("Id", Codec.STRING), (s, v) -> s.id = v, s -> s.id).add()
            .append(new KeyedCodec<String>("World", Codec.STRING), (s, v) -> s.world = v, s -> s.world).add()
            .append(new KeyedCodec<Integer>("ChunkX", Codec.INTEGER), (s, v) -> s.chunkX = v, s -> s.chunkX).add()
            .append(new KeyedCodec<Integer>("ChunkZ", Codec.INTEGER), (s, v) -> s.chunkZ = v, s -> s.chunkZ).add()
            .append(new KeyedCodec<Integer>("RadiusChunks", Codec.INTEGER), (s, v) -> s.radiusChunks = v, s -> s.radiusChunks).add()
            .append(new KeyedCodec<Long>("OpenedMillis", Codec.LONG), (s, v) -> s.openedMillis = v, s -> s.openedMillis).add()
            .append(new KeyedCodec<Long>("ClosesMillis", Codec.LONG), (s, v) -> s.closesMillis = v, s -> s.closesMillis).add()
            .append(new KeyedCodec<Long>("TrackedUntilMillis", Codec.LONG), (s, v) -> s.trackedUntilMillis = v, s -> s.trackedUntilMillis).add()
            .append(new KeyedCodec<String>("Source", Codec.STRING), (s, v) -> s.source = v, s -> s.source).add()
            .append(new KeyedCodec<String>("OpenerUuid", Codec.STRING), (s, v) -> s.openerUuid = v, s -> s.openerUuid).add()
            .append(new KeyedCodec<String>("SectName", Codec.STRING), (s, v) -> s.sectName = v, s -> s.sectName).add()
            .append(new KeyedCodec<Integer>("MinEntryRealm", Codec.INTEGER), (s, v) -> s.minEntryRealm = v, s -> s.minEntryRealm).add()
            .append(new KeyedCodec<String>("Tier", Codec.STRING), (s, v) -> s.tier = v, s -> s.tier).add()
            .build();

    /** Identifier of this site. */
    private String id = "";
    /** Host world name. */
    private String world = "";
    /** Anchor chunk X (footprint centre). */
    private int chunkX;
    /** Anchor chunk Z (footprint centre). */
    private int chunkZ;
    /** Footprint radius in chunks (the realm covers a {@code (2r+1)²} chunk square). */
    private int radiusChunks;
    /** Epoch millis the realm opens. */
    private long openedMillis;
    /** Epoch millis the realm closes. */
    private long closesMillis;
    /** Epoch millis the realm stops being tracked (end of the post-close grace window). */
    private long trackedUntilMillis;
    /** Stored as the {@link Source} enum name. */
    private String source = Source.SCHEDULED.name();
    /** Opener UUID string, or empty when none. */
    private String openerUuid = "";
    /** Opener's sect name, or empty when none. */
    private String sectName = "";
    /** Minimum entry realm ordinal. */
    private int minEntryRealm;
    /**
     * Stored as the {@link SecretRealmTier} enum name; unknown or empty values resolve to
     * {@link SecretRealmTier#ORDINARY} via {@link SecretRealmTier#resolve}.
     */
    private String tier = SecretRealmTier.ORDINARY.name();

    // ── Transient per-runtime flags (NOT persisted) ─────────────────────────────
    /** Set once this realm has been stocked. */
    private transient boolean stocked;
    /** Set once the warning announcement has fired. */
    private transient boolean warningAnnounced;
    /** Set once the close announcement has fired for this realm. */
    private transient boolean closeAnnounced;

    /** No-arg constructor for codec deserialisation. */
    public SecretRealmSite() {}

    public SecretRealmSite(@Nonnull String id, @Nonnull String world, int chunkX, int chunkZ, int radiusChunks,
                           long openedMillis, long closesMillis, long trackedUntilMillis, @Nonnull Source source,
                           @Nonnull String openerUuid, @Nonnull String sectName, int minEntryRealm,
                           @Nonnull SecretRealmTier tier) {
        this.id = id;
        this.world = world;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.radiusChunks = radiusChunks;
        this.openedMillis = openedMillis;
        this.closesMillis = closesMillis;
        this.trackedUntilMillis = trackedUntilMillis;
        this.source = source.name();
        this.openerUuid = openerUuid;
        this.sectName = sectName == null ? "" : sectName;
        this.minEntryRealm = minEntryRealm;
        this.tier = tier.name();
    }

    public String getId() { return id; }
    public String getWorld() { return world; }
    public int getChunkX() { return chunkX; }
    public int getChunkZ() { return chunkZ; }
    public int getRadiusChunks() { return radiusChunks; }
    public long getOpenedMillis() { return openedMillis; }
    public long getClosesMillis() { return closesMillis; }
    public long getTrackedUntilMillis() { return trackedUntilMillis; }

    @Nonnull
    public Source getSource() {
        Source resolved = Source.SCHEDULED;
        for (Source candidate : Source.values()) {
            if (candidate.name().equalsIgnoreCase(source)) {
                resolved = candidate;
                break;
            }
        }
        return resolved;
    }

    public String getOpenerUuid() { return openerUuid; }
    public String getSectName() { return sectName; }
    public int getMinEntryRealm() { return minEntryRealm; }

    /** @return the realm's rank — {@link SecretRealmTier#ORDINARY} for absent/unknown data */
    @Nonnull
    public SecretRealmTier getTier() { return SecretRealmTier.resolve(tier); }

    /** @return {@code true} for an Immortal Court realm */
    public boolean isImmortalCourt() { return getTier() == SecretRealmTier.IMMORTAL_COURT; }

    /** @return {@code true} when entry is currently allowed (open and not yet closed) */
    public boolean isOpen(long nowMillis) {
        return nowMillis >= openedMillis && nowMillis < closesMillis;
    }

    /** @return {@code true} while the site is still tracked */
    public boolean isTracked(long nowMillis) {
        return nowMillis < trackedUntilMillis;
    }

    /** @return {@code true} for the post-close grace window — tracked but not open */
    public boolean isInGrace(long nowMillis) {
        return !isOpen(nowMillis) && isTracked(nowMillis);
    }

    /**
     * @return {@code true} once the site is open and inside the warning window before it closes
     */
    public boolean isWithinWarningWindow(long nowMillis, float warningSeconds) {
        return isOpen(nowMillis) && (closesMillis - nowMillis) <= (long) (warningSeconds * 1000f);
    }

    /**
     * @return {@code true} when the given chunk falls inside this site's square footprint on the
     *         given world (Chebyshev distance ≤ radius)
     */
    public boolean encloses(@Nullable String world, int chunkX, int chunkZ) {
        return this.world.equals(world)
                && Math.max(Math.abs(chunkX - this.chunkX), Math.abs(chunkZ - this.chunkZ)) <= radiusChunks;
    }

    public boolean isStocked() { return stocked; }
    public void markStocked() { this.stocked = true; }

    public boolean isWarningAnnounced() { return warningAnnounced; }
    public void markWarningAnnounced() { this.warningAnnounced = true; }

    public boolean isCloseAnnounced() { return closeAnnounced; }
    public void markCloseAnnounced() { this.closeAnnounced = true; }
}
