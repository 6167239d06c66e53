/*
 * Holds one player's desk: owner id, world name, position and placement time, read and written
 * through CODEC under six keys. The codec builds a desk with the no-argument constructor and fills
 * each field through its setter lambda, while TalismanDeskManager uses the full constructor when a
 * player first places one. moveTo changes the world and position but keeps the owner and
 * placedMillis, and isWithin tests a point against a sphere around the desk in the same world.
 */
package plugin.siren.Utils.Talisman;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/** A placed Talisman Desk — a single-player marker planted in the world. See {@link TalismanDeskManager} for rules. */
public class TalismanDesk {

    public static final BuilderCodec<TalismanDesk> CODEC = BuilderCodec.builder(TalismanDesk.class, TalismanDesk::new)
            .append(new KeyedCodec<>("OwnerUuid", Codec.STRING),
                    (desk, value) -> desk.ownerUuid = value, desk -> desk.ownerUuid)
            .add()
            .append(new KeyedCodec<>("World", Codec.STRING),
                    (desk, value) -> desk.world = value, desk -> desk.world)
            .add()
            .append(new KeyedCodec<>("X", Codec.DOUBLE),
                    (desk, value) -> desk.x = value, desk -> desk.x)
            .add()
            .append(new KeyedCodec<>("Y", Codec.DOUBLE),
                    (desk, value) -> desk.y = value, desk -> desk.y)
            .add()
            .append(new KeyedCodec<>("Z", Codec.DOUBLE),
                    (desk, value) -> desk.z = value, desk -> desk.z)
            .add()
            .append(new KeyedCodec<>("PlacedMillis", Codec.LONG),
                    (desk, value) -> desk.placedMillis = value, desk -> desk.placedMillis)
            .add()
            .build();

    private String ownerUuid = "";
    private String world = "";
    private double x;
    private double y;
    private double z;
    /**
     * Wall-clock milliseconds taken when the desk was first created; moveTo leaves it unchanged,
     * so it keeps the original placement time.
     */
    private long placedMillis;

    public TalismanDesk() {}

    public TalismanDesk(String ownerUuid, String world, double x, double y, double z, long placedMillis) {
        this.ownerUuid = ownerUuid;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.placedMillis = placedMillis;
    }

    public String getOwnerUuid() { return ownerUuid; }
    public String getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public long getPlacedMillis() { return placedMillis; }

    /** Re-anchor this desk at a new position (a single player keeps exactly one — moving just relocates it). */
    public void moveTo(String world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** True when the given point is within the given radius (blocks) of this desk, in the same world. */
    public boolean isWithin(String world, double px, double py, double pz, double radiusBlocks) {
        // World names are compared exactly and case-sensitively, so a point in any other world is
        // never within range, whatever the coordinates.
        if (!this.world.equals(world)) return false;
        // Squared distance is compared with the squared radius, so no square root is needed; for
        // an offset of (3, 4, 0) and radius 5, 9 + 16 = 25 <= 25 counts as within, so the boundary
        // is inclusive.
        double dx = px - this.x, dy = py - this.y, dz = pz - this.z;
        return dx * dx + dy * dy + dz * dz <= radiusBlocks * radiusBlocks;
    }
}
