package plugin.siren.Utils.Land;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.AdminBypass;
import plugin.siren.Utils.Config.LandConfig;
import plugin.siren.Utils.CultivationLeaderboard;
import plugin.siren.Utils.Dwelling.Dwelling;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Realm.SecretRealmManager;
import plugin.siren.Utils.Realm.SecretRealmSite;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectBuilding;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.War.Siege;
import plugin.siren.Utils.War.WarManager;

/**
 * Claim lookup for land protection: decides whether a chunk is claimed and whether a player may
 * perform an action there, and rate-limits the denial messages sent to each player.
 *
 * <p>The claims themselves come from {@code SectManager}, {@code DwellingManager} and
 * {@code SecretRealmManager}; this class only reads them.
 */
public final class LandProtectionManager {

    /** Permission that lets a player ignore all claims. */
    public static final String BYPASS_PERMISSION = "cultivation.land.bypass";

    /** What kind of claim refused the action, for the message we send. */
    public enum ClaimKind { SECT_HALL, SECT_BUILDING, DWELLING, SECT_SPRING, SECRET_REALM }

    /**
     * A refusal, already worded down to the owner's name.
     */
    public record Denial(@Nonnull ClaimKind kind, @Nonnull String ownerName) {}

    /** Player UUID → when we last told them off. In-memory only. */
    private static final Map<UUID, Long> LAST_DENIAL_MESSAGE = new ConcurrentHashMap<>();

    private LandProtectionManager() {}

    /** True when the claim system is switched on in the land config. */
    public static boolean isEnabled() {
        return Cultivation.getLandConfig().get().isLandProtectionEnabled();
    }

    /**
     * Is this block column inside any active claim at all, for anyone? Applies the same config
     * toggles and siege suspension as {@link #checkChunk}.
     */
    public static boolean isClaimed(@Nullable String world, int blockX, int blockZ) {
        if (world == null) return false;
        LandConfig config = Cultivation.getLandConfig().get();
        if (!config.isLandProtectionEnabled()) return false;

        int chunkX = ChunkUtil.chunkCoordinate(blockX);
        int chunkZ = ChunkUtil.chunkCoordinate(blockZ);

        Sect sect = SectManager.getSectHolding(world, chunkX, chunkZ);
        if (sect != null) {
            boolean onBuilding = sect.getBuildingAt(world, chunkX, chunkZ) != null;
            if (onBuilding ? !config.isProtectSectBuildings() : !config.isProtectSectHalls()) {
                return false;
            }
            return !isSiegeSuspended(config, sect);
        }

        if (config.isProtectDwellings()) {
            Dwelling dwelling = DwellingManager.getDwellingAt(world, chunkX, chunkZ);
            if (dwelling != null) {
                return config.isProtectLapsedDwellings()
                    || DwellingManager.isSustained(dwelling, System.currentTimeMillis());
            }
        }

        return SecretRealmManager.getOpenSite(world, chunkX, chunkZ) != null;
    }

    /**
     * Is claim protection suspended for this sect while a siege is open? It is suspended only
     * if the sect is the defending side of the siege. The
     * {@link LandConfig#isProtectDuringSiege()} toggle turns the suspension off entirely.
     */
    private static boolean isSiegeSuspended(@Nonnull LandConfig config, @Nonnull Sect sect) {
        if (config.isProtectDuringSiege() || !WarManager.isEnabled()) return false;
        Siege siege = WarManager.getSiegeInvolving(sect);
        // Only defenders get the suspension; raiders stay locked during an open siege.
        return siege != null && siege.getDefenderSect().equalsIgnoreCase(sect.getName());
    }

    /**
     * Which claim, if any, forbids {@code player} from doing {@code action} at this block
     * column. Block-coordinate form of {@link #checkChunk}.
     *
     * <p>Returns {@code null} — meaning "proceed" — whenever protection is switched off, the
     * player holds the bypass permission or admin bypass, the chunk is unclaimed, they are
     * authorised for the action by their standing, or a live siege has opened the defended hall.
     */
    @Nullable
    public static Denial check(@Nullable String world, int blockX, int blockZ,
                               @Nullable PlayerRef player, @Nonnull LandAction action) {
        return checkChunk(world,
            ChunkUtil.chunkCoordinate(blockX),
            ChunkUtil.chunkCoordinate(blockZ),
            player, action);
    }

    /**
     * Which claim, if any, forbids {@code player} from doing {@code action} within this chunk.
     */
    @Nullable
    public static Denial checkChunk(@Nullable String world, int chunkX, int chunkZ,
                                    @Nullable PlayerRef player, @Nonnull LandAction action) {
        if (world == null || player == null || !player.isValid()) return null;

        LandConfig config = Cultivation.getLandConfig().get();
        if (!config.isLandProtectionEnabled()) return null;

        if (player.hasPermission(BYPASS_PERMISSION) || AdminBypass.isActive(player)) return null;

        UUID uuid = player.getUuid();

        Sect sect = SectManager.getSectHolding(world, chunkX, chunkZ);
        if (sect != null) {
            SectBuilding building = sect.getBuildingAt(world, chunkX, chunkZ);
            boolean isBuilding = building != null;
            if (isBuilding ? !config.isProtectSectBuildings() : !config.isProtectSectHalls()) return null;
            if (sect.canManage(uuid) || sect.isTrusted(uuid)) return null;
            if (isSiegeSuspended(config, sect)) return null;
            LandPermissions rule = sect.isMember(uuid)
                ? (isBuilding ? building.getMemberPermissions() : sect.getHallMemberPermissions())
                : (isBuilding ? building.getOutsiderPermissions() : sect.getHallOutsiderPermissions());
            return rule.allows(action) ? null
                : new Denial(isBuilding ? ClaimKind.SECT_BUILDING : ClaimKind.SECT_HALL, sect.getName());
        }

        if (config.isProtectDwellings()) {
            Dwelling dwelling = DwellingManager.getDwellingAt(world, chunkX, chunkZ);
            boolean sustained = dwelling != null && (config.isProtectLapsedDwellings()
                || DwellingManager.isSustained(dwelling, System.currentTimeMillis()));
            if (sustained) {
                if (dwelling.isTrusted(uuid)) return null;
                if (dwelling.isSect()) {
                    // Sect-owned dwelling: permissions follow the player's standing in that sect.
                    Sect owner = SectManager.getByName(dwelling.getSectName());
                    if (owner == null) return null;     // the owning sect no longer exists
                    if (owner.canManage(uuid) || owner.isTrusted(uuid)) return null;
                    LandPermissions rule = owner.isMember(uuid)
                        ? dwelling.getMemberPermissions()
                        : dwelling.getOutsiderPermissions();
                    return rule.allows(action) ? null : new Denial(ClaimKind.SECT_SPRING, owner.getName());
                }
                if (dwelling.getOwnerUuid().equalsIgnoreCase(uuid.toString())) return null;
                return dwelling.getOutsiderPermissions().allows(action) ? null
                    : new Denial(ClaimKind.DWELLING, ownerDisplayName(dwelling));
            }
        }

        SecretRealmSite realm = SecretRealmManager.getOpenSite(world, chunkX, chunkZ);
        if (realm == null) return null;
        return SecretRealmManager.getVisitorPermissions().allows(action) ? null
            : new Denial(ClaimKind.SECRET_REALM, "");
    }

    /**
     * Tell {@code player} the action was denied, unless they were told within the configured
     * cooldown.
     */
    public static void notifyDenied(@Nonnull PlayerRef player, @Nonnull Denial denial,
                                    @Nonnull LandAction action) {
        if (!player.isValid()) return;

        long cooldownMs = (long) (Cultivation.getLandConfig().get().getDeniedMessageCooldownSeconds() * 1000f);
        long now = System.currentTimeMillis();
        Long last = LAST_DENIAL_MESSAGE.get(player.getUuid());
        if (last != null && (now - last) < cooldownMs) return;
        LAST_DENIAL_MESSAGE.put(player.getUuid(), now);

        String claimKey;
        switch (denial.kind()) {
            case SECT_HALL     -> claimKey = "server.cultivation.land.claim.sectHall";
            case SECT_BUILDING -> claimKey = "server.cultivation.land.claim.sectBuilding";
            case DWELLING      -> claimKey = "server.cultivation.land.claim.dwelling";
            case SECT_SPRING   -> claimKey = "server.cultivation.land.claim.sectSpring";
            case SECRET_REALM  -> claimKey = "server.cultivation.land.claim.secretRealm";
            default            -> throw new MatchException(null, null);
        }
        Message claim = Text.of(claimKey).param("owner", denial.ownerName());
        player.sendMessage(Text.of(action.getDeniedKey()).param("claim", claim));
    }

    /** Drop a player's message cooldown. */
    public static void forget(@Nonnull UUID uuid) {
        LAST_DENIAL_MESSAGE.remove(uuid);
    }

    /**
     * The owner's name from the leaderboard, or a short tag of their id when it cannot be resolved.
     */
    @Nonnull
    private static String ownerDisplayName(@Nonnull Dwelling dwelling) {
        String uuid = dwelling.getOwnerUuid();
        try {
            CultivationLeaderboard.Entry known = CultivationLeaderboard.get(UUID.fromString(uuid));
            if (known != null) return known.username();
        } catch (IllegalArgumentException ignored) {
            // Owner id is not a valid UUID; fall back to the short tag below.
        }
        return uuid.length() > 8 ? uuid.substring(0, 8) : uuid;
    }
}
