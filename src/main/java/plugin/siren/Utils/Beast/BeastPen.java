package plugin.siren.Utils.Beast;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * A single beast pen's location — a world plus a position — owned by one cultivator.
 * <p>
 * {@link #ownerUuid} is the pen's identity — {@link BeastPenManager} keeps at most one pen per owner.
 */
public class BeastPen {

    public static final BuilderCodec<BeastPen> CODEC = BuilderCodec.builder(BeastPen.class, BeastPen::new)
            .append(new KeyedCodec<>("OwnerUuid", Codec.STRING), (p, v) -> p.ownerUuid = v, p -> p.ownerUuid).add()
            .append(new KeyedCodec<>("World", Codec.STRING), (p, v) -> p.world = v, p -> p.world).add()
            .append(new KeyedCodec<>("X", Codec.DOUBLE), (p, v) -> p.x = v, p -> p.x).add()
            .append(new KeyedCodec<>("Y", Codec.DOUBLE), (p, v) -> p.y = v, p -> p.y).add()
            .append(new KeyedCodec<>("Z", Codec.DOUBLE), (p, v) -> p.z = v, p -> p.z).add()
            .append(new KeyedCodec<>("PlacedMillis", Codec.LONG), (p, v) -> p.placedMillis = v, p -> p.placedMillis).add()
            .build();

    private String ownerUuid = "";
    private String world = "";
    private double x;
    private double y;
    private double z;
    private long placedMillis;

    /** No-arg constructor required by the codec. */
    public BeastPen() {
    }

    public BeastPen(String ownerUuid, String world, double x, double y, double z, long placedMillis) {
        this.ownerUuid = ownerUuid;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.placedMillis = placedMillis;
    }

    public String getOwnerUuid() {
        return ownerUuid;
    }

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

    public long getPlacedMillis() {
        return placedMillis;
    }

    /** Relocates this pen to a new position; the placement time is kept. */
    public void moveTo(String world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Whether {@code (px,py,pz)} in {@code inWorld} lies within a 3D distance of {@code radiusBlocks}
     * of this pen.
     */
    public boolean isWithin(String inWorld, double px, double py, double pz, double radiusBlocks) {
        if (!world.equals(inWorld)) {
            return false;
        }
        double dx = px - x;
        double dy = py - y;
        double dz = pz - z;
        return dx * dx + dy * dy + dz * dz <= radiusBlocks * radiusBlocks;
    }
}
