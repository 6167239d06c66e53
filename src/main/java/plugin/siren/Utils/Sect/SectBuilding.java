package plugin.siren.Utils.Sect;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Land.LandPermissions;

/**
 * One chunk a sect holds besides its hall: the building type placed there ({@code "-"} for an
 * empty plot), whether the sect Dao presses on it, and who may do what on it. Persisted inside
 * {@link Sect} through {@link #encode()} / {@link #decode(String)}.
 */
public final class SectBuilding {

    /** Type id of a claimed plot with no building on it. */
    public static final String UNASSIGNED = "-";

    private String typeId;
    private final String world;
    private final int chunkX;
    private final int chunkZ;
    private boolean daoActive;
    private int outsiderAllow;
    /** Member permissions are kept as the revoked bits, so actions added later start allowed. */
    private int memberDeny;

    public SectBuilding(@Nonnull String typeId, @Nonnull String world, int chunkX, int chunkZ, boolean daoActive) {
        this.typeId = typeId;
        this.world = world;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.daoActive = daoActive;
    }

    /** Whether a type id names no building (null, blank or {@value #UNASSIGNED}). */
    public static boolean isUnassigned(@Nullable String typeId) {
        return typeId == null || typeId.isBlank() || UNASSIGNED.equals(typeId.trim());
    }

    public boolean isUnassigned() {
        return isUnassigned(typeId);
    }

    @Nonnull
    public String getTypeId() {
        return typeId;
    }

    public void setTypeId(@Nonnull String typeId) {
        this.typeId = typeId;
    }

    @Nonnull
    public String getWorld() {
        return world;
    }

    public int getChunkX() {
        return chunkX;
    }

    public int getChunkZ() {
        return chunkZ;
    }

    public boolean isAt(@Nullable String world, int chunkX, int chunkZ) {
        return world != null && this.chunkX == chunkX && this.chunkZ == chunkZ && this.world.equalsIgnoreCase(world);
    }

    public boolean isDaoActive() {
        return daoActive;
    }

    public void setDaoActive(boolean daoActive) {
        this.daoActive = daoActive;
    }

    @Nonnull
    public LandPermissions getOutsiderPermissions() {
        return LandPermissions.of(outsiderAllow);
    }

    public void setOutsiderPermissions(@Nonnull LandPermissions perms) {
        this.outsiderAllow = perms.mask();
    }

    @Nonnull
    public LandPermissions getMemberPermissions() {
        return LandPermissions.of(~memberDeny);
    }

    public void setMemberPermissions(@Nonnull LandPermissions perms) {
        this.memberDeny = LandPermissions.ALL.mask() & ~perms.mask();
    }

    /** {@code typeId:chunkX:chunkZ:dao(1/0):outsiderAllow:memberDeny:world} (the world last, as it may hold ':'). */
    @Nonnull
    public String encode() {
        return typeId + ':' + chunkX + ':' + chunkZ + ':' + (daoActive ? '1' : '0') + ':'
                + outsiderAllow + ':' + memberDeny + ':' + world;
    }

    /** The decoded building, or {@code null} for anything {@link #encode()} could not have produced. */
    @Nullable
    public static SectBuilding decode(@Nullable String encoded) {
        if (encoded == null || encoded.isBlank()) {
            return null;
        }
        String[] parts = encoded.split(":", 7);
        if (parts.length != 7 || parts[6].isBlank()) {
            return null;
        }
        try {
            String typeId = parts[0].trim().isEmpty() ? UNASSIGNED : parts[0].trim();
            SectBuilding building = new SectBuilding(typeId, parts[6].trim(),
                    Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()), !"0".equals(parts[3].trim()));
            building.outsiderAllow = LandPermissions.of(Integer.parseInt(parts[4].trim())).mask();
            building.memberDeny = LandPermissions.of(Integer.parseInt(parts[5].trim())).mask();
            return building;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
