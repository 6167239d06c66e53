package plugin.siren.Utils.Forging;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * A single forge anchor in the world, owned by one player. Its position is world-relative: range
 * checks against it fail across worlds.
 *
 * <p>There is at most one anchor per player — a single personal forge. Placing one again
 * with an anchor already out simply <em>moves</em> it to the new spot
 * (see {@link ForgeAnchorManager#place}).
 */
public class ForgeAnchor {
    public static final BuilderCodec<ForgeAnchor> CODEC = BuilderCodec
            .builder(ForgeAnchor.class, ForgeAnchor::new)
            .append(new KeyedCodec<>("OwnerUuid", Codec.STRING), (a, v) -> a.ownerUuid = v, a -> a.ownerUuid).add()
            .append(new KeyedCodec<>("World", Codec.STRING), (a, v) -> a.world = v, a -> a.world).add()
            .append(new KeyedCodec<>("X", Codec.DOUBLE), (a, v) -> a.x = v, a -> a.x).add()
            .append(new KeyedCodec<>("Y", Codec.DOUBLE), (a, v) -> a.y = v, a -> a.y).add()
            .append(new KeyedCodec<>("Z", Codec.DOUBLE), (a, v) -> a.z = v, a -> a.z).add()
            .append(new KeyedCodec<>("PlacedMillis", Codec.LONG), (a, v) -> a.placedMillis = v, a -> a.placedMillis).add()
            .build();

    private String ownerUuid = "";
    private String world = "";
    private double x;
    private double y;
    private double z;
    private long placedMillis;

    /** No-arg constructor required by the codec builder. */
    public ForgeAnchor() {
    }

    public ForgeAnchor(String ownerUuid, String world, double x, double y, double z, long placedMillis) {
        this.ownerUuid = ownerUuid;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.placedMillis = placedMillis;
    }

    /** @return the owning player's UUID as a string (empty if unset). */
    public String getOwnerUuid() {
        return ownerUuid;
    }

    /** @return the name of the world this anchor lies in. */
    public String getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /** @return epoch millis when this anchor was first placed. */
    public long getPlacedMillis() {
        return placedMillis;
    }

    /**
     * Recentres this anchor at a new location — the same anchor, in place, never replaced. Keeps the
     * owner and its original placement stamp; only the position moves.
     */
    public void moveTo(String newWorld, double newX, double newY, double newZ) {
        this.world = newWorld;
        this.x = newX;
        this.y = newY;
        this.z = newZ;
    }

    /**
     * {@code true} iff {@code (px, py, pz)} in {@code anchorWorld} lies within the straight-line range
     * {@code range} (blocks) of this anchor. False across worlds.
     */
    public boolean isWithin(String anchorWorld, double px, double py, double pz, double range) {
        if (!world.equals(anchorWorld)) {
            return false;
        }
        double dx = px - x;
        double dy = py - y;
        double dz = pz - z;
        return dx * dx + dy * dy + dz * dz <= range * range;
    }
}
