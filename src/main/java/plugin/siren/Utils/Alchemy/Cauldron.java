/*
 * Records a placed cauldron's owner id, world name, coordinates and placement time, and CODEC
 * persists all six fields. moveTo changes only the world and coordinates, keeping owner and
 * placement time. isWithin checks a point against the current location.
 */
package plugin.siren.Utils.Alchemy;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * A player-owned cauldron placed in the world, with its owner, position and placement time.
 */
public class Cauldron {

    /**
     * Decoding builds an empty instance through the no-argument constructor, then assigns each
     * keyed field through its setter lambda.
     */
    public static final BuilderCodec<Cauldron> CODEC = BuilderCodec.builder(Cauldron.class, Cauldron::new)
        .append(new KeyedCodec<>("OwnerUuid", Codec.STRING),
            (cauldron, value) -> cauldron.ownerUuid = value,
            cauldron -> cauldron.ownerUuid)
        .add()
        .append(new KeyedCodec<>("World", Codec.STRING),
            (cauldron, value) -> cauldron.world = value,
            cauldron -> cauldron.world)
        .add()
        .append(new KeyedCodec<>("X", Codec.DOUBLE),
            (cauldron, value) -> cauldron.x = value,
            cauldron -> cauldron.x)
        .add()
        .append(new KeyedCodec<>("Y", Codec.DOUBLE),
            (cauldron, value) -> cauldron.y = value,
            cauldron -> cauldron.y)
        .add()
        .append(new KeyedCodec<>("Z", Codec.DOUBLE),
            (cauldron, value) -> cauldron.z = value,
            cauldron -> cauldron.z)
        .add()
        .append(new KeyedCodec<>("PlacedMillis", Codec.LONG),
            (cauldron, value) -> cauldron.placedMillis = value,
            cauldron -> cauldron.placedMillis)
        .add()
        .build();

    /**
     * Empty strings rather than null, so a default-built cauldron can still call world.equals in
     * isWithin.
     */
    private String ownerUuid = "";
    private String world = "";
    private double x;
    private double y;
    private double z;
    private long placedMillis;

    public Cauldron() {
    }

    /**
     * Stores every argument as given, without checks.
     */
    public Cauldron(String ownerUuid, String world, double x, double y, double z, long placedMillis) {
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

    /**
     * Move the cauldron to a new world/coord.
     */
    public void moveTo(String world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Whether a point is within a radius of this cauldron in the same world, by 3D
     * block distance.
     */
    public boolean isWithin(String world, double px, double py, double pz, double radiusBlocks) {
        // World names must match exactly, by case-sensitive equals. A null world argument gives
        // false.
        if (!this.world.equals(world)) {
            return false;
        }
        double dx = px - x;
        double dy = py - y;
        double dz = pz - z;
        // Compares squared distance with the squared radius, which avoids a square root. Offsets
        // (3, 4, 0) give 25, which is within radius 5 because 25 <= 25, so the boundary counts. A
        // negative radius squares the same as its positive value.
        return dx * dx + dy * dy + dz * dz <= radiusBlocks * radiusBlocks;
    }

}
